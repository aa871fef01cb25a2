/*
 * Builds the Compose screens and blocks that show news articles from partner media: a filterable
 * news list, a single-article screen, a home-screen preview and a block of articles about one
 * model. EcranActu collects the repository's news state and reads the article list and the
 * navigator. It hands them, with the article-opening callback, to elementsListe, which fills the
 * LazyColumn with header items, filter chips, a headline card, day-grouped cards and a paging
 * footer. The chosen media filter lives in the navigator's filtreActu: chips write it, and
 * EcranActu reads it back to filter. The list and the home preview open articles through
 * ouvreArticle, which picks between the second pane and the article's link.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.App
import com.dortatec.app.donnees.Article
import com.dortatec.app.donnees.ArticleModele
import com.dortatec.app.donnees.Depot
import com.dortatec.app.donnees.ModeleLie
import com.dortatec.app.donnees.ReglesActu
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.Navigateur
import com.dortatec.app.ui.Onglet
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.articlesActu
import com.dortatec.app.ui.composants.BoutonPilule
import com.dortatec.app.ui.composants.CarteArticle
import com.dortatec.app.ui.composants.EnTeteRetour
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.MARGE_BASSE
import com.dortatec.app.ui.composants.Onglet
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Photo
import com.dortatec.app.ui.composants.Rafraichissable
import com.dortatec.app.ui.composants.Tampon
import com.dortatec.app.ui.composants.Trait
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Card background for a media, built by passing whatever ReglesActu.couleur returns for that name
 * to the Color constructor; texteMedia below does the same for the text drawn on that background.
 */
private fun couleurMedia(media: String) = Color(ReglesActu.couleur(media))
private fun texteMedia(media: String) = Color(ReglesActu.texte(media))

/**
 * Spoken label shared by the cards: the long date loses its last space-separated word through
 * substringBeforeLast, and a date with no space stays whole.
 */
private fun voix(media: String, date: String, titre: String) =
    "$media, ${Format.dateLongue(date).substringBeforeLast(' ')} : $titre"

/** « mis à jour le … à 14 h 32 », ou vide si la date reste illisible. */
private fun majTexte(maj: String): String = runCatching {
    // Converts the offset timestamp to the device zone before formatting, so the shown hour is
    // local; the minute is zero-padded, so hour 9, minute 5 reads "9 h 05". Any parse failure
    // yields an empty string through getOrDefault.
    val l = OffsetDateTime.parse(maj).atZoneSameInstant(ZoneId.systemDefault())
    "mis à jour le ${Format.dateLongue(l.toLocalDate().toString()).substringBeforeLast(' ')} à ${l.hour} h " +
        "%02d".format(l.minute)
}.getOrDefault("")

/** Vrai si la mise à jour date de plus de 24 h ; faux si la date reste illisible. */
private fun majPerimee(maj: String): Boolean = runCatching {
    // toHours truncates, so 24 h 59 min gives 24 and is not stale, while 25 h gives 25 and is; a
    // future timestamp gives a negative count and is never stale.
    Duration.between(OffsetDateTime.parse(maj).toInstant(), Instant.now()).toHours() > 24
}.getOrDefault(false)

/** Ouvre un article : dans l'autre volet en mode deux volets, sinon par son lien. */
@Composable
private fun ouvreArticle(): (Article) -> Unit = with(LocalUi.current) {
    // The lambda is remembered per Ui instance, so callers get the same function object until
    // LocalUi changes, and the two-pane check is read at click time.
    remember(this) { { a -> if (deuxVolets) nav.va("article:${a.cle}") else actions.lien(a.url) } }
}

