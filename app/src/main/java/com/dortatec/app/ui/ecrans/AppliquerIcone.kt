package com.dortatec.app.ui.ecrans

import com.dortatec.app.App

/** Applique une icône choisie. */
suspend fun appliquerIcone(id: String) {
    // Stores the chosen icon id in the app-wide settings.
    App.instance.reglages.icone(id)
}
