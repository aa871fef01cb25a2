/*
 * Builds the app's root Compose tree. It waits for the settings, schedules alerts, and shows
 * onboarding until it is done. After that it lays out a navigation bar or rail around the current
 * tab's screens, with full-screen modal details, a global sheet and a snackbar host on top.
 * AppRacine collects the repository state and settings into a Ui object, which it provides through
 * LocalUi alongside the snackbar host through LocalMessages. Requests published by MainActivity
 * (route, article, alert, forced update) reach the navigator through effects keyed on their
 * values. BoutonTrouver is the shared "find my model" button, and articlesActu merges the news
 * lists held by the repository.
 */
package com.dortatec.app.ui

import android.app.Activity
import android.util.Log
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.ShortNavigationBarItemDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteItem
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortatec.app.App
import com.dortatec.app.BuildConfig
import com.dortatec.app.MainActivity
import com.dortatec.app.donnees.Article
import com.dortatec.app.donnees.ReglesActu
import com.dortatec.app.fond.PlanificationAlertes
import com.dortatec.app.fond.SuiviFond
import com.dortatec.app.ui.composants.Presentation
import com.dortatec.app.ui.composants.LocalPresentation
import com.dortatec.app.ui.composants.LocalMessages
import com.dortatec.app.ui.composants.trameKraft
import com.dortatec.app.ui.composants.ombreDure
import com.dortatec.app.ui.ecrans.Ecrans
import com.dortatec.app.ui.ecrans.EcranRoute
import com.dortatec.app.ui.ecrans.Feuille
import com.dortatec.app.ui.ecrans.Onboarding
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.DortaTecTheme
import com.dortatec.app.ui.theme.Texte

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// CompositionLocal exposé à tout l'arbre (évite le « prop drilling »).
val LocalUi = staticCompositionLocalOf<Ui> { error("Ui absent") }