/** Actualités : la liste des articles, filtrable par média. */
@Composable
fun EcranActu(selection: String?, mediaRoute: String? = null) {
    // Reads the shared Ui once; its nav carries both navigation and the current media filter.
    val ui = LocalUi.current
    // Collecting as State makes this screen and the items that read it recompose when the
    // repository publishes new news data.
    val etat = App.instance.depot.actu.collectAsState()
    val tous = articlesActu()
    val media = ui.nav
    val filtre = media.filtreActu       // média choisi, null pour tous
    // Recomputed only when the full list or the filter changes; a null filter keeps every article,
    // otherwise only those whose media equals it.
    val liste = remember(tous, filtre) { tous.filter { filtre == null || it.media == filtre } }
    val ouvre = ouvreArticle()

    // The list state comes from ui.defil under the key "actu", so the scroll position belongs to
    // that holder rather than to this composable.
    val defil = ui.defil.liste("actu")
    // derivedStateOf turns every scroll change into one boolean, so the veil below recomposes only
    // when the list crosses from its top to scrolled or back.
    val sousLaBarre by remember { derivedStateOf { defil.firstVisibleItemIndex > 0 || defil.firstVisibleItemScrollOffset > 0 } }

    Rafraichissable {
        // The list starts below the status bar plus 28 dp, so the first item is not hidden under
        // the system bar.
        val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 28.dp
        LazyColumn(
            Modifier.fillMaxSize().testTag("liste-actu"), defil,
            contentPadding = PaddingValues(top = top, bottom = MARGE_BASSE),
        ) { elementsListe(liste, etat, tous, media, selection, ouvre, this) }

        // Voile sous la barre d'état dès que la liste a défilé.
        AnimatedVisibility(sousLaBarre, enter = fadeIn(), exit = fadeOut()) {
            // Half-transparent black strip exactly as tall as the status bar, drawn over the list
            // content that scrolls under it.
            Box(
                Modifier.fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(Color.Black.copy(alpha = 0.5f))
            )
        }
    }
}

/**
 * L'actu des médias, à part du classement : ces articles ne comptent pas dans le score.
 * Le corps de la liste de [EcranActu] : [liste] est [tous] filtré par le média choisi.
 */
