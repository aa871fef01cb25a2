/*
 * Builds the settings screens in Compose: the main settings list, the launcher icon picker and the
 * per-task alert checklist. Rows read the current Reglages snapshot from LocalUi and write changes
 * through suspend helpers launched on a composition coroutine scope, so the screen redraws once an
 * updated snapshot arrives. Actions that post notifications first pass through a runtime
 * permission request on Android 13 and up, and the action is held until the result comes back. The
 * launcher icon is switched by enabling one activity-alias and disabling the others. The widget
 * row asks the launcher to pin the home-screen widget and re-checks on each resume whether one is
 * placed.
 */
package com.dortatec.app.ui.ecrans

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dortatec.app.App
import com.dortatec.app.R
import com.dortatec.app.donnees.MagasinReglages
import com.dortatec.app.donnees.Provenance
import com.dortatec.app.donnees.Reglages
import com.dortatec.app.donnees.ReglagesAlertes
import com.dortatec.app.donnees.Tache
import com.dortatec.app.fond.Planification
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.LigneReglage
import com.dortatec.app.ui.composants.LocalMessages
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.PastilleTache
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.composants.Separateur
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import com.dortatec.app.widget.AjoutWidget
import com.dortatec.app.widget.RecepteurWidgetTrio
import com.dortatec.app.widget.WidgetTrio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Les icônes de lancement : (clé, nom, description).
 *
 * Un alias par icône dans le manifeste, nommé d'après le nom de l'icône.
 */
val ICONES =
    listOf(
        Triple("fiche", "Fiche", "L'icône d'origine : l'étiquette de tiroir sur fond bleu tramé."),
        Triple("empreinte", "Empreinte", "La forme de Claude Opus 5.5, en deux passages, sur kraft."),
        Triple("encre", "Encre", "Pensée pour les fonds d'écran sombres et l'écran toujours allumé."),
        Triple("tampon", "Tampon", "Le tampon rouge sur papier crème."),
        Triple("jaune", "Jaune", "Les deux lettres sur l'intercalaire jaune."),
        Triple("menthe", "Menthe", "Une empreinte sur l'intercalaire de la tâche Code."),
    )

