/*
 * Routes a pending alert key to a screen, then clears it so the same alert is handled once.
 */
package com.dortatec.app.ui

import androidx.compose.runtime.MutableState

/** Consomme une alerte en attente et navigue vers sa cible. */
suspend fun traiterAlerte(alerte: MutableState<String?>?, nav: Navigateur) {
    val cle = alerte?.value ?: return
    when {
        cle.startsWith("classement:") -> nav.classement(cle.removePrefix("classement:"))
        cle == "nouveaux" -> {
            nav.onglet(Onglet.Accueil); nav.va("nouveaux")
        }
        else -> {
            // Any other key, such as "x", is opened as the view "x" on the Classement tab.
            nav.onglet(Onglet.Classement); nav.va(cle)
        }
    }
    alerte.value = null
}
