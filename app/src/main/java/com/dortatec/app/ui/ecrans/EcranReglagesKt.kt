package com.dortatec.app.ui.ecrans

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import com.dortatec.app.donnees.MagasinReglages
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.LigneReglage
import com.dortatec.app.ui.composants.LocalMessages
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import com.dortatec.app.widget.AjoutWidget
import com.dortatec.app.widget.RecepteurWidgetTrio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ligneIcone(ui: Ui, surligne: (String) -> Modifier, nomIcone: String) = LigneReglage("Icône de l'application", "ui_icone", QI.tache("web"), Modifier.then(surligne("icones")),
    valeur = nomIcone,
    onClick = { ui.nav.va("icones") },)

@Composable
private fun ligneWidget(portee: CoroutineScope, ctx: Context, widgetPose: Boolean) {
    val messages = LocalMessages.current
    // The dialog stays open while this flag is true, and every way out of it resets the flag.
    val (explication, setExplication) = remember { mutableStateOf(false) }
    val aide = AjoutWidget

    LigneReglage(
        "Widget",
        "ui_widget",
        QI.tache("francais"),
        description = "Les trois premiers du classement, sur l'écran d'accueil du téléphone",
        checked = widgetPose,
        onCheck = { v -> if (!v) portee.launch { messages.showSnackbar("Le questionnaire n'est pas en cours.") }
            else {
                val awm = ctx.getSystemService(AppWidgetManager::class.java)
                // When pinning is unsupported, `accepte` stays null rather than false, so `suite`
                // can tell "cannot ask" apart from "refused".
                val supporte = awm != null && awm.isRequestPinAppWidgetSupported
                // Un échec de la demande d'épinglage compte comme un refus
                val accepte = if (supporte) runCatching {
                    // The `!!` cannot fail here, because `supporte` is only true when `awm` is
                    // non-null.
                    awm!!.requestPinAppWidget(ComponentName(ctx, RecepteurWidgetTrio::class.java), null, null)
                }.getOrDefault(false) else null
                when (aide.suite(supporte, accepte)) {
                    AjoutWidget.Suite.EXPLIQUER -> setExplication(true)
                    AjoutWidget.Suite.CONFIRMER -> portee.launch { messages.showSnackbar("Ajoutez le widget vous-même depuis l'écran d'accueil.") }
                }
            } },
    )

    if (explication) {
        // Only this manufacturer check adds the second button, which opens the app's system
        // details screen.
        val constructeur = aide.estXiaomi(Build.MANUFACTURER)
        AlertDialog(
            onDismissRequest = { setExplication(false) },
            confirmButton = { TextButton(onClick = { setExplication(false) }) { Text("J'ai compris") } },
            dismissButton = if (constructeur) {
                {
                    val ctx2 = ctx
                    TextButton(onClick = {
                        setExplication(false)
                        try {
                            // Any failure to start the settings screen is swallowed so the dialog
                            // closes without crashing.
                            ctx2.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:${ctx2.packageName}")))
                        } catch (e: Throwable) {
                            // Écran de réglages introuvable : rien à faire
                        }
                    }) { Text("Réglages de Dortatec") }
                }
            } else null,
            title = { Text("Vous en ferez ?") },
            text = {
                Text(
                    aide.explication(Build.MANUFACTURER),
                    style = Texte.corps.copy(fontSize = 15.sp, lineHeight = 21.sp),
                )
            },
            containerColor = QI.papier,
        )
    }
}

/**
 * The write runs in `portee` and is not awaited, so the stored value changes after this returns.
 */
private fun ligneMagasin(portee: CoroutineScope, magasin: MagasinReglages, v: Boolean) {
    portee.launch { magasin.definirVoir(v) }
}

/**
 * Notification permission is read inside the coroutine, so the message reflects the state at that
 * moment.
 */
private fun montrerMessage(portee: CoroutineScope, ctx: Context, messages: SnackbarHostState) {
    portee.launch {
        messages.showSnackbar(
            if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) "Les notifications sont déjà autorisées."
            else "Autorisez les notifications Dortatec dans les réglages du téléphone.",
        )
    }
}
