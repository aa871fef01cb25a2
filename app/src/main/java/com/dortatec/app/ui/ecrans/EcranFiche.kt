package com.dortatec.app.ui.ecrans

import androidx.compose.material3.SnackbarHostState

import com.dortatec.app.App
import com.dortatec.app.donnees.Favoris
import com.dortatec.app.donnees.Modele

suspend fun basculerFavori(modele: Modele, messages: SnackbarHostState, favori: Boolean) {
    val reglages = App.instance.reglages
    reglages.basculeFavori(modele.id)
    // Dismiss any shown snackbar so this one isn't queued behind it.
    messages.currentSnackbarData?.dismiss()
    // favori is the state before toggling.
    messages.showSnackbar(Favoris.etoile(!favori).apresAppui)
}
