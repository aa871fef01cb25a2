package com.dortatec.app.ui.composants

import com.dortatec.app.App

// Bascule le favori d'un modèle (menu suivi).
suspend fun basculeFavoriMenuSuivi(id: String) = App.instance.reglages.basculeFavori(id)
