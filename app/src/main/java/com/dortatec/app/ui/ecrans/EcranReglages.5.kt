package com.dortatec.app.ui.ecrans

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.PastilleTache
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import kotlinx.coroutines.launch

@Composable
fun EcranReglages(selection: String) {
    // These two selections draw their own full screen and return before the shared bar and banner
    // below.
    when (selection) {
        "icones" -> {
            EcranIcones(false)
            return
        }
        "alertes" -> {
            EcranAlertesTaches()
            return
        }
    }
    val ui = aui()
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    val r = ui.reglages

    // Any other selection, including an unknown one, shows the root settings list.
    val (titreEcran, liste) = when (selection) {
        "affichage" -> "Affichage" to ui.defil.liste("affichage")
        "apparence" -> "Apparence" to ui.defil.liste("apparence")
        else -> "Réglages" to ui.defil.liste("reglages")
    }

    EcranGrandeBarre(titreEcran, liste) {
        when (selection) {
            "affichage" -> {
                item {
                    apercu(r)
                    when {
                        ui.dortatecInstalle -> LigneChoix("Icône de l'application", AppIcone.table[r.appIcone]?.nom ?: "Quelleïa") { portee.launch { naviguer("icones") } }
                        else -> LigneValeur("Icône de l'application", "Quelleïa")
                    }
                    Règle()
                    LigneBascule("Afficher le jour de la semaine", r.afficherJour) { portee.launch { actionReglage { it.copy(afficherJour = !it.afficherJour) } } }
                    Règle()
                    // An unknown format key shows an empty value.
                    LigneChoix("Format de la date", FormatDate.table[r.formatDate]?.nom ?: "") {
                        portee.launch { actionFormatDate() }
                    }
                    Règle()
                    LigneBascule("Afficher « Aujourd'hui »", r.afficherAujourdhui, { portee.launch { actionReglage { it.copy(afficherAujourdhui = !it.afficherAujourdhui) } } }, enabled = aujourdhuiActivable(r))
                }
            }
            "apparence" -> {
                ecranApparence(false)
            }
            else -> {
                item {
                    LigneLien("Affichage", ApTexte.description("ce qui est visible à l'écran")) { portee.launch { naviguer("affichage") } }
                    Règle()
                    // Counts only ids present in both lists, so an alert id with no matching task
                    // is not counted, e.g. "2 sur 5 activées".
                    LigneLien("Par spécialité", ApTexte.description(ui.edition.taches.count { it.id in r.alertes.taches }.toString() + " sur " + ui.edition.taches.size + " activées")) { portee.launch { naviguer("alertes") } }
                    Règle()
                    LigneLien("Apparence", ApTexte.description(EMOJI_LABELS[r.emojiStyle] ?: "Émojis")) { portee.launch { naviguer("apparence") } }
                }
            }
        }
    }
    if (ui.cibleModalite == "moi-meme") {
        BandeauLecture()
    }
}

@Composable
fun EcranAlertesTaches() {
    val ui = LocalUi.current
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    val r = ui.reglages
    // Tâche à activer une fois la permission de notifier accordée
    var enAttente by remember { mutableStateOf<String?>(null) }
    // Runs in the screen's coroutine scope, so work still running is cancelled when this screen
    // leaves composition.
    val bascule: (String) -> Unit = { id ->
        portee.launch { basculerAlerteTache(ctx, id) }
    }
    // If the permission is refused, nothing is toggled and the box stays as it was. The pending id
    // is cleared in both cases.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) {
            enAttente?.let { bascule(it) }
        }
        enAttente = null
    }
    val liste = ui.defil.liste("alertes")

    EcranGrandeBarre("Par sp\u00e9cialit\u00e9", liste) {
        item {
            Spacer(Modifier.height(8.dp))
        }
        // Rows follow ordreTaches, and key = id keeps each row's state attached to its task when
        // the order changes.
        for (id in ui.edition.ordreTaches) {
            item(key = id) {
                // A task missing from taches still gets a row, labelled with its id.
                val t = ui.edition.taches.firstOrNull { it.id == id }
                val coche = id in r.alertes.taches
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .toggleable(value = coche, role = Role.Checkbox, onValueChange = { active ->
                            // Sur Android 13 et plus, il faut la permission de notifier avant d'activer
                            if (active && Build.VERSION.SDK_INT >= 33 &&
                                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // Only one task can wait for the permission result; a second
                                // request before the answer replaces the first id.
                                enAttente = id
                                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // Turning an alert off, or running below API 33 where notifying
                                // needs no runtime grant, toggles straight away.
                                bascule(id)
                            }
                        })
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // With onCheckedChange null, the box takes no clicks of its own, so the whole
                    // row's toggleable is the only touch target and one tap toggles once.
                    Checkbox(
                        checked = coche,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(
                            checkedColor = QI.encre,
                            uncheckedColor = QI.encre,
                            checkmarkColor = QI.papier
                        )
                    )
                    PastilleTache(QI.tache(id), taille = 14.dp)
                    Text(
                        t?.nom ?: id,
                        style = Texte.corps.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    )
                }
            }
        }
    }
}