private fun elementsListe(
    liste: List<Article>,
    etatDelegate: State<Depot.EtatActu>,
    tous: List<Article>,
    mediaDelegate: Navigateur,
    selection: String?,
    ouvre: (Article) -> Unit,
    portee: LazyListScope,
) = with(portee) {
    // Delegated read: each access inside an item lambda reads the State value there, so only the
    // items that use etat recompose on change.
    val etat by etatDelegate
    // Property-reference delegation: reading media reads the navigator's filtreActu, and assigning
    // it writes the filter, which EcranActu then picks up to refilter.
    var media by mediaDelegate::filtreActu

        // Fixed string keys such as "titre" share the key space with article keys, so no article
        // cle may equal one of them; lazy lists require unique keys.
        item(key = "titre") { titreActu() }

        item(key = "sous-titre") {
            Column(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The caption is the fixed source line followed by the update text, which is empty
                // when the timestamp is unreadable.
                Text(
                    "Frandroid, Numerama et Clubic, " + majTexte(etat.actu.maj),
                    style = Texte.legende,
                )
                // The stale stamp shows only for a readable timestamp more than 24 hours old; its
                // date is the first ten characters of the timestamp.
                if (majPerimee(etat.actu.maj)) {
                    Tampon(
                        texte = "Pas mise à jour depuis le ${Format.dateCourte(etat.actu.maj.take(10))}",
                        fond = QI.encre,
                        rotation = -2f,
                        trait = Trait.Pointille,
                        couleurTrait = QI.papier,
                    )
                }
            }
        }

        // The filter chips are one lazy item whose chip count is one "Tout" chip plus one per
        // entry of ReglesActu.MEDIAS.
        item(key = "filtres") {
            // Nombre d'articles par média, pour les pastilles du filtre.
            val comptes = tous.groupingBy { it.media }.eachCount()
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // A font scale of 1.5 or more counts as large text, the same threshold CarteListe
                // and BlocArticlesModele use.
                val grandesPolices = LocalDensity.current.fontScale >= 1.5f

                FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    // Deux filtres par ligne sur écran étroit ou en grandes polices, sinon quatre.
                    maxItemsInEachRow = if (maxWidth < 340.dp || grandesPolices) 2 else 4,
                ) {
                    // null : le filtre « Tout ».
                    for (choix in listOf(null) + ReglesActu.MEDIAS) {
                        // A chip is active when the current filter equals its value, so "Tout" is
                        // active exactly when the filter is null.
                        val actif = media == choix
                        // The same shape is used for both background and border so the fill stays
                        // inside the rounded outline.
                        val forme = RoundedCornerShape(8.dp)

                        // Inactive chips use paper, the active "Tout" uses yellow and an active
                        // media chip uses that media's colour.
                        val fond = when {
                            !actif -> QI.papier
                            choix == null -> QI.jaune
                            else -> couleurMedia(choix)
                        }
                        // Only an active media chip takes the media text colour; every other chip
                        // keeps ink.
                        val couleurTexte = when {
                            actif && choix != null -> texteMedia(choix)
                            else -> QI.encre
                        }

                        // weight(1f) shares each row equally among its chips, so with the limit of
                        // four per row, each chip takes a quarter of the width minus spacing.
                        Column(
                            Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp)
                                .background(fond, forme)
                                .border(1.5.dp, QI.encre, forme)
                                .selectable(
                                    selected = actif,
                                    role = Role.Tab,
                                    onClick = {
                                        media = if (choix == null || actif) null else choix
                                    },
                                )
                                .padding(horizontal = 2.dp, vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // No wrapping and a single line keep the media name on one line inside
                            // a narrow chip.
                            Text(
                                text = choix ?: "Tout",
                                softWrap = false,
                                maxLines = 1,
                                style = Texte.gras.copy(
                                    color = couleurTexte,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp,
                                ),
                            )
                            // Second line of the chip: a colour square and the article count.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The colour square is only for media chips; "Tout" has no media
                                // colour.
                                if (choix != null) {
                                    // A 9 dp square filled with the media colour and outlined in
                                    // the chip's text colour, so it stays visible on its own
                                    // background when active.
                                    Box(
                                        Modifier
                                            .size(9.dp)
                                            .background(couleurMedia(choix))
                                            .border(1.5.dp, couleurTexte),
                                    )
                                }
                                // "Tout" shows the total list size; a media with no article shows
                                // 0 because the map lookup falls back to 0.
                                Text(
                                    text = (if (choix == null) tous.size else comptes[choix] ?: 0).toString(),
                                    maxLines = 1,
                                    style = Texte.legende.copy(
                                        color = if (actif && choix != null) couleurTexte else QI.encre2,
                                        fontSize = 12.sp,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }

        // The first filtered article becomes the headline and the rest are grouped by day below
        // it.
        val une = liste.firstOrNull()
        // An empty filtered list still ends with the paging footer, so older pages can be
        // requested.
        if (une == null) {
            // Empty-state caption for a filter that matches no loaded article.
            item(key = "vide") { Text("Aucun article", style = Texte.legende) }
            // Same key "suite" as the normal path, so the footer keeps its identity when the list
            // switches between empty and filled.
            item("suite") { PiedSuiteActu(media) }
            // Leaves the with block early so the headline, day groups and note are not added.
            return@with
        }

        // Headline stamp, rotated by -2 degrees like the stale-date stamp.
        item(key = "une-titre") {
            // Horizontal inset matching the other list items.
            val modifier = Modifier.padding(horizontal = 16.dp)
            // The headline stamp sits above the card, whose 30 dp top padding leaves room for it
            // and for the card's tab.
            Tampon("À LA UNE", modifier = modifier, rotation = -2f)
        }
        // Keyed "une" rather than by article key, so when the filter changes the headline slot
        // keeps its identity while its article changes.
        item(key = "une") {
            // The headline is highlighted when its key equals the selection passed to EcranActu.
            CarteUne(
                a = une,
                modifier = Modifier.padding(start = 16.dp, top = 30.dp, end = 16.dp),
                selectionnee = selection == une.cle,
                surClic = { ouvre(une) },
            )
        }

        // Les autres articles, groupés par jour.
        val reste = ReglesActu.parJour(liste.drop(1))
        // Each pair becomes one heading item followed by one item per article.
        for ((jour, articles) in reste) {
            // Day headings are keyed "j-" plus the label, which keeps them apart from article keys
            // as long as no key starts that way.
            item(key = "j-$jour") {
                // The day label is uppercased and marked as a heading so screen readers can jump
                // between days.
                Text(
                    text = jour.uppercase(),
                    modifier = Modifier
                        .padding(start = 16.dp, top = 24.dp, bottom = 4.dp)
                        .semantics { heading() },
                    style = Texte.titre(15),
                )
            }
            // Cards within a day keep the order given by parJour.
            for (a in articles) {
                // Articles are keyed by cle, so one cle may appear only once in the list.
                item(key = a.cle) {
                    // animateItem lets cards slide or fade when filtering or paging changes their
                    // position.
                    val modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 5.dp)
                        .animateItem()
                    // A list card is highlighted when its key equals the selection, which matters
                    // in two-pane mode where the other pane shows that article.
                    CarteListe(
                        a = a,
                        modifier = modifier,
                        selectionnee = selection == a.cle,
                        surClic = { ouvre(a) },
                    )
                }
            }
        }

        // Footer that asks for older pages; it comes after all cards so it is composed only when
        // the user reaches the end.
        item(key = "suite") { PiedSuiteActu(media) }

        // Closing note: the repository's text when it is not blank, otherwise the built-in
        // wording.
        item(key = "note") {
            // ifBlank also covers a note made only of spaces.
            val texte = etat.actu.note.ifBlank {
                "Ces articles viennent des médias du groupe Valmerin, qui édite aussi QUELLE IA. " +
                    "Ils ne comptent pas dans le score."
            }
            // Muted colour and 13 size set the note apart from the cards.
            Paragraphe(texte, modifier = Modifier.padding(16.dp), couleur = QI.encre2, taille = 13)
        }
}

/**
 * Tagline shown as the first list item, above the source line.
 */
@Composable
private fun titreActu() {
    // Padding is applied to the paragraph only, so it lines up with the 16 dp gutter of the other
    // items.
    val modifier = Modifier.padding(top = 12.dp, start = 16.dp, end = 16.dp)
    // A paragraph rather than a heading, so it is not announced as a section title.
    Paragraphe(
        texte = "Un œil sur l'info, pas dans le classement.",
        modifier = modifier,
        couleur = QI.encre2,
        taille = 15,
    )
}

// Pied de la liste d'actu : charge la page suivante d'articles plus anciens et
// affiche l'état correspondant (chargement, erreur ou fin de l'archive).
@Composable
private fun PiedSuiteActu(media: String?) {
    // Reads the repository's paging state, which is separate from the news state used by the rest
    // of the list.
    val depot = App.instance.depot
    // Collected here, so only the footer recomposes while pages load.
    val etat by depot.suite.collectAsState()

    // Demande automatique de la page suivante à chaque fois que la liste s'agrandit,
    // jusqu'à épuiser l'archive.
    LaunchedEffect(etat.articles.size, media, etat.pageSuivante, etat.enCours) {
        // Requests the next page only when no error is shown, nothing is loading and a next page
        // exists. After an error the effect does not retry; only the button below requests again.
        if (!etat.erreur && !etat.enCours && etat.pageSuivante != null) {
            // The effect restarts whenever any of its keys changes, so a page that grows the list
            // or changes the next-page marker leads to another request, until the marker is null.
            depot.demandeSuiteActu(media)
        }
    }
    // A minimum height of 56 dp keeps the footer area stable as it switches between spinner,
    // error, end text and blank.
    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 8.dp)
        .testTag("suite-actu"), contentAlignment = Alignment.CenterStart) {
        // Loading is checked first, so the spinner wins even if the error flag is also set.
        if (etat.enCours) {
            // Small spinner beside a caption, vertically centred.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The 18 dp spinner with a 2 dp stroke matches the caption's scale.
                CircularProgressIndicator(Modifier.size(18.dp), color = QI.encre, strokeWidth = 2.dp)
                // Caption shown while older articles load.
                Text("Articles plus anciens…", style = Texte.legende.copy(color = QI.encre2))
            }
        } else if (etat.erreur) {
            // Échec de la page suivante (ex. hors ligne) : message et bouton Réessayer.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // Message about the failed load; the narrow no-break space keeps the question mark
                // on the same line as the last word.
                Text("La suite de l'actu n'a pas pu être chargée. Êtes-vous hors ligne\u202f?",
                    style = Texte.legende.copy(color = QI.encre2))
                // Manual retry with the current filter, the only path that requests again after an
                // error.
                BoutonPilule("Réessayer") { depot.demandeSuiteActu(media) }
            }
        } else if (etat.pageSuivante == null) {
            // A null next-page marker with no error and no load means the archive is fully loaded.
            Text("Vous êtes au début de l'archive de l'actu.",
                style = Texte.legende.copy(color = QI.encre2))
        } else {
            // Entre deux pages : prochaine demandée automatiquement par l'effet ci-dessus.
            Spacer(Modifier.height(1.dp))
        }
    }
}

