package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.PaneAdaptedValue
import androidx.compose.material3.adaptive.layout.PaneExpansionAnchor
import androidx.compose.material3.adaptive.layout.PaneScaffoldDirective
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldValue
import androidx.compose.material3.adaptive.layout.rememberPaneExpansionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortatec.app.ui.Pliure
import com.dortatec.app.ui.articlesActu
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.Presentation
import com.dortatec.app.ui.composants.LocalPresentation
import com.dortatec.app.ui.composants.FeuilleEncre
import com.dortatec.app.ui.theme.QI
import kotlin.math.roundToInt

/** Espacement entre les volets. */
private val GOUTTIERE = 24.dp

/**
 * Aiguillage des écrans à partir de leur route en texte.
 */
@Composable
fun EcranRoute(route: String, volet: Boolean = false) {
    val ui = LocalUi.current
    val (nom, arg) = route.split(':', limit = 2).let { it[0] to it.getOrNull(1) }
    when (nom) {
        "accueil" -> EcranAccueil(arg?.toIntOrNull())
        "medias" -> EcranMedias(arg, volet)
        "fiche" -> {
            val id = arg?.substringBefore('!') ?: ""
            val transparence = arg != null && arg.endsWith("!")
            EcranFiche(id, volet, transparence)
        }
        "comparer" -> EcranComparateur(arg?.split(',')?.filter { it.isNotBlank() } ?: emptyList(), volet)
        "guides" -> EcranGuides(arg, volet)
        "icones" -> EcranIcones(volet)
        "reglages" -> EcranReglages(selection = null)
        "demarche" -> EcranDemarche(volet)
        "alertes" -> EcranAlertesTaches()
        "machine" -> EcranMachine(volet)
        "voix" -> EcranVoix(arg, volet)
        "actu" -> EcranActu(if (ui.deuxVolets) detailCourant().takeIf { it.startsWith("article:") }?.removePrefix("article:") else null)
        "suivis" -> EcranSuivis(volet)
        "trouver" -> EcranTrouver(volet)
        "recherche" -> EcranRecherche(selection = selectionCourante() ?: "")
        "classement" -> EcranClassement(selection = selectionCourante())
        "cequichange" -> EcranCeQuiChange(volet)
        "modeles" -> EcranModeles(selection = selectionCourante() ?: "")
        "nouveaux" -> EcranNouveaux(volet)
        "glossaire" -> EcranGlossaire(volet)
        "article" -> EcranArticle(arg ?: "")
        else -> EcranAccueil(null)
    }
}

/** Contenu d'une feuille : les feuilles dédiées, sinon l'écran de la route en présentation feuille. */
@Composable
fun Feuille(route: String) {
    val nav = LocalUi.current.nav
    val (nom, arg) = route.split(':', limit = 2).let { it[0] to it.getOrNull(1) }
    when (nom) {
        "pourquoi" -> FeuillePourquoi(arg ?: "")
        "tache" -> FeuilleTache(arg ?: "")
        else -> FeuilleEncre(surFermeture = { nav.ferme() }) {
            CompositionLocalProvider(LocalPresentation provides Presentation.Feuille) { EcranRoute(route) }
        }
    }
}

/** Détail affiché par défaut en deux volets selon la racine : second accueil, premier article filtré, ou fiche de tête du trio (à défaut le modèle classé premier). */
@Composable
private fun detailParDefaut(racine: String): String {
    val ui = LocalUi.current
    val tete = (ui.edition.accueil.trio.firstOrNull()?.url?.trimEnd('/')?.substringAfterLast('/')) ?: ui.edition.modeles.firstOrNull { it.general?.rang == 1 }?.id ?: ""
    return when (racine) {
        "accueil" -> "accueil:2"
        "actu" -> articlesActu().firstOrNull { ui.nav.filtreActu == null || it.media == ui.nav.filtreActu }?.let { "article:${it.cle}" } ?: "accueil:2"
        else -> "fiche:$tete"
    }
}

/** Le dernier écran de la pile hors racine et hors recherche, sinon le détail par défaut de la racine. */
@Composable
fun detailCourant(): String {
    val nav = LocalUi.current.nav
    return nav.pile.drop(1).lastOrNull { it != "recherche" } ?: detailParDefaut(nav.pile.first())
}

/** Identifiant de la fiche affichée en détail en deux volets, sinon null. */
@Composable
fun selectionCourante(): String? {
    val ui = LocalUi.current
    if (!ui.deuxVolets) return null
    val detail = detailCourant()
    return if (detail.startsWith("fiche:")) detail.removePrefix("fiche:") else null
}

