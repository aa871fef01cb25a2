/*
 * Passes e unchanged to basculeEditeur on the App instance's reglages.
 */
package com.dortatec.app.ui.ecrans

import com.dortatec.app.App

/** Bascule l'éditeur [e]. */
internal suspend fun basculeEditeurSuivi(e: String) {
                    App.instance.reglages.basculeEditeur(e)
                }
