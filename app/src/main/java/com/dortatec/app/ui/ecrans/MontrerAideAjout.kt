package com.dortatec.app.ui.ecrans

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

/**
 * Ajout au lanceur : invite à confirmer et propose une aide si rien ne s'affiche.
 */
suspend fun montrerAideAjout(messages: SnackbarHostState, explication: MutableState<Boolean>) {
    // Clears the current snackbar so this prompt shows at once instead of queueing.
    messages.currentSnackbarData?.dismiss()
    val action = messages.showSnackbar(
        message = "Confirmez l'ajout dans la fenêtre qui s'ouvre. Rien ne s'affiche ?",
        actionLabel = "Comment faire",
        duration = SnackbarDuration.Long)
    // Only pressing the action opens the explanation; a timeout leaves it unchanged.
    if (action == SnackbarResult.ActionPerformed) explication.value = true
}