/** Racine : bootstrap et orchestration des différents aspects de fond de l'application. */
@Composable
fun AppRacine(activite: Activity) {
    // Every repository and settings value below comes from this application singleton, so the
    // whole tree shares one source of state.
    val app = App.instance
    val etat by app.depot.etat.collectAsState()
    // The flow is collected with a null initial value, so the very first frame returns here and
    // renders nothing; the function recomposes once settings arrive, and everything below can then
    // treat r as non-null.
    val r = app.reglages.flux.collectAsState(initial = null).value ?: return   // 1er rendu
    val scope = rememberCoroutineScope()
    // Planification des alertes si elles sont actives ou si le suivi en fond l'est.
    LaunchedEffect(Unit) {
        // Reads the settings once through first() instead of r, because this Unit-keyed effect
        // runs a single time when the composition first gets past the early return above.
        val actuel = app.reglages.flux.first()
        // Alerts are scheduled when either alerts are enabled or background tracking is on;
        // otherwise neither call is made.
        if (actuel.alertes.actives || SuiviFond.actif(actuel)) {
            PlanificationAlertes.active(activite)
            PlanificationAlertes.litMaintenant(activite)
        }
    }
    // Mémorise la dernière édition vue.
    LaunchedEffect(etat.edition.edition) {
        // Compares before writing, so a settings write only happens when the edition actually
        // differs; the effect re-runs each time the edition number changes.
        if (r.derniereEditionVue != etat.edition.edition) app.reglages.derniereEditionVue(etat.edition.edition)
    }
    // Thème piloté par les réglages.
    DortaTecTheme(r.animations, r.serre) {
        // Until onboarding is marked done, only the onboarding screen is shown, and the return
        // skips the navigator, effects and scaffold; the callback runs marquerOnboarding in the
        // remembered scope, and the resulting settings change recomposes into the main UI.
        if (!r.onboardingFait) {
            Onboarding(etat.edition, r) { scope.launch { marquerOnboarding(app) } }
            return@DortaTecTheme
        }

        // The navigator receives the opening task from settings, and the same value is later
        // reused when switching into the Classement tab.
        val nav = rememberNavigateur(r.tacheOuverture)

        // Route demandée par l'activité.
        val routeDemandee = (activite as? MainActivity)?.routeDemandee
        // Keyed on the requested value, so the effect runs again each time the activity publishes
        // a new route; when the activity is not a MainActivity, the state is null and the effect
        // runs once with null.
        LaunchedEffect(routeDemandee?.value) { traiterDemande(routeDemandee, nav) }

        // Article demandé par l'activité.
        val articleDemande = (activite as? MainActivity)?.articleDemande
        // The screen width is read during composition and passed in, since the effect's coroutine
        // body cannot read composition locals.
        val largeurConfig = LocalConfiguration.current.screenWidthDp
        LaunchedEffect(articleDemande?.value) { traiterArticle(articleDemande, nav, largeurConfig, activite) }

        // Alerte demandée par l'activité.
        val alerteDemandee = (activite as? MainActivity)?.alerteDemandee
        LaunchedEffect(alerteDemandee?.value) { traiterAlerte(alerteDemandee, nav) }

        // Mise à jour forcée demandée par l'activité.
        val majForcee = (activite as? MainActivity)?.majForcee
        LaunchedEffect(majForcee?.value) { verifierMaj(app, activite, majForcee) }

        // These scroll states are shared by the Ui object and by the tab re-tap handler that
        // scrolls a screen back to the top.
        val scrollEtats = rememberEtatsDefilement()

        // Posture de pliure ; en debug, elle est tracée à chaque changement.
        val pliure by rememberPliure(activite)
        // BuildConfig.DEBUG is a build-time constant, so release builds never install the
        // posture-logging effect.
        if (BuildConfig.DEBUG) {
            LaunchedEffect(pliure) { Log.d("Pliure", "$pliure") }
        }

        // Deux volets dès qu'il y a assez de place (≈640 dp de contenu à côté du rail) ou qu'un
        // pliable est en posture verticale.
        val largeurDp = LocalConfiguration.current.screenWidthDp
        // Example: at 600 dp the layout is large (rail) but 600 − 80 = 520 is under 640, so it
        // gets two panes only when the fold posture is vertical; at 720 dp, 720 − 80 = 640 gives
        // two panes; at 599 dp it gets a bottom bar and a single pane.
        val large = largeurDp >= 600
        val deuxVolets = large && (largeurDp - 80 >= 640 || pliure?.verticale == true)

        // The Ui object and a new Actions instance are rebuilt only when state, settings, the
        // large flag or the pane mode change; nav and scrollEtats are passed in but are not keys.
        val ui = remember(etat, r, large, deuxVolets) {
            Ui(etat, r, nav, scrollEtats, large, deuxVolets, Actions(activite))
        }
        // Acts as the nested-scroll connection on the content below, and its visible flag decides
        // whether the floating button shows.
        val scrollFab = remember { DefilementFab() }

        val etatActu by app.depot.actu.collectAsState()
        val articlesActu = etatActu.actu.articles
        // The badge text is derived from the articles not yet in actuVues; a null result means the
        // Actu tab shows no badge.
        val pastilleActu = ReglesActu.pastille(ReglesActu.nouveaux(articlesActu, r.actuVues))
        // Relancé quand l'onglet, la mise à jour de l'actu ou l'état « jamais vue » changent.
        LaunchedEffect(nav.onglet, etatActu.actu.maj, r.actuVues == null) {
            enregistrerActuVues(r, nav, app, articlesActu)
        }

        val haptique = LocalHapticFeedback.current

        // Progress of the predictive back gesture, fed by collecterRetour and read in the
        // graphicsLayer below; the handler is only enabled while the navigator can go back.
        val predictiveProgress = remember { Animatable(0f) }
        PredictiveBackHandler(enabled = nav.peutRevenir) { entree ->
            entree.collecterRetour(nav, predictiveProgress)
        }

        // Hôte des messages courts, partagé via LocalMessages.
        val snackbarHost = remember { SnackbarHostState() }

        // Everything inside, including the modal, the sheet and the snackbar, can read the Ui
        // object and the message host.
        CompositionLocalProvider(LocalUi provides ui, LocalMessages provides snackbarHost) {
            Box(Modifier.fillMaxSize()) {

                NavigationSuiteScaffold(
                    navigationItems = {
                        Onglet.entries.forEach { onglet ->
                            val selected = nav.onglet == onglet
                            // Pastille des nouveautés sur l'onglet Actu.
                            val badge: (@Composable () -> Unit)? =
                                if (onglet != Onglet.Actu) null
                                else pastilleActu
                                    ?.let { texte ->
                                        {
                                            // A badge is built only for the Actu tab and only when
                                            // there is badge text; every other tab passes null.
                                            Badge(
                                                containerColor = QI.rouge,
                                                contentColor = QI.papier,
                                            ) { Text(texte, style = Texte.petit.copy(
                                                color = QI.papier, fontSize = 11.sp,
                                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)) }
                                        }
                                    }
                            // The label size is capped so that its rendered size never exceeds 1.3
                            // × 12 sp. For example, at fontScale 2.0 the value is min(2, 1.3) × 12
                            // / 2 = 7.8 sp, which renders as 15.6 sp; at scale 1 or below it stays
                            // at 12 sp.
                            NavigationSuiteItem(
                                selected = selected,
                                // Onglet courant re-tapé = remonter en haut ; Classement ouvert sur la tâche d'ouverture.
                                onClick = {
                                    haptique.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                    // Onglet courant re-tapé = remonter en haut de l'onglet.
                                    if (nav.onglet == onglet && nav.pile.size == 1 && nav.modal == null) {
                                        // The scroll-to-top only happens on a re-tap of the
                                        // current tab at the root of its stack with no modal open.
                                        // The home tab in two-pane mode scrolls the "accueil1"
                                        // state, and any other tab scrolls the state keyed by its
                                        // route. Navigation still runs afterwards. Switching into
                                        // Classement from another tab goes through nav.classement
                                        // with the opening task, and any other tap goes through
                                        // nav.onglet.
                                        val keyAccueil = if (onglet == Onglet.Accueil && deuxVolets) "accueil1" else onglet.route
                                        scope.launch {
                                            // Scrolling is a suspending animation, so it runs in
                                            // the remembered scope instead of the click handler.
                                            defilerVers(scrollEtats, keyAccueil)
                                        }
                                    }
                                    if (onglet == Onglet.Classement && nav.onglet != onglet) nav.classement(r.tacheOuverture)
                                    else nav.onglet(onglet)
                                },
                                icon = {
                                    Picto(onglet.picto, taille = 22.dp)
                                },
                                label = {
                                    // Taille plafonnée : l'intitulé de l'onglet tient sur une ligne
                                    // même avec une police d'accessibilité très grande (maxLines + fontScale).
                                    val fontScale = LocalDensity.current.fontScale
                                    val taille = (minOf(fontScale, 1.3f) * 12f / fontScale).sp
                                    Text(
                                        onglet.nom,
                                        style = Texte.petit.copy(
                                            fontSize = taille,
                                            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                                        ),
                                        maxLines = 1,
                                    )
                                },
                                navigationSuiteType = if (large) NavigationSuiteType.NavigationRail else NavigationSuiteType.NavigationBar,
                                badge = badge,
                                colors = ShortNavigationBarItemDefaults.colors(
                                    selectedIconColor = QI.encre, selectedTextColor = QI.encre, selectedIndicatorColor = QI.jaune,
                                    unselectedIconColor = QI.encre, unselectedTextColor = QI.encre,
                                ),
                            )
                        }
                    },
                    navigationSuiteType = if (large) NavigationSuiteType.NavigationRail else NavigationSuiteType.NavigationBar,
                    // Navigation sur fond « chrome » ; en rail, le bouton « Trouver mon modèle » en action principale.
                    navigationSuiteColors = NavigationSuiteDefaults.colors(
                        navigationBarContainerColor = QI.chrome,
                        navigationBarContentColor = QI.encre,
                        navigationRailContainerColor = QI.chrome,
                        navigationRailContentColor = QI.encre,
                    ),
                    containerColor = QI.kraft,
                    primaryActionContent = {
                        if (large) BoutonTrouver(compact = true, surClic = { nav.va("trouver") })
                    },
                ) {
                    // The nested-scroll connection sits above every screen, so scrolling in any
                    // tab updates the floating button's visibility; trameKraft draws the textured
                    // background.
                    Box(Modifier.fillMaxSize().trameKraft().nestedScroll(scrollFab)) {

                        // Écran de l'onglet courant, réduit et décalé pendant le retour prédictif.
                        Box(
                            Modifier.fillMaxSize().graphicsLayer {
                                // Example: p = 0 leaves the screen at full size with no shift; p =
                                // 1 scales it to 0.92 and moves it 24 dp to the right; p = 0.5
                                // gives 0.96 and 12 dp.
                                val p = predictiveProgress.value
                                val echelle = 1f - p * 0.08f
                                scaleX = echelle
                                scaleY = echelle
                                translationX = 24.dp.toPx() * p
                            },
                        ) {
                            // L'annonce d'une mise à jour, au-dessus de l'écran courant.
                            Column(Modifier.fillMaxSize()) {
                                // The banner takes its own height first, and the screens get the
                                // remaining height through weight(1f).
                                BandeauMiseAJour()
                                Box(Modifier.weight(1f)) { Ecrans(pliure) }
                            }
                        }

                        // The floating button is only possible at the root of a tab's stack and
                        // never on the Actu tab.
                        val fabPossible = nav.pile.size == 1 && nav.onglet != Onglet.Actu
                        // Bouton flottant « Trouver mon modèle » hors rail, masqué au défilement.
                        if (!large) {
                            // Shown only with the bottom bar, because in rail mode the compact
                            // button is already the rail's primary action.
                            AnimatedVisibility(
                                visible = scrollFab.visible && fabPossible,
                                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 20.dp),
                                enter = scaleIn(tween(240)) + fadeIn(),
                                exit = scaleOut(tween(240)) + fadeOut(),
                            ) {
                                // Both this button and the rail's compact button navigate to the
                                // "trouver" route.
                                BoutonTrouver(compact = false, surClic = { nav.va("trouver") })
                            }
                        }
                    }
                }

                // Détails modaux en plein écran, hors disposition à deux volets.
                val showModal = !deuxVolets && nav.modal != null
                // Modals cover the screen only in single-pane layouts; they slide in and out by a
                // third of their height while fading.
                AnimatedVisibility(
                    visible = showModal,
                    enter = slideInVertically(tween(240), initialOffsetY = { it / 3 }) + fadeIn(),
                    exit = slideOutVertically(tween(240), targetOffsetY = { it / 3 }) + fadeOut(),
                ) {
                    // Mémorise le dernier détail ouvert pour que l'animation de fermeture
                    // conserve le bon contenu pendant que la modal glisse vers le bas.
                    val modalActuelle = remember { mutableStateOf("trouver") }
                    // Copying the route during composition keeps the last non-null value after
                    // nav.modal becomes null, so the exit animation still shows that content;
                    // "trouver" is only the initial value before any modal opens.
                    nav.modal?.let { modalActuelle.value = it }
                    // The opaque kraft background hides the screens underneath while the modal is
                    // visible.
                    Box(Modifier.fillMaxSize().background(QI.kraft)) {
                        // Presentation.Modal tells the route's screen that it is drawn as a
                        // full-screen modal.
                        CompositionLocalProvider(LocalPresentation provides Presentation.Modal) {
                            EcranRoute(modalActuelle.value)
                        }
                    }
                }

                // Feuille globale, si demandée.
                nav.feuille?.let { Feuille(it) }

                // Messages en bas de l'écran, relevés au-dessus de la barre d'onglets hors rail.
                SnackbarHost(
                    hostState = snackbarHost,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = if (large) 24.dp else 168.dp),
                    snackbar = { donnees -> Snackbar(donnees) },
                )
            }
        }
    }
}

