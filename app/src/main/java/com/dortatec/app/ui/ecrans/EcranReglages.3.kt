package com.dortatec.app.ui.ecrans

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dortatec.app.donnees.MagasinReglages
import com.dortatec.app.donnees.Reglages
import com.dortatec.app.donnees.ReglagesAlertes
import com.dortatec.app.donnees.Tache
import com.dortatec.app.fond.Planification
import com.dortatec.app.ui.composants.PastilleTache
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sur Android 13+, l'action attend l'accord de la permission de notification.
private fun avecPermissionNotifications(
    ctx: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    enAttente: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    // Below Android 13 there is no runtime notification permission, so the action runs at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // The action is kept here instead of being run, so the permission result handler can run
        // it later. Nothing runs now while the permission is missing.
        enAttente.value = action
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        action()
    }
}

private fun majAlertes(
    portee: CoroutineScope,
    magasin: MagasinReglages,
    r: Reglages,
    ctx: Context,
    f: (ReglagesAlertes) -> ReglagesAlertes,
) {
    // f is applied to the alertes of the snapshot r passed in, not to the value currently stored.
    portee.launch { magasin.enregistrerAlertes(ctx, f(r.alertes)) }
}

private fun basculerAlertes(
    avecPermission: (() -> Unit) -> Unit,
    alertes: ((ReglagesAlertes) -> ReglagesAlertes) -> Unit,
    v: Boolean,
) {
    if (v) {
        // Turning alerts on waits for the permission, but turning them off never asks for it.
        avecPermission {
            alertes { it.copy(actives = true) }
        }
    } else {
        alertes { it.copy(actives = false) }
    }
}

private fun choisirNombreAlertes(
    alertes: ((ReglagesAlertes) -> ReglagesAlertes) -> Unit,
    n: Int,
) {
    alertes { it.copy(nombre = n) }
}

private fun basculerPlanification(
    avecPermission: (() -> Unit) -> Unit,
    portee: CoroutineScope,
    ctx: Context,
    magasin: MagasinReglages,
    v: Boolean,
) {
    if (v) {
        // Both saving the flag and scheduling wait for the permission. The save is launched
        // asynchronously, so Planification.active does not wait for it.
        avecPermission {
            portee.launch { magasin.enregistrerPlanification(true) }
            Planification.active(ctx)
        }
    } else {
        // Turning off never asks for the permission.
        portee.launch { magasin.enregistrerPlanification(false) }
        Planification.desactive(ctx)
    }
}

/** Menu de la tâche d'ouverture : la tâche retenue est en gras et cochée. */
@Composable
private fun ColumnScope.menuTaches(
    taches: List<Tache>,
    portee: CoroutineScope,
    magasin: MagasinReglages,
    r: Reglages,
    choixTache: MutableState<Boolean>,
) {
    taches.forEach { tache ->
        val choisir =
            remember(portee, magasin, tache) {
                {
                    portee.launch { magasin.enregistrerTache(tache) }
                    // The menu closes at once, without waiting for the save to finish.
                    choixTache.value = false
                }
            }
        DropdownMenuItem(
            text = {
                Text(
                    text = tache.nom,
                    style =
                        Texte.corps.copy(
                            fontWeight =
                                if (tache.id == r.tacheOuverture) FontWeight.ExtraBold
                                else FontWeight.SemiBold,
                        ),
                )
            },
            onClick = choisir,
            leadingIcon = { PastilleTache(QI.tache(tache.id), tailleDp = 12.dp) },
            trailingIcon = {
                Picto(
                    "ui_coche",
                    Modifier.alpha(if (tache.id == r.tacheOuverture) 1f else 0f),
                    18.dp,
                )
            },
        )
    }
}

private fun sauverSerre(portee: CoroutineScope, magasin: MagasinReglages, v: Boolean) {
    portee.launch { magasin.enregistrerSerre(v) }
}

/** Menu de densité « Aéré / Serré ». */
@Composable
private fun ColumnScope.menuDensite(
    portee: CoroutineScope,
    magasin: MagasinReglages,
    r: Reglages,
    choixDensite: MutableState<Boolean>,
) {
    // false means Aéré and true means Serré, matching r.serre.
    listOf(false to "Aéré", true to "Serré").forEach { (v, libelle) ->
        val choisir =
            remember(portee, magasin, v) {
                {
                    portee.launch { magasin.enregistrerDensite(v) }
                    choixDensite.value = false
                }
            }
        DropdownMenuItem(
            text = {
                Text(
                    text = libelle,
                    style =
                        Texte.corps.copy(
                            fontWeight = if (v == r.serre) FontWeight.ExtraBold else FontWeight.SemiBold,
                        ),
                )
            },
            onClick = choisir,
            trailingIcon = {
                Picto("ui_coche", Modifier.alpha(if (v == r.serre) 1f else 0f), 18.dp)
            },
        )
    }
}

private fun sauverPose(portee: CoroutineScope, magasin: MagasinReglages, v: Boolean) {
    portee.launch { magasin.enregistrerWidgetPose(v) }
}
