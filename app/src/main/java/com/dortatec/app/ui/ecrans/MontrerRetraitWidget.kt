package com.dortatec.app.ui.ecrans

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Explique comment retirer le widget : l'utilisateur le fait lui-même depuis
 * l'écran d'accueil.
 */
suspend fun montrerRetraitWidget(messages: SnackbarHostState) {
    // Dismisses any visible snackbar first, since showSnackbar would otherwise wait behind it.
    messages.currentSnackbarData?.dismiss()
    // Suspends until the user dismisses it or it times out.
    messages.showSnackbar(
        message = "Pour retirer le widget, faites un appui long dessus " +
            "sur l'écran d'accueil, puis choisissez « Supprimer » ou « Retirer ».",
        withDismissAction = true,
        duration = SnackbarDuration.Long)
}