/**
 * Chips linking to model sheets, shown on the headline card.
 */
@Composable
private fun PastillesModeles(modeles: List<ModeleLie>) {
    // Needs ui.modeles to know which model ids have a sheet and ui.nav to open one.
    val ui = LocalUi.current
    // Ne lier que les modèles qu'on connaît : pas de lien mort. Max 3.
    val connus = modeles.filter { it.id in ui.modeles }.take(3)
    // Nothing is drawn when no linked model is known, so the card adds no empty row.
    if (connus.isEmpty()) return
    // Chips wrap to new lines when they do not fit in one row.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each chip is a clickable text with a rounded border and an arrow after the model name.
        connus.forEach { m ->
            Text(
                "${m.nom} →",
                style = Texte.gras.copy(fontSize = 13.sp, lineHeight = 17.sp),
                modifier = Modifier
                    .heightIn(min = 40.dp) // ≥ 40dp : pastille cliquable
                    .background(QI.papier, RoundedCornerShape(20.dp))
                    .border(1.5.dp, QI.encre, RoundedCornerShape(20.dp))
                    .clickable(role = Role.Button, onClickLabel = "ouvrir la fiche") {
                        // Navigates to the model sheet route built from the model id.
                        ui.nav.va("fiche:${m.id}")
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}

// Tampon de date d'une actu : encre noire, inclinaison constante.
@Composable
private fun TamponDate(date: String) {
    // Short date in ink on paper at -3 degrees, used on the headline card.
    Tampon(
        texte = Format.dateCourte(date),
        couleur = QI.encre,
        rotation = -3f,
        fond = QI.papier,
        taille = 11,
    )
}

// --------------------------------------------------------------------------------------------
// Carte UNE : vignette — onglet média + article dans un cadre (relevé encre) + date tamponnée
//   + titre d'article + extrait d'article.
// --------------------------------------------------------------------------------------------
@Composable
fun CarteUne(
    a: Article,
    modifier: Modifier = Modifier,
    selectionnee: Boolean = false,
    surClic: () -> Unit,
) {
    // The media colour is computed once and reused for the tab and the photo placeholder.
    val couleur = couleurMedia(a.media)
    // The whole card, tab included, is tilted by -0.35 degrees.
    Column(modifier.rotate(-0.35f), Arrangement.Top, Alignment.Start) {
        // The tab is offset 2 dp down so it overlaps the card's top border and reads as attached
        // to it.
        Onglet(
            a.media,
            couleur,
            Modifier.padding(start = 14.dp).offset(y = 2.dp),
            26.dp,
            12,
            texteMedia(a.media),
        )
        // Merged semantics make the card one accessible node whose description is the spoken
        // label, while the click carries its own action label.
        Fiche(
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                // Screen readers read media, date and title instead of the separate texts inside.
                contentDescription = voix(a.media, a.date, a.titre)
            },
            5.dp,
            fond = if (selectionnee) QI.survol else QI.papier,
            onClick = surClic,
            descriptionClic = "lire l'article",
        ) {
            // Card body: photo, a rule, then the text block.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The wide 16:9 image, with media colours passed for its fallback.
                Photo(
                    a.grande,
                    a.media,
                    Modifier.fillMaxWidth().aspectRatio(16 / 9f),
                    couleur,
                    texteMedia(a.media),
                )
                // A 2 dp ink rule between the photo and the text.
                Box(Modifier.fillMaxWidth().height(2.dp).background(QI.encre))
                // Text block with 14 dp padding and 8 dp between its rows.
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Date stamp next to the credit line.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Stamped short date of the article.
                        TamponDate(a.date)
                        // The credit line goes through Format.typo before display.
                        Text(Format.typo("Article et photo : ${a.media}"), style = Texte.legende)
                    }
                    // The title is capped at five lines and ends with an ellipsis if longer.
                    Text(
                        a.titre,
                        style = Texte.titre(22).copy(lineHeight = 26.sp),
                        maxLines = 5,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The short lead appears only when it has visible text.
                    if (a.chapoCourt.isNotBlank()) Paragraphe(a.chapoCourt, couleur = QI.encre2, taille = 14)
                    // Linked model chips, or nothing when none are known.
                    PastillesModeles(a.modeles)
                    // Appel à l'action : « Lire sur <média> » suivi d'une icône de lien.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Underlined label naming the media; the whole card, not this row, handles
                        // the click.
                        Text("Lire sur ${a.media}", style = Texte.gras.copy(textDecoration = TextDecoration.Underline))
                        // Link icon after the label.
                        Picto("ui_lien", taille = 16.dp)
                    }
                }
            }
        }
    }
}

