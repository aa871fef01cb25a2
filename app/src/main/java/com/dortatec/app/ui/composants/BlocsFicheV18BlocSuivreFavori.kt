package com.dortatec.app.ui.composants

import com.dortatec.app.App
import com.dortatec.app.donnees.Modele

// Bascule le favori d'un modèle (bloc suivre de la fiche).
suspend fun basculeFavoriModele(m: Modele) = App.instance.reglages.basculeFavori(m.id)
