package com.dortatec.app.ui.ecrans

import com.dortatec.app.App

/** Mémorise la vérification de mise à jour. */
suspend fun marquerMajVerifiee(version: Long) {
    // Passed to MiseAJour.verifie as the callback that records the version.
    App.instance.reglages.majVerifiee(version)
}
