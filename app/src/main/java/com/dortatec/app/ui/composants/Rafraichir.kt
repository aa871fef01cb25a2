/*
 * Wraps screen content in a Material 3 pull-to-refresh box. Each pull asks the app repository for
 * a refresh report, lets the screen reload through the callback, then reports the outcome with
 * haptic feedback and a short snackbar. The snackbar host is read from a static composition local,
 * so all screens that see the same provided value post to one host. The single enCours flag drives
 * both the box and its indicator.
 */
package com.dortatec.app.ui.composants

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import com.dortatec.app.App
import com.dortatec.app.donnees.RetourRafraichi
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.widget.WidgetTrio
import kotlinx.coroutines.launch

/** Messagerie partagée entre les écrans (SnackBar). */
val LocalMessages = staticCompositionLocalOf { SnackbarHostState() }

/**
 * Tirer-pour-rafraîchir (Material 3) :
 *  - voyant de chargement pendant la requête ;
 *  - une confirmation après le rafraîchissement, redoublée d'une vibration. Voir [RetourRafraichi].
 * [apres] reçoit l'indication d'une nouvelle édition (pour rafraîchir les lectures de l'écran).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Rafraichissable(
    modifier: Modifier = Modifier,
    apres: suspend (nouvelleEdition: Boolean) -> Unit = {},
    contenu: @Composable BoxScope.() -> Unit,
) {
    val messages = LocalMessages.current
    val haptique = LocalHapticFeedback.current
    // The launched refresh coroutine belongs to this composition scope and is cancelled if the
    // composable leaves the composition.
    val portee = rememberCoroutineScope()
    val etat = rememberPullToRefreshState()
    var enCours by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = enCours,
        onRefresh = {
            enCours = true
            portee.launch {
                // Bilan : réseau joint ou non, et nouvelle édition éventuelle.
                val depot = App.instance.depot
                // Only the first element of the returned pair is used; it carries the online flag
                // and whether a new edition arrived.
                val bilan = depot.rafraichisAvecBilan(contexte = "ouverture").first
                // Laisser l'écran relire ses données ; ses erreurs n'empêchent pas le bilan.
                runCatching { apres(bilan.edition) }
                // The flag is cleared only after the callback, so the indicator stays visible
                // while the screen reloads. Because of runCatching, a failing callback still
                // reaches this line.
                enCours = false
                // Confirm when the network was reached, Reject otherwise, whether or not an
                // edition arrived.
                haptique.performHapticFeedback(
                    if (bilan.enLigne) HapticFeedbackType.Confirm else HapticFeedbackType.Reject
                )
                // Éviter l'empilement des annonces.
                messages.currentSnackbarData?.dismiss()
                // The message uses the repository's current edition date, formatted by
                // Format.dateLongue passed as a function reference.
                val message = RetourRafraichi.message(
                    bilan.enLigne, bilan.edition, depot.edition.date, Format::dateLongue
                )
                // showSnackbar suspends until the message is dismissed or times out, so it comes
                // last.
                messages.showSnackbar(message, duration = SnackbarDuration.Short)
            }
        },
        state = etat,
        modifier = modifier.fillMaxSize(),
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = etat,
                isRefreshing = enCours,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = QI.papier,
                color = QI.encre,
            )
        },
        content = contenu,
    )
}

/** Redessine le widget. */
suspend fun metAJourWidget() {
    // The application instance serves as the context for the widget update.
    WidgetTrio.metAJour(App.instance)
}