/**
 * Carte d'un article dans la liste : fond « survol » quand elle est sélectionnée,
 * description vocale fusionnée (média, date, titre) pour l'accessibilité.
 */
@Composable
fun CarteListe(
    a: Article,
    modifier: Modifier = Modifier,
    selectionnee: Boolean = false,
    surClic: () -> Unit,
) {
    // Grands caractères système : la carte adapte sa mise en page.
    val grand = LocalDensity.current.fontScale >= 1.5f
    // The spoken label keeps the date even when large text hides it visually.
    Fiche(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                contentDescription = voix(a.media, a.date, a.titre)
            },
        decalage = 1.5.dp,
        fond = if (selectionnee) QI.survol else QI.papier,
        onClick = surClic,
        descriptionClic = "lire l'article",
    ) {
        // Media, title and date as plain texts, one per line.
        Column {
            // Media name first.
            Text(text = a.media)
            // Title second.
            Text(text = a.titre)
            // At a font scale of 1.5 or more the date is dropped to save room.
            if (!grand) Text(text = a.date)
        }
    }
}

// ---------- Écran — Actu ----------

@Composable
fun EcranArticle(cle: String) {
    // Ui supplies the link action for the buttons below.
    val ui = LocalUi.current
    // Looks the article up by key in the current news list, so a key that has left the list gives
    // null.
    val article = articlesActu().firstOrNull { it.cle == cle }
    // Article absent de l'actu courante : simple message centré.
    if (article == null) {
        // Centred message with 24 dp padding.
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            // Shown instead of the article when it is no longer in the list.
            Paragraphe("Cet article ne figure plus dans l'actu de l'appli.")
        }
        // Stops here, so nothing below runs without an article.
        return
    }
    // Top padding clears the status bar plus 24 dp; the bottom padding is a fixed 100 dp.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 24.dp,
            bottom = 100.dp,
        ),
    ) {
        // Back header labelled with the news tab name.
        item { EnTeteRetour("Actu") }
        // Full article card; its click calls the link action with the article key.
        item { CarteArticle(article) { ui.actions.lien(article.cle) } }
        // Action area under the card.
        item {
            // Button and explanation, 8 dp apart.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opens the article URL through the app's link action.
                BoutonPilule("Lire sur ${article.media} ↗", modifier = Modifier.fillMaxWidth()) { ui.actions.lien(article.url) }
                // Explains that the article opens in a browser and that back returns here.
                Paragraphe(
                    "L'article s'ouvre dans un navigateur, sans quitter l'appli. Le bouton retour vous ramène ici.",
                    couleur = QI.encre2, taille = 13,
                )
            }
        }
    }
}

