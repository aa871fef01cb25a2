package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.Libelle

/** Les identifiants des niveaux de guide, du plus simple au plus poussé. */
internal val ORDRE_NIVEAUX = listOf("debutant", "intermediaire", "avance")

/** Ordre d'affichage des niveaux, selon leur rang dans ORDRE_NIVEAUX. */
internal val ordreNiveaux = compareBy<Libelle> { ORDRE_NIVEAUX.indexOf(it.id) }
