package com.dortatec.app.ui.ecrans

import com.dortatec.app.App

/**
 * editeur goes unchanged to the App instance's reglages, so no settings object is passed in.
 */
internal suspend fun basculeEditeurNouveau(editeur: String) {
                App.instance.reglages.basculeEditeur(editeur)
            }
