package com.dortatec.app.ui

import android.app.Activity
import androidx.compose.runtime.MutableState

/** Ouvre un article en attente sur l'onglet Actu : dans le panneau sur grand écran,
 * sinon par lien. */
suspend fun traiterArticle(articleDemande: MutableState<String?>?, nav: Navigateur, largeur: Int, activite: Activity) {
    val url = articleDemande?.value ?: return
    nav.onglet(Onglet.Actu)
    // From a width of 720, the article opens in Actu's panel; narrower screens open it as a link.
    if (largeur >= 720) nav.va("article:$url") else Actions(activite).lien(url)
    articleDemande.value = null
}