/** Écrans de la pile en pleine page, ou liste et détail en deux volets, avec l'éventuelle vue modale en détail. */
@Composable
fun Ecrans(pliure: Pliure?) {
    val ui = LocalUi.current
    val nav = ui.nav
    if (!ui.deuxVolets) {
        if (pliure != null && pliure.table) VoletsEmpiles(pliure, { EcranRoute(nav.sommet) }, null)
        else EcranRoute(nav.sommet)
        return
    }
    val racine = nav.pile.first()
    val recherche = nav.modal?.startsWith("recherche") == true
    val liste = when {
        recherche -> "recherche"
        racine == "accueil" -> "accueil:1"
        else -> racine
    }
    val vueModale = nav.modal?.takeIf { !recherche }
    val detail = vueModale ?: detailCourant()
    val volet: @Composable () -> Unit = {
        if (vueModale != null) CompositionLocalProvider(LocalPresentation provides Presentation.Modal) { EcranRoute(detail, volet = true) }
        else EcranRoute(detail, volet = true)
    }
    val gauche: @Composable () -> Unit = {
        if (recherche) CompositionLocalProvider(LocalPresentation provides Presentation.Modal) { EcranRoute(liste) }
        else EcranRoute(liste)
    }
    when {
        // En posture table, les volets s'empilent de part et d'autre de la charnière.
        pliure != null && pliure.table -> VoletsEmpiles(pliure, volet, gauche)
        else -> ListeEtDetail(pliure, gauche, volet)
    }
}

/** Liste à gauche, détail à droite, séparés par un trait en pointillé. */
@Composable
private fun ListeEtDetail(pliure: Pliure?, liste: @Composable () -> Unit, detail: @Composable () -> Unit) {
    val densite = LocalDensity.current
    var gauche by remember { mutableFloatStateOf(0f) }
    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { gauche = it.positionInWindow().x }) {
        val largeur = with(densite) { maxWidth.toPx() }
        val gouttierePx = with(densite) { GOUTTIERE.toPx() }
        // Largeur de la liste : jusqu'à la charnière verticale, sinon mi-largeur, bornée entre 30 et 70 %.
        val bordure = if (pliure != null && pliure.verticale) pliure.bornes.center.x else (gauche + largeur) / 2f
        val premier = (bordure - gauche - gouttierePx / 2f).coerceIn(0.3f * largeur, 0.7f * largeur)
        val ancre = PaneExpansionAnchor.Offset.fromStart(with(densite) { premier.toDp() })
        val expansion = rememberPaneExpansionState(anchors = listOf(ancre))
        LaunchedEffect(premier) { expansion.setFirstPaneWidth(premier.roundToInt()) }
        // Largeur préférée des volets alignée sur celle de la liste.
        val directive = PaneScaffoldDirective(
            maxHorizontalPartitions = 2,
            horizontalPartitionSpacerSize = GOUTTIERE,
            maxVerticalPartitions = 1,
            verticalPartitionSpacerSize = 0.dp,
            defaultPanePreferredWidth = with(densite) { premier.toDp() },
            excludedBounds = emptyList(),
        )
        ListDetailPaneScaffold(
            directive,
            ThreePaneScaffoldValue(PaneAdaptedValue.Expanded, PaneAdaptedValue.Expanded, PaneAdaptedValue.Hidden),
            listPane = { AnimatedPane { Box(Modifier.fillMaxSize()) { liste() } } },
            detailPane = { AnimatedPane { Box(Modifier.fillMaxSize()) { detail() } } },
            paneExpansionState = expansion,
        )
        // Trait en pointillé entre la liste et le détail, au milieu de la gouttière.
        val milieu = with(densite) { (premier + gouttierePx / 2f).toDp() }
        Box(Modifier.fillMaxHeight().width(1.dp).offsetX(milieu).drawBehind {
            val trait = QI.encre.copy(alpha = 0.25f)
            drawLine(trait, Offset(0f, 0f), Offset(0f, size.height), 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())))
        })
    }
}

private fun Modifier.offsetX(x: Dp): Modifier = offset(x = x)

/** Les deux volets empilés de part et d'autre de la charnière en posture table ; sans volet du bas, un espace vide le remplace. */
@Composable
private fun VoletsEmpiles(pliure: Pliure, haut: @Composable () -> Unit, bas: (@Composable () -> Unit)?) {
    val densite = LocalDensity.current
    var top by remember { mutableFloatStateOf(0f) }
    Box(Modifier.fillMaxSize().onGloballyPositioned { top = it.positionInWindow().y }) {
        // Bornes de la charnière, ramenées aux coordonnées de la boîte.
        val coupure = (pliure.bornes.top - top).coerceAtLeast(0f)
        val fin = (pliure.bornes.bottom - top).coerceAtLeast(coupure)
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().height(with(densite) { coupure.toDp() })) { haut() }
            // Bande sur la charnière, élargie d'une demi-gouttière.
            Spacer(Modifier.fillMaxWidth().height(with(densite) { (fin - coupure).toDp() } + GOUTTIERE / 2).background(QI.chrome))
            Box(Modifier.fillMaxWidth().weight(1f)) { bas?.invoke() ?: Spacer(Modifier) }
        }
    }
}
