package com.dortatec.app.ui.composants

import com.dortatec.app.App

// Bascule le suivi d'un éditeur.
suspend fun basculeEditeurSuivi(editeur: String) =
    App.instance.reglages.basculeEditeur(editeur)