/**
 * CTA « Trouver mon modèle » — se réduit au seul picto en mode compact.
 */
@Composable
fun BoutonTrouver(compact: Boolean, surClic: () -> Unit) {
    // The same shape is shared by the shadow, the fill and the border, so all three line up.
    val forme = RoundedCornerShape(16.dp)
    val haptique = LocalHapticFeedback.current
    // In compact mode the button is a 56 × 56 dp square with no horizontal padding; otherwise it
    // is 56 dp tall, its width follows the content, and it has 16/20 dp padding.
    Row(
        modifier = Modifier
            .then(if (compact) Modifier.size(56.dp) else Modifier.height(56.dp))
            .ombreDure(if (compact) 3.dp else 4.dp, forme = forme)
            .background(QI.jaune, forme)
            .border(2.dp, QI.encre, forme)
            .clickable(role = Role.Button, onClickLabel = "Trouver mon modèle") {
                // The haptic confirmation fires before the callback, so it is felt even if the
                // callback navigates away.
                haptique.performHapticFeedback(HapticFeedbackType.Confirm); surClic()
            }
            .semantics { if (compact) contentDescription = "Trouver mon modèle" }
            .padding(start = if (compact) 0.dp else 16.dp, end = if (compact) 0.dp else 20.dp),
        horizontalArrangement = if (compact) Arrangement.Center else Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pictogram is slightly larger in compact mode, where it is the only content; there
        // the text label is absent, and the semantics above supply the accessible name.
        Picto("ui_trouver", taille = if (compact) 24.dp else 22.dp, trait = 2.4f)
        if (!compact) Text("Trouver mon modèle", style = Texte.gras.copy(fontSize = 14.sp))
    }
}

/** Articles d'actu : ceux du flux (à défaut, ceux de l'édition), suivis de ceux de la suite. */
@Composable
fun articlesActu(): List<Article> {
    // Both flows are collected, so the list recomposes when either the news feed or the
    // continuation changes.
    val a by App.instance.depot.actu.collectAsState()
    val s by App.instance.depot.suite.collectAsState()
    // The edition's actuIa articles are used only when the feed has no articles; the
    // continuation's articles are always appended, so with both empty the result holds only those.
    return a.actu.articles.ifEmpty { App.instance.depot.edition.actuIa } + s.articles
}
