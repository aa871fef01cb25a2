package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.Libelle

/** Ordre d'affichage des niveaux, selon leur rang dans ORDRE_NIVEAUX. */
internal val ordreNiveaux = compareBy<Libelle> { ORDRE_NIVEAUX.indexOf(it.id) }