// Article shown as a headline card; a click opens its link.
@Composable
private fun LazyItemScope.ArticleItem(a: Article, ui: Ui) {
    // Uses the headline card with the same padding as the list's headline, and opens the URL
    // directly rather than through ouvreArticle.
    CarteUne(a, Modifier.padding(start = 16.dp, top = 30.dp, end = 16.dp)) {
        // Opens the article URL.
        ui.actions.lien(a.url)
    }
}
// --- L'actu de l'IA, prévisualisée sur l'accueil. ---

@Composable
fun BlocActuAccueil() {
    // Ui supplies navigation to the news tab.
    val ui = LocalUi.current
    // Preview of at most the first three articles.
    val apercu = articlesActu().take(3)
    // Only the first ten characters of the newest date are parsed, and a parse failure gives null.
    val premiere = apercu.firstOrNull()?.date?.let { runCatching { LocalDate.parse(it.take(10)) }
        .getOrNull() }
    // Hidden when the newest article is older than seven days or has no readable date.
    val recent = premiere?.isBefore(LocalDate.now().minusDays(7)) == false
    // Returns before ouvreArticle is called, so a hidden block composes nothing.
    if (apercu.isEmpty() || !recent) return

    // Same opening behaviour as the news list.
    val ouvre = ouvreArticle()
    // Block starts 24 dp below the previous home content.
    Column(Modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Section heading, marked for screen readers.
        Text(
            "L'ACTU DE L'IA",
            style = Texte.titre(18),
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .semantics { heading() },
        )
        // Source line under the heading.
        Text(
            "Frandroid, Numerama et Clubic",
            style = Texte.legende,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // Each preview uses the compact list card, never highlighted.
        apercu.forEach { a -> CarteListe(a, Modifier.padding(horizontal = 16.dp)) { ouvre(a) } }
        // Link that switches to the news tab.
        LienFleche(
            "Toute l'actu",
            Modifier.padding(horizontal = 16.dp),
        ) { ui.nav.onglet(Onglet.Actu) }
    }
}

// Lists the articles about a model, each on a card that opens the article's link.
@Composable
fun BlocArticlesModele(articles: List<ArticleModele>) {
    // Ui supplies the link action for each card.
    val ui = LocalUi.current
    // An empty list draws nothing.
    if (articles.isEmpty()) return
    // Distinct media names in order of first appearance.
    val medias = articles.map { it.media }.distinct()
    Column(Modifier.padding(start = 16.dp, top = 28.dp, end = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Known media come first in ReglesActu.MEDIAS order, then unknown ones in first-appearance
        // order, joined by Francais.liste and uppercased.
        Text(
            ("À lire sur " + com.dortatec.app.logique.Francais.liste(
                com.dortatec.app.donnees.ReglesActu.MEDIAS.filter { it in medias } +
                    medias.filter { it !in com.dortatec.app.donnees.ReglesActu.MEDIAS }
            )).uppercase(), style = Texte.titre(18),
            // En-tête sémantique : le lecteur d'écran annonce le changement de section
            modifier = Modifier.semantics { heading() },
        )
        // Adds "s" only when there is more than one article: 1 gives "article", 2 gives
        // "articles".
        Text(
            "${articles.size} article${if (articles.size > 1) "s" else ""} du groupe Humanoid " +
                "sur ce modèle", style = Texte.legende,
        )
        // Extra 18 dp gap before the first card, added to the column's 6 dp spacing.
        Spacer(Modifier.height(18.dp))
        // One tab and card per article, in the given order.
        articles.forEach { modele ->
            Column(Modifier.padding(bottom = 22.dp)) {
                // Tab in the media colours, offset 2 dp down to overlap the card border.
                Onglet(modele.media, couleurMedia(modele.media),
                    Modifier.padding(start = 10.dp).offset(y = 2.dp), 22.dp, 11,
                    texteMedia(modele.media))
                // Merged semantics make the card one accessible node that reads the spoken label.
                Fiche(
                    Modifier.fillMaxWidth().semantics(mergeDescendants = true) { // média, date et titre lus d'un bloc
                        // Same spoken label as the news cards: media, trimmed date and title.
                        contentDescription = voix(modele.media, modele.date, modele.titre)
                    },
                    onClick = { ui.actions.lien(modele.url) },
                    descriptionClic = "lire l'article",
                ) {
                    // Same large-text threshold as the news list; it decides the layout below.
                    val grand = LocalDensity.current.fontScale >= 1.5f
                    // One item per row with large text, otherwise photo and text side by side.
                    FlowRow(
                        Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        maxItemsInEachRow = if (grand) 1 else 2,
                    ) {
                        // Without a photo, the text column takes the row alone.
                        if (modele.photo != null) {
                            // 112 dp wide beside the text, or full width when stacked, at 16:9
                            // with an ink border.
                            Photo(
                                modele.photo, modele.media,
                                (if (grand) Modifier.fillMaxWidth() else Modifier.width(112.dp))
                                    .aspectRatio(16f / 9f)
                                    .border(1.5.dp, QI.encre),
                                couleurMedia(modele.media), texteMedia(modele.media),
                            )
                        }
                        // Full width when stacked, otherwise the text takes the space left by the
                        // photo.
                        Column(
                            if (grand) Modifier.fillMaxWidth() else Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // type de texte et date, séparés par un point médian
                            Text(
                                listOfNotNull(modele.typeTexte.takeIf(String::isNotBlank),
                                    Format.dateLongue(modele.date).takeIf(String::isNotBlank))
                                    .joinToString(" · "),
                                maxLines = if (grand) 3 else 1,
                                overflow = TextOverflow.Ellipsis, style = Texte.legende,
                            )
                            // Title capped at four lines with an ellipsis.
                            Text(modele.titre, maxLines = 4, overflow = TextOverflow.Ellipsis,
                                style = Texte.gras.copy(
                                    fontSize = 15.sp, lineHeight = 20.sp))
                            // A photo credit is shown only when there is a photo.
                            if (modele.photo != null)
                                // The credit goes through Format.typo like the headline card's
                                // credit.
                                Text(Format.typo("Photo : ${modele.media}"), style = Texte.legende)
                        }
                    }
                }
            }
        }
    }
}
