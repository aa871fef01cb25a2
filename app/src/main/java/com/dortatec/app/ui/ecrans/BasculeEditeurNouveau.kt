package com.dortatec.app.ui.ecrans

import com.dortatec.app.App

/**
 * ed2 goes unchanged to the App instance's reglages, so no settings object is passed in.
 */
internal suspend fun basculeEditeurNouveau(ed2: String) {
                App.instance.reglages.basculeEditeur(ed2)
            }