/** Allume l'icône voulue et éteint les autres : une seule à la fois. */
fun changeIcone(ctx: Context, id: String) {
    // Loops over every entry, so exactly one alias ends up enabled when id matches a key, and an
    // id that matches none leaves every alias disabled. DONT_KILL_APP asks the system not to stop
    // the running process when the component state changes.
    ctx.packageManager.run {
        // Destructuring takes the key and the display name, so the alias is named after the name,
        // e.g. "com.dortatec.app.icone.Fiche".
        ICONES.forEach { (cle, alias) ->
            setComponentEnabledSetting(
                ComponentName(ctx, "com.dortatec.app.icone.$alias"),
                if (cle == id) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                },
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}

/**
 * Le couple (fond, premier plan) d'une icône, en ressources drawable.
 * Une clé inconnue donne l'icône « fiche ».
 */
private fun iconeDe(id: String): Pair<Int, Int> =
    when (id) {
        "empreinte" -> R.drawable.ic_empreinte_fond to R.drawable.ic_empreinte_premier_plan
        "encre" -> R.drawable.ic_encre_fond to R.drawable.ic_encre_premier_plan
        "tampon" -> R.drawable.ic_tampon_fond to R.drawable.ic_tampon_premier_plan
        "jaune" -> R.drawable.ic_jaune_fond to R.drawable.ic_jaune_premier_plan
        "menthe" -> R.drawable.ic_menthe_fond to R.drawable.ic_menthe_premier_plan
        else -> R.drawable.ic_fiche_fond to R.drawable.ic_fiche_premier_plan
    }

/**
 * Ce que verrait le launcher : le calque de fond puis le premier plan,
 * découpés dans le même masque arrondi.
 */
@Composable
fun ApercuIcone(
    id: String,
    modifier: Modifier = Modifier,
    taille: Dp = 72.dp,
) {
    // An unknown id falls back to the fiche layers inside iconeDe, so the preview has a drawable
    // for any stored key.
    val (fond, avant) = iconeDe(id)
    // The corner radius is 22% of the side: about 15.8dp at the default 72dp, and about 16.7dp at
    // the 76dp used by the icon picker.
    val forme = RoundedCornerShape(taille * 0.22f)
    // The clip is on the Box, not on the images, and that is what crops the enlarged layers to the
    // rounded mask.
    Box(modifier.size(taille).clip(forme)) {
        // Chaque calque est agrandi de 1,5 pour remplir le masque.
        Image(painterResource(fond), null, scaleCalque(Modifier.size(taille)))
        Image(painterResource(avant), null, scaleCalque(Modifier.size(taille)))
    }
}

/**
 * graphicsLayer scaling changes only drawing, not measured size. A 72dp layer is drawn 108dp wide
 * around its centre, and the parent's clip keeps the middle 72dp. Both layers get the same factor,
 * so they stay aligned.
 */
private fun scaleCalque(calque: Modifier): Modifier =
    calque.graphicsLayer {
        scaleX = 1.5f
        scaleY = 1.5f
    }

/* Réglages **************************************************************** */

/**
 * Les préférences. La ligne dont la clé vaut [selection] est surlignée.
 */
@Composable
fun EcranReglages(selection: String?) {
    // ui supplies everything the rows read: the settings snapshot, edition data, navigation,
    // scroll states, link actions and data provenance.
    val ui = LocalUi.current
    val r = ui.reglages
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    // Writes go to the application-wide settings store, not to a screen-local copy.
    val magasin = App.instance.reglages

    // These flags hold whether each dropdown is open. remember keeps them across recompositions
    // but not across a configuration change.
    val choixTache = remember { mutableStateOf(false) }
    val choixDensite = remember { mutableStateOf(false) }

    // Depuis Android 13, l'appli doit demander la permission de notifier.
    val enAttente = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The result callback runs the parked action only when the permission was granted, and clears
    // it either way. A refusal therefore drops the change, and the switch keeps showing the stored
    // value.
    val demande = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) enAttente.value?.invoke()
        enAttente.value = null
    }
    // Wraps any action. Below API 33, or when the permission is already held, the action runs at
    // once. Otherwise it is parked in enAttente and the system prompt is shown. Only one action
    // can wait at a time, so a second request before the result replaces the first.
    val avecPermission: (() -> Unit) -> Unit = remember(ctx, demande) {
        { action: () -> Unit ->
            val dejaAutorisee = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (dejaAutorisee) {
                action()
            } else {
                enAttente.value = action
                demande.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Enregistre un changement des réglages d'alerte, puis planifie ou annule les alertes.
    val alertes: ((ReglagesAlertes) -> ReglagesAlertes) -> Unit = remember(portee, magasin, r, ctx) {
        { change -> majAlertes(portee, magasin, r, ctx, change) }
    }

    // The opening-ranking menu offers only the general ranking and the tasks listed in
    // ordreTaches. Other tasks of the edition are left out.
    val taches = ui.edition.taches.filter { it.id == "general" || it.id in ui.edition.ordreTaches }
    val widgetPose = remember { mutableStateOf(false) }
    // tour counts resumes. Each increment restarts the LaunchedEffect below, so the widget state
    // is read again whenever the screen comes back, for instance after the user places or removes
    // the widget from the home screen.
    val tour = remember { mutableStateOf(0) }
    // The effect block must end with the pause result, which here is rienALaPause().
    LifecycleResumeEffect(Unit) {
        tour.value++
        rienALaPause()
    }
    LaunchedEffect(tour.value) {
        // Any exception from the Glance lookup counts as no widget. The switch shows on as soon as
        // at least one WidgetTrio instance exists.
        widgetPose.value = runCatching {
            GlanceAppWidgetManager(ctx).getGlanceIds(WidgetTrio::class.java).isNotEmpty()
        }.getOrDefault(false)
    }
    // Maps the stored key to its display name. An unknown key shows Fiche, matching the fallback
    // in iconeDe.
    val icone = ICONES.firstOrNull { it.first == r.icone }?.second ?: "Fiche"
    // Le bloc éclairé depuis le sommaire.
    fun surligne(cle: String) = if (selection == cle) Modifier.background(QI.survol) else Modifier
    // The scroll state is fetched by the screen key "reglages", apart from the "icones" and
    // "alertes" lists.
    val liste = ui.defil.liste("reglages")

    // Switches show values from r, not local state, so a switch only moves once an updated
    // Reglages is read from LocalUi after the store write.
    EcranGrandeBarre("Paramètres", liste, false, true) {
        item { Separateur() }
        item {
            // Followed models and followed publishers are counted together: 2 favorites and 1
            // publisher show "3", and a total of zero shows "Aucun".
            LigneReglage(
                "Mes suivis", "ui_cloche", QI.menthe, Modifier,
                "Nouveaux modèles, modèles et éditeurs suivis, retraits proches",
                when (val n = r.favoris.size + r.editeursSuivis.size) {
                    0 -> "Aucun"; else -> n.toString()
                },
                surClic = { ui.nav.va("suivis") },
            )
        }
        item {
            // While the alert is on, the subtitle names the chosen size. While it is off, it lists
            // both possible sizes.
            LigneReglage(
                "Nouveau venu dans le top", "ui_cloche", QI.jaune, Modifier,
                if (r.alertes.top) "Quand un modèle entre dans le top ${r.alertes.topN} du classement général"
                else "Quand un modèle entre dans le top 10 ou 20 du classement général",
                interrupteur = r.alertes.top,
                surBascule = { v -> basculerAlertes(avecPermission, alertes, v) },
            )
        }
        // The Top 10 / Top 20 chips are only laid out while the top alert is on. The selected chip
        // is the one equal to topN.
        if (r.alertes.top) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(start = 72.dp, end = 16.dp),
                    Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                ) {
                    // Choosing a size writes topN through the same alertes path, with no
                    // permission step, because the chips are only shown while the alert is already
                    // on.
                    listOf(10, 20).forEach { n ->
                        Puce(
                            "Top $n", r.alertes.topN == n,
                            surClic = {
                                choisirNombreAlertes(alertes, n)
                            },
                        )
                    }
                }
            }
        }
        item {
            // Ids in alertes.taches that no longer match a task of the edition are dropped by
            // mapNotNull, so the count shown can be lower than the number of stored ids.
            val suivis = r.alertes.taches.mapNotNull { id -> ui.edition.taches.firstOrNull { it.id == id }?.nom }
            LigneReglage(
                "Par spécialité", "ui_bench", QI.menthe, Modifier,
                if (suivis.isEmpty()) "Quand un modèle entre dans le top 10 d'une tâche que vous suivez"
                else suivis.joinToString(", "),
                if (suivis.isEmpty()) "Aucune" else suivis.size.toString(),
                surClic = { ui.nav.va("alertes") },
            )
        }
        // The subtitle states the weekly slot. The schedule itself is set by Planification inside
        // basculerPlanification.
        item {
            LigneReglage(
                "Nouvelle édition", "ui_calendrier", QI.bleu, Modifier,
                "Le nouveau classement, chaque lundi à 9 h", interrupteur = r.notification,
                surBascule = { v -> basculerPlanification(avecPermission, portee, ctx, magasin, v) },
            )
        }
        item { Separateur() }
        item {
            Box(contentAlignment = Alignment.TopStart) {
                // The value shows the name of the opening task. It shows "Général" when the stored
                // id is unset or is not among the offered tasks.
                LigneReglage(
                    "Classement à l'ouverture", "nav_accueil", QI.jaune,
                    valeur = (taches.firstOrNull { it.id == r.tacheOuverture }?.nom ?: "Général") + " ▾",
                    surClic = { choixTache.value = true },
                )
                // The menu is anchored to this Box, aligned to its top end and moved 16dp inward,
                // so it opens over the value side of the row.
                DropdownMenu(
                    expanded = choixTache.value,
                    onDismissRequest = { choixTache.value = false },
                    modifier = Modifier.align(Alignment.TopEnd),
                    offset = DpOffset((-16).dp, 0.dp), containerColor = QI.papier,
                ) {
                    menuTaches(taches, portee, magasin, r, choixTache)
                }
            }
        }
        // Plain switches like this one launch a store write in portee directly, with no permission
        // step.
        item {
            LigneReglage(
                "Modèles pas encore classés", "ui_info", QI.papier, Modifier,
                "Les montrer en creux dans les classements", interrupteur = r.provisoires,
                surBascule = { v -> portee.launch { definirProvisoires(magasin, v) } },
            )
        }
        item { Separateur() }
        item {
            Box(contentAlignment = Alignment.TopStart) {
                LigneReglage(
                    "Densité", "ui_densite", QI.menthe, Modifier,
                    if (r.serre) "Plus de modèles à l'écran" else "Des lignes plus hautes, plus faciles à lire",
                    (if (r.serre) "Serré" else "Aéré") + " ▾",
                    surClic = { choixDensite.value = true },
                )
                DropdownMenu(
                    expanded = choixDensite.value,
                    onDismissRequest = { choixDensite.value = false },
                    offset = DpOffset((-16).dp, 0.dp), containerColor = QI.papier,
                ) {
                    menuDensite(portee, magasin, r, choixDensite)
                }
            }
        }
        item {
            LigneReglage(
                "Animations", "ui_mouvement", QI.tache("raisonnement"), Modifier,
                "Elles suivent le réglage d'Android", interrupteur = r.animations,
                surBascule = { v -> portee.launch { definirAnimations(magasin, v) } },
            )
        }
        item {
            LigneReglage(
                "Icône de l'appli", "ui_caractere", QI.papier, modifier = surligne("icones"),
                valeur = icone, surClic = { ui.nav.va("icones") },
            )
        }
        item { Separateur() }
        item {
            // The value prefers the short label of the stored machine tier, then maMachineGo
            // formatted by Format.go, then "Pas indiquée".
            LigneReglage(
                "Ma machine", "ui_pc", QI.tache("agents"), modifier = surligne("machine"),
                "Pour savoir quels modèles tournent chez vous",
                ui.edition.machines.paliers.firstOrNull { it.id == r.maMachinePalier }?.court
                    ?: r.maMachineGo?.let { Format.go(it) } ?: "Pas indiquée",
                surClic = { ui.nav.va("machine") },
            )
        }
        // widgetPose.value is read here, so this item recomposes when the resume check changes it.
        item { ligneWidget(portee, ctx, widgetPose.value) }
        item { Separateur() }
        // The switch shows r.neCompterPas, and the change is written through appliquerNeCompterPas
        // in portee.
        item {
            LigneReglage(
                "Ne pas compter mes ouvertures", "ui_info", QI.papier, Modifier,
                "Le site compte les ouvertures de l'appli, sans rien garder qui permette de vous reconnaître. Activé, l'appli lui demande de ne pas compter les vôtres.",
                interrupteur = r.neCompterPas,
                surBascule = { v -> portee.launch { appliquerNeCompterPas(magasin, v) } },
            )
        }
        item {
            LigneReglage(
                "Ce que le site compte, et ce qu'il oublie", "ui_lien", QI.papier, Modifier,
                "palmares.example/confidentialite", "↗",
                surClic = { ui.actions.lien("https://palmares.example/confidentialite/#audience") },
            )
        }
        item { Separateur() }
        item { LigneReglage("La démarche", "ui_info", QI.papier, modifier = surligne("demarche"), surClic = { ui.nav.va("demarche") }) }
        item { LigneReglage("Glossaire", "ui_livre", QI.papier, modifier = surligne("glossaire"), surClic = { ui.nav.va("glossaire") }) }
        // The whole row is one button for accessibility services. The click label and the merged
        // content description stand in for the texts and the logo, whose own description is null.
        item {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 72.dp).clickable(
                    onClickLabel = "ouvrir mediaroc.example",
                    role = Role.Button,
                    onClick = { ui.actions.lien("https://mediaroc.example/") },
                ).semantics(mergeDescendants = true) {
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
                "↗", surClic = { ui.actions.lien("https://camillemartin.example") },
            )
        }
        item {
            // LocalMessages is read during composition because a composition local cannot be read
            // from the click lambda or the coroutine it launches.
            val messages = LocalMessages.current
            LigneReglage(
                "Rechercher une mise à jour", "ui_partager", QI.papier, Modifier,
                "Version de test 1.8.1-debug (1353)",
                surClic = { portee.launch { verifierMiseAJour(ctx, messages) } },
            )
        }
        item {
            LigneReglage(
                "Signaler une erreur", "ui_signaler", QI.papier, Modifier,
                "palmares.example/signaler", "↗",
                surClic = { ui.actions.lien("https://palmares.example/signaler/") },
            )
        }
        item {
            val e = ui.etat
            // The when is exhaustive over Provenance with no else branch, so adding a new source
            // value stops compilation until it gets a wording here.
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

/**
 * Every change to ReglagesAlertes, whether from the top switch or the size chips, reaches the
 * store through this one function.
 */
private fun majAlertes(
    portee: CoroutineScope,
    magasin: MagasinReglages,
    r: Reglages,
    ctx: Context,
    f: (ReglagesAlertes) -> ReglagesAlertes,
) {
    // The store applies f to its current value; scheduling follows f applied to the snapshot r.
    portee.launch { appliquerAlertes(magasin, f, r, ctx) }
}

/**
 * Only switching on needs the notification permission. Switching off writes at once, even if the
 * permission was never granted.
 */
private fun basculerAlertes(
    avecPermission: (() -> Unit) -> Unit,
    alertes: ((ReglagesAlertes) -> ReglagesAlertes) -> Unit,
    v: Boolean,
) {
    if (v) {
        avecPermission {
            alertes { it.copy(top = true) }
        }
    } else {
        alertes { it.copy(top = false) }
    }
}

private fun choisirNombreAlertes(
    alertes: ((ReglagesAlertes) -> ReglagesAlertes) -> Unit,
    n: Int,
) {
    alertes { it.copy(topN = n) }
}

/**
 * On enabling, the store write is launched and Planification.active is then called in the same
 * step, without waiting for the write to finish. Disabling does the same with
 * desactiverNotifications and Planification.desactive, and asks for no permission.
 */
private fun basculerPlanification(
    avecPermission: (() -> Unit) -> Unit,
    portee: CoroutineScope,
    ctx: Context,
    magasin: MagasinReglages,
    v: Boolean,
) {
    if (v) {
        avecPermission {
            portee.launch { activerNotification(magasin) }
            Planification.active(ctx)
        }
    } else {
        portee.launch { desactiverNotifications(magasin) }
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
    // Each item's click lambda is remembered per task. It launches the store write and closes the
    // menu right away, so the menu does not wait for the write.
    taches.forEach { tache ->
        val choisir =
            remember(portee, magasin, tache) {
                {
                    portee.launch { ouvrirTache(magasin, tache) }
                    choixTache.value = false
                }
            }
        // The check mark stays in the layout with alpha 0 on tasks that are not chosen, so every
        // item reserves the same trailing width.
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
            leadingIcon = { PastilleTache(QI.tache(tache.id), taille = 12.dp) },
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

/** Menu de densité « Aéré / Serré ». */
@Composable
private fun ColumnScope.menuDensite(
    portee: CoroutineScope,
    magasin: MagasinReglages,
    r: Reglages,
    choixDensite: MutableState<Boolean>,
) {
    // Two fixed entries map the serre flag to a label: false is Aéré and true is Serré. The entry
    // equal to r.serre is bold and checked.
    listOf(false to "Aéré", true to "Serré").forEach { (v, libelle) ->
        val choisir =
            remember(portee, magasin, v) {
                {
                    portee.launch { definirSerre(magasin, v) }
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

/**
 * explication is local state shared by the switch handler, which can open the dialog, and the
 * dialog buttons, which close it.
 */
@Composable
private fun ligneWidget(portee: CoroutineScope, ctx: Context, widgetPose: Boolean) {
    val messages = LocalMessages.current
    val explication = remember { mutableStateOf(false) }

    // Switching off removes nothing here. It only launches montrerRetraitWidget with the snackbar
    // host.
    LigneReglage(
        "Widget",
        "ui_widget",
        QI.tache("francais"),
        sousTitre = "Les trois premiers du classement, sur l'écran d'accueil du téléphone",
        interrupteur = widgetPose,
        surBascule = { v -> if (!v) portee.launch { montrerRetraitWidget(messages) }
            else {
                // If there is no AppWidgetManager or the launcher lacks pin support, accepte stays
                // null. AjoutWidget.suite therefore receives null apart from false, a refused or
                // failed request, and true.
                val awm = ctx.getSystemService(AppWidgetManager::class.java)
                val supporte = awm != null && awm.isRequestPinAppWidgetSupported
                // Un échec de la demande d'épinglage compte comme un refus
                val accepte = if (supporte) runCatching {
                    // The !! is only reached when supporte is true, which already required awm to
                    // be non-null.
                    awm!!.requestPinAppWidget(ComponentName(ctx, RecepteurWidgetTrio::class.java), null, null)
                }.getOrDefault(false) else null
                // The outcome either opens the dialog now or launches montrerAideAjout, which is
                // handed the same explication state.
                when (AjoutWidget.suite(supporte, accepte)) {
                    AjoutWidget.Suite.EXPLIQUER -> explication.value = true
                    AjoutWidget.Suite.CONFIRMER -> portee.launch { montrerAideAjout(messages, explication) }
                }
            } },
    )

    if (explication.value) {
        // The settings shortcut button is only built when AjoutWidget's manufacturer check on
        // Build.MANUFACTURER returns true. Otherwise the dialog has just the confirm button.
        val constructeur = AjoutWidget.estXiaomi(Build.MANUFACTURER)
        AlertDialog(
            onDismissRequest = { explication.value = false },
            confirmButton = { TextButton(onClick = { explication.value = false }) { Text("J'ai compris") } },
            dismissButton = if (constructeur) {
                {
                    TextButton(onClick = {
                        explication.value = false
                        try {
                            // Opens this app's details page in system settings through a package:
                            // URI built from ctx.packageName.
                            ctx.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:${ctx.packageName}")))
                        } catch (e: Throwable) {
                            // Écran de réglages introuvable : rien à faire
                        }
                    }) { Text("Réglages de Dortatec") }
                }
            } else null,
            title = { Text("Vous en ferez ?") },
            text = {
                Text(
                    AjoutWidget.explication(Build.MANUFACTURER),
                    style = Texte.corps.copy(fontSize = 15.sp, lineHeight = 21.sp),
                )
            },
            containerColor = QI.papier,
        )
    }
}

private fun montrerMessage(portee: CoroutineScope, ctx: Context, messages: SnackbarHostState) {
    portee.launch {
        messages.showSnackbar(
            if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) "Les notifications sont déjà autorisées."
            else "Autorisez les notifications Dortatec dans les réglages du téléphone.",
        )
    }
}

/**
 * Enregistre l'icône choisie et allume son alias dans le lanceur.
 */
private fun choisirIcone(portee: CoroutineScope, ctx: android.content.Context, id: String) {
    // The store write runs asynchronously while the alias switch happens at once, so the launcher
    // can change before ui.reglages.icone does.
    portee.launch { appliquerIcone(id) }
    changeIcone(ctx, id)
}

/**
 * Lists ICONES as a radio group. Tapping a tile calls choisirIcone, and the selected ring follows
 * ui.reglages.icone.
 */
@Composable
fun EcranIcones(volet: Boolean) {
    val ui = LocalUi.current
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    val state = ui.defil.liste("icones")
    EcranGrandeBarre(titre = "Icône de l'application", etat = state, volet = volet) {
        item {
            Paragraphe(
                "Choisissez l'icône du lanceur.",
                Modifier.padding(horizontal = 16.dp), QI.encre2,
            )
        }
        // 3 vignettes par rangée
        ICONES.chunked(3).forEach { rangee ->
            item {
                // Six entries give two rows of three, each column taking an equal share of the row.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top
                ) {
                    rangee.forEach { (id, nom, resume) ->
                        val actif = ui.reglages.icone == id
                        // selectable with the RadioButton role and merged semantics makes each
                        // tile one choice of the group, read out with its name and description.
                        Column(
                            modifier = Modifier.weight(1f)
                                .selectable(selected = actif, role = Role.RadioButton, onClick = { choisirIcone(portee, ctx, id) })
                                .semantics(mergeDescendants = true) { contentDescription = "Icône $nom. $resume" }            .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // L'anneau de sélection fait le tour du cadre
                            Box(
                                modifier = Modifier.border(3.dp, if (actif) QI.papier else Color.Transparent, RoundedCornerShape(22.dp)).padding(3.dp)
                                    .border(2.dp, if (actif) QI.encre else Color.Transparent, RoundedCornerShape(20.dp)).padding(3.dp)
                            ) {
                                // Both borders are drawn on every tile, transparent when it is not
                                // selected, so tiles keep the same size and the previews do not
                                // shift when the choice changes.
                                ApercuIcone(id, taille = 76.dp)
                                // The check badge sits on the top-end corner over the preview, and
                                // only on the active tile.
                                if (actif) Box(
                                    modifier = Modifier.align(Alignment.TopEnd).size(22.dp)
                                        .background(QI.encre, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) { Picto("ui_coche", taille = 14.dp, couleur = QI.papier, trait = 3f) }
                            }
                            Text(
                                nom,
                                modifier = Modifier.padding(top = 6.dp),
                                style = Texte.petit.copy(fontWeight = FontWeight.ExtraBold)
                            )
                        }
                    }
                }
            }
        }
        item {
            Paragraphe(
                "Le changement peut prendre quelques secondes ; si l'icône change d'apparence sans redémarrer, l'autre est simplement masquée du lanceur.",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp), QI.encre2, 12,
            )
        }
    }
}

/**
 * Shows one checkbox row per task in ordreTaches order. Each tap goes to basculerAlerteTache for
 * that task id, and the checked state comes back from r.alertes.taches.
 */
@Composable
fun EcranAlertesTaches() {
    val ui = LocalUi.current
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    val r = ui.reglages
    // Tâche à activer une fois la permission de notifier accordée
    var enAttente by remember { mutableStateOf<String?>(null) }
    val bascule: (String) -> Unit = { id ->
        portee.launch { basculerAlerteTache(ctx, id) }
    }
    // On a grant the parked id is passed to bascule. On a refusal nothing is written. In both
    // cases the id is cleared.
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
        // Item keys are the task ids, so rows keep their identity if ordreTaches changes order.
        for (id in ui.edition.ordreTaches) {
            item(key = id) {
                // A task id missing from the edition still gets a row, labelled with the raw id.
                val t = ui.edition.taches.firstOrNull { it.id == id }
                val coche = id in r.alertes.taches
                // The permission is only requested when checking a box. Unchecking always goes
                // straight to bascule.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .toggleable(value = coche, role = Role.Checkbox, onValueChange = { active ->
                            // Sur Android 13 et plus, il faut la permission de notifier avant d'activer
                            if (active && Build.VERSION.SDK_INT >= 33 &&
                                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                            ) {
                                enAttente = id
                                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                bascule(id)
                            }
                        })
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // onCheckedChange is null, so the Checkbox only displays the state. Clicks and
                    // the checkbox role come from the toggleable row around it.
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
