package com.dortatec.app.ui.composants

import com.dortatec.app.App
import com.dortatec.app.donnees.NouveauModele

/** Étoile d'une ligne des nouveautés : bascule le favori. */
suspend fun basculeFavoriNouveau(e: NouveauModele) = App.instance.reglages.basculeFavori(e.id)
