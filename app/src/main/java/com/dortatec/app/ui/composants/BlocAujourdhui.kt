/*
 * Builds the home screen's "Aujourd'hui" block with Jetpack Compose. BlocAujourdhui loads the news
 * file and the guides file from App.instance.depot, asks Aujourdhui for upcoming withdrawals and a
 * recommended guide, and collects the cards to show as lambdas that take a Modifier, laid out in
 * one or two columns. Every card goes through CarteAujourdhui, which stacks a coloured tab over a
 * sheet holding the content and a closing arrow link; in two columns the LocalEtirer flag lets
 * that sheet absorb extra height. Taps pass route strings such as "fiche:" plus an id to
 * ui.nav.va, and the follow star toggles a favourite in a coroutine.
 */
package com.dortatec.app.ui.composants

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.App
import com.dortatec.app.donnees.EvenementCalendrier
import com.dortatec.app.donnees.Guide
import com.dortatec.app.donnees.GuidesFichier
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.NouveauModele
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.logique.Aujourdhui
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


/**
 * Tab colour of the new-models card, computed once when the file is loaded.
 */
private val ROSE = QI.tache("agents")

// Tells a card that it is laid out in a row and should stretch to the row's height.
private val LocalEtirer: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The "Aujourd'hui" block: the heading, the intro line and the day's cards, laid out in one
 * column or, from 560 dp wide, in two.
 */
@Composable
fun BlocAujourdhui(modifier: Modifier = Modifier) {
    val ui = LocalUi.current
    // Both files reload whenever ui.edition.edition changes; until the suspend load returns, the
    // state is null, so the block first composes with only the follow card (no new models, no
    // withdrawals, no guide).
    val nouveautes by produceState<NouveautesFichier?>(null, ui.edition.edition) {
        value = App.instance.depot.nouveautes()
    }
    val guides by produceState<GuidesFichier?>(null, ui.edition.edition) {
        value = App.instance.depot.guides()
    }
    // Remembered without a key, so every deadline in the block is measured from the same instant
    // for as long as the block stays in composition.
    val maintenant = remember { ZonedDateTime.now() }
    // Copied into a local val because a delegated state property cannot be smart-cast; it also
    // reads the state once for all the checks below.
    val f = nouveautes
    val retraits = f?.let { Aujourdhui.prochainsRetraits(it.calendrier.aVenir, maintenant) } ?: emptyList()
    val guide = guides?.let { Aujourdhui.guideConseille(it.guides, maintenant) }

    // The cards to show, in order; each one is drawn with the modifier its slot gives it.
    val cartes = buildList<@Composable (Modifier) -> Unit> {
        // The order is fixed: new models only when the list is non-empty, withdrawals only when
        // there are any, the follow card always, and the guide only when one is recommended, so
        // the list holds one to four cards.
        f?.takeIf { it.nouveaux.isNotEmpty() }?.let { n -> add { m -> CarteNouveaux(n, m) } }
        if (retraits.isNotEmpty()) add { m -> CarteRetraits(retraits, maintenant, m) }
        add { m -> CarteSuivis(f, maintenant, m) }
        // The total number of guides, or 0 if the file is missing, is what the card's link shows.
        guide?.let { g -> add { m -> CarteGuideConseille(g, guides?.guides?.size ?: 0, m) } }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "AUJOURD'HUI",
            style = Texte.titre(20),
            modifier = Modifier.semantics { heading() },
        )
        Text(
            "Ce qui est nouveau sur QUELLE IA cette semaine, et ce qui vous concerne.",
            style = Texte.petit.copy(color = QI.encre2),
        )
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            // For example, at 600 dp with three cards, chunked(2) gives the rows [new models,
            // withdrawals] and [follows]; the second row gets an empty weighted Box, so the lone
            // card keeps half the width instead of spanning the row.
            if (maxWidth >= 560.dp) {
                // Two columns: the cards go two by two, and the cards of a row stretch to the
                // height of the taller one.
                Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    // The flag makes CarteAujourdhui give its sheet weight(1f); together with the
                    // row's IntrinsicSize.Max height and fillMaxHeight on each card, this lets the
                    // shorter card's sheet grow to the taller card's height.
                    CompositionLocalProvider(LocalEtirer provides true) {
                        cartes.chunked(2).forEach { ligne ->
                            Row(
                                Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                ligne.forEach { it(Modifier.weight(1f).fillMaxHeight()) }
                                if (ligne.size == 1) Box(Modifier.weight(1f)) // empty column: alignment
                            }
                        }
                    }
                }
            } else {
                // Narrow layout: LocalEtirer keeps its default false here, so each sheet keeps its
                // natural height.
                Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    cartes.forEach { it(Modifier.fillMaxWidth()) }
                }
            }
        }
    }
}

