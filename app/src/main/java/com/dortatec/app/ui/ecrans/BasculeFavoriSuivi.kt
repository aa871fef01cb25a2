/*
 * Passes id unchanged to basculeFavori on the App instance's reglages.
 */
package com.dortatec.app.ui.ecrans

import com.dortatec.app.App

/** Bascule le favori [id]. */
internal suspend fun basculeFavoriSuivi(id: String) {
                    App.instance.reglages.basculeFavori(id)
                }
