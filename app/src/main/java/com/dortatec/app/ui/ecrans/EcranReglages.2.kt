package com.dortatec.app.ui.ecrans

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dortatec.app.App
import com.dortatec.app.R
import com.dortatec.app.donnees.Provenance
import com.dortatec.app.donnees.Reglages
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.LigneReglage
import com.dortatec.app.ui.composants.LocalMessages
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import com.dortatec.app.widget.ReceveurWidget
import com.dortatec.app.widget.WidgetTrio
import kotlinx.coroutines.launch

/* Réglages **************************************************************** */

/**
 * Les préférences. La ligne dont la clé vaut [selection] est surlignée.
 */
@Composable
fun EcranReglages(selection: String?) {
    val ui = LocalUi.current
    val r = ui.reglages
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    val magasin = App.instance.reglages

    val choixTache = remember { mutableStateOf(false) }
    val choixDensite = remember { mutableStateOf(false) }

    // Depuis Android 13, l'appli doit demander la permission de notifier.
    val enAttente = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Runs the pending action only when the permission is granted, and clears it either way so
    // that a refusal cannot leave a stale action behind for a later grant.
    val demande = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) enAttente.value?.invoke()
        enAttente.value = null
    }
    // Below Android 13 there is no notification permission to ask for, so the action runs at once.
    // Only one action waits at a time: a second request before the answer replaces the first.
    val avecPermission: (() -> Unit) -> Unit = remember(ctx, demande) {
        { action: () -> Unit ->
            val dejaAutorisee = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (dejaAutorisee) {
                action()
            } else {
                // Stored before launching, because the result callback reads it.
                enAttente.value = action
                demande.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Enregistre un changement des réglages d'alerte.
    val alertes: ((Reglages) -> Reglages) -> Unit = remember(portee, magasin, r, ctx) {
        { change -> portee.launch { magasin.modifier { change(it) } } }
    }

    // Keeps "general" plus the tasks listed in ordreTaches, in the order of ui.edition.taches.
    val taches = ui.edition.taches.filter { it.id == "general" || it.id in ui.edition.ordreTaches }
    val widgetPose = remember { mutableStateOf(false) }
    // Bumped on every resume so the effect below checks again for a placed widget, for instance
    // after returning from the launcher's pin dialog.
    val tour = remember { mutableStateOf(0) }
    LifecycleResumeEffect(Unit) {
        tour.value++
        onPauseOrDispose { }
    }
    LaunchedEffect(tour.value) {
        // Any failure while reading the widget ids counts as no widget placed.
        widgetPose.value = runCatching {
            GlanceAppWidgetManager(ctx).getGlanceIds(WidgetTrio::class.java).isNotEmpty()
        }.getOrDefault(false)
    }
    // Falls back to "Fiche" when r.icone matches no entry of ICONES.
    val icone = ICONES.firstOrNull { it.first == r.icone }?.second ?: "Fiche"
    // Le bloc éclairé depuis le sommaire.
    fun surligne(cle: String) = if (selection == cle) Modifier.background(QI.survol) else Modifier
    val liste = ui.defil.liste("reglages")

    EcranGrandeBarre("Paramètres", liste, false, true) {
        item { Separateur() }
        item {
            LigneReglage(
                "Mes suivis", "ui_cloche", QI.menthe, Modifier,
                "Nouveaux modèles, modèles et éditeurs suivis, retraits proches",
                when (val n = r.favoris.size + r.editeursSuivis.size) {
                    0 -> "Aucun"; else -> n.toString()
                },
                onClick = { ui.nav.va("suivis") },
            )
        }
        item {
            LigneReglage(
                "Nouveau venu dans le top", "ui_cloche", QI.jaune, Modifier,
                if (r.alertes.top) "Quand un modèle entre dans le top ${r.alertes.topN} du classement général"
                else "Quand un modèle entre dans le top 10 ou 20 du classement général",
                on = r.alertes.top,
                onCheck = { v -> avecPermission { alertes { it.copy(alertes = it.alertes.copy(top = v)) } } },
            )
        }
        // The top 10 / top 20 chips exist only while the top alert is on, so picking one needs no
        // permission request.
        if (r.alertes.top) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(start = 72.dp, end = 16.dp),
                    Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                ) {
                    listOf(10, 20).forEach { n ->
                        Puce(
                            "Top $n", r.alertes.topN == n,
                            onClick = {
                                alertes { it.copy(alertes = it.alertes.copy(topN = n)) }
                            },
                        )
                    }
                }
            }
        }
        item {
            // Followed ids absent from the current edition are dropped, so the count and the list
            // show only tasks still found.
            val suivis = r.alertes.taches.mapNotNull { id -> ui.edition.taches.firstOrNull { it.id == id }?.nom }
            LigneReglage(
                "Par spécialité", "ui_bench", QI.menthe, Modifier,
                if (suivis.isEmpty()) "Quand un modèle entre dans le top 10 d'une tâche que vous suivez"
                else suivis.joinToString(", "),
                if (suivis.isEmpty()) "Aucune" else suivis.size.toString(),
                onClick = { ui.nav.va("alertes") },
            )
        }
        item {
            LigneReglage(
                "Nouvelle édition", "ui_calendrier", QI.bleu, Modifier,
                "Le nouveau classement, chaque lundi à 9 h", on = r.notification,
                onCheck = { v ->
                    if (v) avecPermission {
                        travailAccueil(ctx)
                        portee.launch { magasin.modifier { it.copy(notification = true) } }
                    } else {
                        annulerAccueil(ctx)
                        portee.launch { magasin.modifier { it.copy(notification = false) } }
                    }
                },
            )
        }
        item { Separateur() }
        item {
            Box(contentAlignment = Alignment.TopStart) {
                LigneReglage(
                    "Classement à l'ouverture", "nav_accueil", QI.jaune,
                    valeur = (taches.firstOrNull { it.id == r.tacheOuverture }?.nom ?: "Général") + " ▾",
                    onClick = { choixTache.value = true },
                )
                DropdownMenu(
                    expanded = choixTache.value,
                    onDismissRequest = { choixTache.value = false },
                    modifier = Modifier.align(Alignment.TopEnd),
                    offset = DpOffset((-16).dp, 0.dp), containerColor = QI.papier,
                ) {
                    taches.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.nom, style = Texte.corps) },
                            onClick = {
                                choixTache.value = false
                                portee.launch { magasin.modifier { it.copy(tacheOuverture = t.id) } }
                            },
                        )
                    }
                }
            }
        }
        item {
            LigneReglage(
                "Modèles pas encore classés", "ui_info", QI.papier, Modifier,
                "Les montrer en creux dans les classements", on = r.provisoires,
                onCheck = { v -> portee.launch { magasin.modifier { it.copy(provisoires = v) } } },
            )
        }
        item { Separateur() }
        item {
            Box(contentAlignment = Alignment.TopStart) {
                LigneReglage(
                    "Densité", "ui_densite", QI.menthe, Modifier,
                    if (r.serre) "Plus de modèles à l'écran" else "Des lignes plus hautes, plus faciles à lire",
                    (if (r.serre) "Serré" else "Aéré") + " ▾",
                    onClick = { choixDensite.value = true },
                )
                DropdownMenu(
                    expanded = choixDensite.value,
                    onDismissRequest = { choixDensite.value = false },
                    offset = DpOffset((-16).dp, 0.dp), containerColor = QI.papier,
                ) {
                    // Listed in this order: airy first, then compact.
                    listOf(false to "Aéré", true to "Serré").forEach { (serre, nom) ->
                        DropdownMenuItem(
                            text = { Text(nom, style = Texte.corps) },
                            onClick = {
                                choixDensite.value = false
                                portee.launch { magasin.modifier { it.copy(serre = serre) } }
                            },
                        )
                    }
                }
            }
        }
        item {
            LigneReglage(
                "Animations", "ui_mouvement", QI.tache("raisonnement"), Modifier,
                "Elles suivent le réglage d'Android", on = r.animations,
                onCheck = { v -> portee.launch { magasin.modifier { it.copy(animations = v) } } },
            )
        }
        item {
            LigneReglage(
                "Icône de l'appli", "ui_caractere", QI.papier, modifier = surligne("icone"),
                valeur = icone, onClick = { ui.nav.va("icone") },
            )
        }
        item { Separateur() }
        item {
            LigneReglage(
                "Ma machine", "ui_pc", QI.tache("agents"), modifier = surligne("machine"),
                "Pour savoir quels modèles tournent chez vous",
                ui.edition.machines.paliers.firstOrNull { it.id == r.maMachinePalier }?.court
                    ?: r.maMachineGo?.let { Format.go(it) } ?: "Pas indiquée",
                onClick = { ui.nav.va("machine") },
            )
        }
        item {
            // Un lanceur qui ne sait pas épingler renvoie faux : on le dit alors.
            LigneReglage(
                "Tableau d'accueil", "ui_capsule", QI.tache("agents"), Modifier,
                if (widgetPose.value) "Une épingle de plus au lanceur" else "Les trois onglets, d'un geste",
                if (widgetPose.value) "Déjà au lanceur" else "Épingler",
                onClick = {
                    val demarchee = (ctx.getSystemService(AppWidgetManager::class.java))
                        ?.requestPinAppWidget(
                            ComponentName(ctx, ReceveurWidget::class.java), null, null,
                        ) ?: false
                    if (!demarchee) Toast.makeText(
                        ctx, "Votre lanceur ne propose pas d'épingler le tableau.",
                        Toast.LENGTH_SHORT,
                    ).show()
                },
            )
        }
        item { Separateur() }
        item {
            LigneReglage(
                "Ne pas compter mes ouvertures", "ui_info", QI.papier, Modifier,
                "Le site compte les ouvertures de l'appli, sans rien garder qui permette de vous reconnaître. Activé, l'appli lui demande de ne pas compter les vôtres.",
                on = r.neCompterPas,
                onCheck = { v -> portee.launch { magasin.modifier { it.copy(neCompterPas = v) } } },
            )
        }
        item {
            LigneReglage(
                "Ce que le site compte, et ce qu'il oublie", "ui_lien", QI.papier, Modifier,
                "palmares.example/confidentialite", "↗",
                onClick = { ui.actions.lien("https://palmares.example/confidentialite/#audience") },
            )
        }
        item { Separateur() }
        item { LigneReglage("La démarche", "ui_info", QI.papier, modifier = surligne("demarche"), onClick = { ui.nav.va("demarche") }) }
        item { LigneReglage("Glossaire", "ui_livre", QI.papier, modifier = surligne("glossaire"), onClick = { ui.nav.va("glossaire") }) }
        item {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 72.dp).clickable(
                    onClickLabel = "ouvrir mediaroc.example",
                    role = Role.Button,
                    onClick = { ui.actions.lien("https://mediaroc.example/") },
                ).semantics(mergeDescendants = true) {
                    // The row is merged for accessibility so that it reads as this one
                    // description. The logo below has no description of its own.
                    contentDescription = "Édité par Médiaroc, éditeur de Téléphonie Mag et de Futur Hebdo"
                }.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Édité par", style = Texte.legende)
                    // Le logo est posé sur un fond papier.
                    Box(
                        Modifier
                            .background(QI.papier)
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Image(
                            painterResource(R.drawable.humanoid_bleu),
                            contentDescription = null,
                            Modifier.height(20.dp),
                        )
                    }
                    Text("Éditeur de Téléphonie Mag et de Futur Hebdo", style = Texte.legende)
                }
                Text("↗", style = Texte.gras)
            }
        }
        item {
            LigneReglage(
                "Conçu et tenu par Camille Martin", "ui_lien", QI.papier, Modifier, "camillemartin.example",
                "↗", onClick = { ui.actions.lien("https://camillemartin.example") },
            )
        }
        item {
            val messages = LocalMessages.current
            LigneReglage(
                "Rechercher une mise à jour", "ui_partager", QI.papier, Modifier,
                "Version de test 1.8.1-debug (1353)",
                onClick = {
                    portee.launch {
                        // This r is the update check result and shadows the settings r of the
                        // screen.
                        val r = Misajour.verifier(ctx, forcer = true)
                        // An unreachable server is tested first. Only then is availability asked
                        // for.
                        val msg = when {
                            r is Misajour.Resultat.Injoignable ->
                                "Impossible de vérifier la mise à jour. Réessayez plus tard."
                            Misajour.disponible(ctx, r) != null ->
                                Misajour.messageSucces(r, ctx)
                            else -> "Vous utilisez déjà la version de test la plus récente."
                        }
                        // The snackbar gets an action label and a long duration only when there is
                        // something to open.
                        val action = Misajour.donnees(r, ctx)
                        val res = messages.showSnackbar(
                            message = msg,
                            actionLabel = action?.let { Misajour.LIBELLE },
                            withDismissAction = true,
                            duration = if (action != null) SnackbarDuration.Long
                                else SnackbarDuration.Short,
                        )
                        if (action != null && res == SnackbarResult.ActionPerformed) {
                            // Any failure to build or start the intent shows a toast instead of
                            // ending the coroutine with an exception.
                            try {
                                val intent = Misajour.intentIdeal(ctx, action.url)
                                ctx.startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    ctx, Misajour.MESSAGE_ERREUR, Toast.LENGTH_SHORT,
                                ).show()
                            }
                        }
                    }
                },
            )
        }
        item {
            LigneReglage(
                "Signaler une erreur", "ui_signaler", QI.papier, Modifier,
                "palmares.example/signaler", "↗",
                onClick = { ui.actions.lien("https://palmares.example/signaler/") },
            )
        }
        item {
            val e = ui.etat
            // The when is an expression, so it must cover every Provenance. A new value will not
            // compile until it gets a label here.
            val origine = when (e.provenance) {
                Provenance.Reseau -> "reçu de palmares.example"
                Provenance.Cache -> "gardé sur le téléphone"
                Provenance.Embarquee -> "livré avec l'appli"
            }
            LigneReglage(
                "Version", "ui_calendrier", QI.papier, Modifier,
                "QUELLE IA 1.8.1-debug. Classement du " +
                    "${Format.dateLongue(e.edition.date)} (édition ${e.edition.edition}, " +
                    "$origine). Police Montserrat, licence SIL OFL 1.1. " +
                    "Ni publicité ni traceur, et aucun compte à créer.",
            )
        }
    }
}