/**
 * Shared card frame: a tab shifted 2 dp down so it sits on the sheet's edge, then the content and
 * the arrow link wired to surLien. Only when LocalEtirer is true does the sheet take weight(1f),
 * so the sheet, not the tab, absorbs the height the row adds.
 */
@Composable
private fun CarteAujourdhui(
    titre: String,
    couleur: Color,
    lien: String,
    modifier: Modifier,
    surLien: () -> Unit,
    contenu: @Composable () -> Unit,
) {
    Column(modifier) {
        Onglet(titre, couleur, Modifier.padding(start = 12.dp).offset(y = 2.dp))
        Fiche(
            Modifier.fillMaxWidth().then(if (LocalEtirer.current) Modifier.weight(1f) else Modifier),
            4.dp,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                contenu()
                LienFleche(lien, Modifier.padding(top = 4.dp), surLien)
            }
        }
    }
}

/**
 * Separator drawn between two rows of a card; callers skip it before the first row.
 */
@Composable
private fun Filet() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(QI.cyan.copy(alpha = 0.6f)))
}

/**
 * Turns the status string into a stamp label and fill. Rank 1 gives "Classé 1er", rank 3 gives
 * "Classé 3e", a null rank gives plain "Classé", and any unknown status falls to the waiting
 * label.
 */
private fun statut(n: NouveauModele): Pair<String, Color> = when (n.statut) {
    "classe" -> (n.rang?.let { "Classé ${if (it == 1) "1er" else "${it}e"}" } ?: "Classé") to QI.menthe
    "provisoire" -> "Score provisoire" to QI.jaune
    "historique" -> "Historique" to QI.chrome
    else -> "En attente de mesures" to QI.papier
}

/** Carte « Nouveaux modèles » : renvoie vers la page des nouveaux. */
@Composable
private fun CarteNouveaux(f: NouveautesFichier, modifier: Modifier) {
    val ui = LocalUi.current
    // A scope tied to this card's composition and passed down, so the star's suspend toggle runs
    // as a coroutine that is cancelled if the card leaves.
    val portee = rememberCoroutineScope()
    // With seven entries, the link reads "Tous les nouveaux modèles (7)": it counts the whole
    // list, though only three rows are shown.
    val lien = "Tous les nouveaux mod\u00e8les (" + f.nouveaux.size + ")"
    CarteAujourdhui("Nouveaux mod\u00e8les", ROSE, lien, modifier, { ui.nav.va("nouveaux") }) {
        CarteNouveauxContenu(f, ui, portee)
    }
}

/** Les trois premiers nouveaux venus, chacun avec son bouton de suivi. */
@Composable
private fun CarteNouveauxContenu(f: NouveautesFichier, ui: Ui, portee: CoroutineScope) {
    Column {
        f.nouveaux.take(3).forEachIndexed { i, m ->
            if (i > 0) Filet()
            // Sets both the star's fill and its spoken label, which switches between following and
            // unfollowing by name.
            val suivi = m.id in ui.reglages.favoris
            Row(Modifier.fillMaxWidth().heightIn(min = 52.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Column(
                    Modifier.weight(1f)
                        .clickable(role = Role.Button, onClickLabel = "ouvrir la fiche") {
                            // Opens the model's page only when its id is among the known models;
                            // otherwise it falls back to the new-models list.
                            if (m.id in ui.modeles) ui.nav.va("fiche:${m.id}") else ui.nav.va("nouveaux")
                        }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(m.nom, style = Texte.gras, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        val (li, cl) = statut(m)
                        Tampon(li, QI.encre, rotation = 0f, fond = cl)
                        // A null publisher is dropped from the line; only the first ten characters
                        // of dateEntree reach Format.dateCourte.
                        Text(listOfNotNull(m.editeur, Format.dateCourte(m.dateEntree.take(10))).joinToString(" · "),
                            style = Texte.petit.copy(color = QI.encre2), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                BoutonIcone(
                    "ui_favori",
                    if (suivi) "Ne plus suivre ${m.nom}" else "Suivre ${m.nom}",
                    remplissage = if (suivi) QI.jaune else null,
                    surClic = { portee.launch { basculeFavoriNouveau(m) } }
                )
            }
        }
    }
}

@Composable
private fun CarteRetraits(retraits: List<EvenementCalendrier>, maintenant: ZonedDateTime, modifier: Modifier) {
    val ui = LocalUi.current
    CarteAujourdhui("Ce qui change bientôt", QI.orange, "Tout le calendrier des retraits", modifier, { ui.nav.va("cequichange") }) {
        // One row per event returned by Aujourdhui.prochainsRetraits, with a separator between
        // rows.
        retraits.forEachIndexed { i, e ->
            if (i > 0) Filet()
            val favori = e.modele.id in ui.reglages.favoris
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClickLabel = "ouvrir la fiche") {
                        // Same fallback as the new-models rows: an unknown model id opens the
                        // withdrawal calendar instead of a model page.
                        if (e.modele.id in ui.modeles) ui.nav.va("fiche:${e.modele.id}") else ui.nav.va("cequichange")
                    }
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The deadline stamp is computed against the block's fixed maintenant; a
                    // second stamp marks events whose model is among the favourites.
                    Tampon(Aujourdhui.echeance(e.date, maintenant), QI.encre, rotation = 0f, fond = QI.jaune)
                    if (favori) Tampon("Suivi", QI.encre, rotation = 0f, fond = QI.menthe)
                }
                Text(e.modele.nom, style = Texte.gras)
                // For an "api" event whose place is named X with replacement Y, the line reads
                // "quitte l'API X le <long date>, remplacé par Y."; the replacement clause
                // disappears when remplacePar is null.
                val ou = if (e.type == "api") "quitte l'API ${e.ou.nom}" else "quitte ${e.ou.nom}"
                val suite = e.remplacePar?.let { ", remplacé par ${it.nom}" } ?: ""
                Text(
                    Format.typo("$ou le ${Format.dateLongue(e.date)}$suite."),
                    style = Texte.petit.copy(color = QI.encre2),
                )
            }
        }
    }
}

/** « Mes suivis » : les favoris et éditeurs surveillés. */
@Composable
private fun CarteSuivis(f: NouveautesFichier?, maintenant: ZonedDateTime, modifier: Modifier) {
    val ui = LocalUi.current
    val favoris = ui.reglages.favoris
    val editeurs = ui.reglages.editeursSuivis
    // Zero means nothing is followed, and the link then offers to set the alerts.
    val nb = favoris.size + editeurs.size
    // For example, two favourites and one publisher give the link "Mes suivis (3)".
    CarteAujourdhui(
        "Mes suivis",
        QI.menthe,
        if (nb == 0) "Régler mes alertes" else "Mes suivis ($nb)",
        modifier,
        { ui.nav.va("suivis") },
    ) {
        CarteSuivisContenu(favoris, editeurs, ui, f, maintenant)
    }
}

@Composable
private fun CarteSuivisContenu(
    favoris: Set<String>,
    editeurs: Set<String>,
    ui: Ui,
    nouveautes: NouveautesFichier?,
    maintenant: ZonedDateTime,
) {
    // Rien suivi encore : une invitation vers le triage, plutôt qu'un vide muet.
    if (favoris.isEmpty() && editeurs.isEmpty()) {
        Paragraphe(
            Format.typo("Suivez un modèle ou un éditeur : l'appli vous prévient quand son score sort de sa marge, quand il arrive dans un outil ou avant son retrait. Tout reste sur ce téléphone."),
            modifier = Modifier.padding(vertical = 6.dp),
            taille = 13,
        )
        BoutonPilule(
            "Choisir quoi suivre",
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            surClic = { ui.nav.va("nouveaux") },
        )
        // The early return keeps the list, the count line and the publisher line from being drawn
        // when nothing is followed.
        return
    }
    // Liste bornée : un suivi trop chargé montre les trois premiers, le reste en chiffre.
    val liste = favoris.sortedBy { ui.modeles[it]?.general?.rang ?: Int.MAX_VALUE }
    // The list above sorts favourites by their overall rank, and ids with no known model or rank
    // go last through Int.MAX_VALUE; ties keep the set's iteration order, since sortedBy is
    // stable.
    liste.take(3).forEachIndexed { i, id ->
        if (i > 0) Filet()
        val modèle = ui.modeles[id]
        // This favourite's next withdrawal from the upcoming calendar; it is null while the news
        // file is not yet loaded.
        val retrait = nouveautes?.let { Aujourdhui.retrait(id, it.calendrier.aVenir, maintenant) }
        Column(
            Modifier.fillMaxWidth()
                .clickable(role = Role.Button, onClickLabel = "ouvrir la fiche") {
                    ouvreSuivi(modèle, ui, id)
                }
                .padding(vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name falls back from the known model, to the new-models entry with the same
                // id, then to the raw id.
                Text(
                    modèle?.nom ?: nouveautes?.nouveaux?.find { it.id == id }?.nom ?: id,
                    modifier = Modifier.weight(1f),
                    style = Texte.gras,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The score shows only when the model has overall figures.
                modèle?.general?.let { Text(Format.score(it.score), style = Texte.chiffre(17)) }
            }
            // Three cases: no overall figures, figures without a rank, or a rank.
            Text(
                modèle?.general?.let {
                    if (it.rang == null) "Pas encore classé" else "Rang ${it.rang}"
                } ?: "En attente de mesures",
                style = Texte.petit.copy(color = QI.encre2),
            )
            if (retrait != null) {
                Text(
                    Format.typo("Retrait le ${Format.dateLongue(retrait.date)}, ${Aujourdhui.echeance(retrait.date, maintenant)}"),
                    style = Texte.petit.copy(color = QI.sature, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
    // With five favourites, three rows show and this line reads "et 2 autres"; with exactly four,
    // it reads "et 1 autre".
    if (favoris.size > 3) {
        Text("et ${favoris.size - 3} autre${if (favoris.size > 4) "s" else ""}", style = Texte.petit.copy(color = QI.encre2))
    }
    if (editeurs.isNotEmpty()) {
        // The separator goes in only when favourite rows sit above the publisher line.
        if (favoris.isNotEmpty()) Filet()
        // Publishers are listed in sorted order, so the line stays the same whatever the set's
        // iteration order.
        Text(
            Format.typo("Éditeurs suivis : " + editeurs.sorted().joinToString(", ")),
            modifier = Modifier.padding(vertical = 6.dp),
            style = Texte.petit,
        )
    }
}

/** Ouvre un suivi d'après son identifiant (ou la liste s'il n'est pas trouvé). */
private fun ouvreSuivi(m: Modele?, ui: Ui, id: String) {
    // Routes on whether the model was found, not on the id: a followed id missing from ui.modeles
    // opens the follow list.
    ui.nav.va(if (m != null) "fiche:" + id else "suivis")
}

/**
 * Carte « Guide conseillé » : un guide à lire, avec un lien vers la liste de tous les guides.
 */
@Composable
private fun CarteGuideConseille(guide: Guide, nombre: Int, modifier: Modifier) {
    // nombre is the total number of guides loaded, shown in the link; the card body opens only
    // this guide.
    val ui = LocalUi.current
    CarteAujourdhui(titre = "Guide conseillé",
        couleur = QI.bleu,
        lien = "Tous les guides ($nombre)",
        modifier = modifier,
        surLien = { ui.nav.va("guides") }) {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClickLabel = "lire le guide",
                    role = Role.Button
                ) {
                    // The "guides:" route plus the guide's id opens this guide, while the link
                    // below goes to the whole list.
                    ui.nav.va("guides:${guide.id}")
                }
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            IllustrationTheme(guide.theme.id, guide.theme.nom)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Tampon(guide.niveau.nom, QI.encre, rotation = 0f, fond = QI.menthe)
                // The narrow no-break space keeps the minutes and "min" together, as in "Theme · 5
                // min".
                Text(guide.theme.nom + " · " + guide.dureeMinutes + "\u202fmin", style = Texte.petit.copy(color = QI.encre2))
            }
            Text(Format.typo(guide.titre), style = Texte.titre(16).copy(lineHeight = 20.sp))
            Text(Format.typo(guide.resume), style = Texte.petit, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Étoile d'une ligne des nouveautés : bascule le favori. */
suspend fun basculeFavoriNouveau(e: NouveauModele) = App.instance.reglages.basculeFavori(e.id)

/**
 * Orders followed ids by their model's display name, using the id itself when the model is
 * unknown, so known and unknown ids share one ordering; the strings are compared with
 * String.compareTo, so letter case and accents affect the order.
 */
class TriSuivisParNom(private val ui: Ui) : Comparator<String> {
        override fun compare(a: String, b: String): Int {
            val la = ui.modeles[a]?.nom ?: a
            val lb = ui.modeles[b]?.nom ?: b
            return compareValues(la, lb)
        }
    }

// Shows a theme's picture, or a hatched frame with the title when no picture loads.
@Composable
fun IllustrationTheme(theme: String, nom: String, modifier: Modifier = Modifier) {
    // The key from Aujourdhui.illustration is what depot.imageGuide loads; the load restarts only
    // when that key changes.
    val illustration = Aujourdhui.illustration(theme)
    val octets by produceState<ByteArray?>(null, illustration) {
        value = App.instance.depot.imageGuide(illustration)
    }
    // Decoding is redone only when the bytes change; while loading, or when BitmapFactory returns
    // null for unreadable bytes, image stays null and the hatched fallback is drawn.
    val image = remember(octets) {
        octets?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    // The frame's height is half its width (300 dp wide gives 150 dp). Both branches share it, so
    // the size does not jump when the picture arrives.
    val cadre = modifier
        .fillMaxWidth()
        .aspectRatio(2f)
        .border(1.5.dp, QI.encre)
    if (image != null) {
        // Crop fills the frame and cuts what overflows; with no content description, accessibility
        // services skip the picture.
        Image(image, contentDescription = null, modifier = cadre, contentScale = ContentScale.Crop)
    } else {
        // Repli discret : pas de photo de substitution — un cadre au pochoir.
        Box(
            modifier = cadre
                .background(QI.bleu)
                .trame(QI.encre, opacite = 0.1f),
            contentAlignment = Alignment.BottomStart,
        ) {
            // The theme name sits in the lower left of the hatched frame, on at most two lines.
            TitreQI(nom, modifier = Modifier.padding(12.dp), taille = 22, maxLignes = 2)
        }
    }
}
