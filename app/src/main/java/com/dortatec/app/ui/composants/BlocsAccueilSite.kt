/*
 * Draws the home-screen blocks as Compose UI: the class-leader group with its margin axes, the
 * "Voix" and decision-model rankings, and the source references under each ranking. GroupeTete is
 * built from LigneDeTete rows, each with an AxeDeMarge, then the AutresDeTete links and the
 * NoteDeTete footer. The two ranking blocks render each entry through LigneClassee and end each
 * section with LigneSource and a LienFleche. Each tappable row collapses its children's semantics
 * into one spoken description. Taps go either to in-app routes through ui.nav.va or to external
 * pages through ui.actions.lien.
 */
package com.dortatec.app.ui.composants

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortatec.app.donnees.AxeTete
import com.dortatec.app.donnees.DecisionAccueil
import com.dortatec.app.donnees.LigneTete
import com.dortatec.app.donnees.SourceReprise
import com.dortatec.app.donnees.TeteAccueil
import com.dortatec.app.donnees.VoixAccueil
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

// Filet de séparation entre les lignes d'une fiche : l'encre, très atténuée.
private val FiletLeger = QI.encre.copy(alpha = 0.18f)

// ──────────────────────── Têtes de classe ────

/**
 * Un groupe de têtes de classe : les modèles en tête, puis ceux
 * « juste derrière ».
 */
@Composable
fun GroupeTete(t: TeteAccueil, modifier: Modifier = Modifier) {
    // The first card lists t.modeles with the shared class t.commun drawn on each axis and no
    // visible rank; the optional second card lists t.derriere with ranks and no shared class.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // L'étiquette partagée sert d'onglet au groupe.
        FicheAOnglet(
            t.etiquette, QI.jaune,
            espacement = 4.dp,
            interieur = PaddingValues(0.dp),
        ) {
            // Toutes les lignes sur une fiche, séparées par un filet.
            t.modeles.forEachIndexed { i, ligne ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(FiletLeger))
                // The 1dp rule is drawn only when i > 0, so it falls between rows and never above
                // the first one.
                LigneDeTete(ligne, t.commun, avecRang = false)
            }
            // Les autres têtes, en liens.
            if (t.autres.isNotEmpty()) AutresDeTete(t)
            // The note footer is always the card's last child, even when there are no other
            // leaders to link.
            NoteDeTete(t)
        }
        // When derriere is empty, the "Juste derrière" card is left out entirely rather than shown
        // empty.
        if (t.derriere.isNotEmpty()) {
            FicheAOnglet("Juste derrière", QI.kraftFonce, interieur = PaddingValues(0.dp)) {
                t.derriere.forEachIndexed { i, ligne ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(FiletLeger))
                    // Passing commun = null means these rows draw no yellow band on their axis,
                    // which matches the legend shown only for the leading models.
                    LigneDeTete(ligne, commun = null, avecRang = true)
                }
            }
        }
    }
}

/** Une ligne de tête : empreinte + nom + origine(s) + score + marge + axe de marge. Tout le rendu est tappable → fiche. */
@Composable
private fun LigneDeTete(ligne: LigneTete, commun: AxeTete?, avecRang: Boolean) {
    val ui = LocalUi.current
    // Builds the single string a screen reader hears for the row; it always includes the rank,
    // even when avecRang hides it on screen.
    val etats = buildString {
        append("Rang ${ligne.rang}, ${ligne.nom}, ${ligne.origine}, score ${ligne.score}, marge de ${ligne.bas} à ${ligne.haut}")
        if (ligne.nouveau) append(", nouveau")
    }
    // Padding comes after clickable, so the padded area is part of the touch target.
    // clearAndSetSemantics replaces the children's own semantics with the etats string.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClickLabel = "ouvrir la fiche") { ui.nav.va("fiche:${ligne.id}") }
            .clearAndSetSemantics { contentDescription = etats; role = Role.Button }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (avecRang) Text("Rang ${ligne.rang}", style = Texte.chiffre(12))
            EmpreinteDessin(
                d = ligne.d,
                trous = ligne.trous,
                taille = 36.dp,
                remplissage = if (ligne.fond == "none") QI.papier else QI.hex(ligne.fond),
            )
            // weight(1f) lets the name column take the width left over between the fingerprint and
            // the right-aligned score column.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(ligne.nom, style = Texte.gras.copy(fontSize = 15.sp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(ligne.origine, style = Texte.petit.copy(color = QI.encre2))
                    // The price appears only when ligne.prix is non-null.
                    ligne.prix?.let { Text(it, style = Texte.petit.copy(color = QI.encre2)) }
                    if (ligne.nouveau) EtiquetteNouveau()
                    if (ligne.poidsOuverts) Tampon("Poids ouverts", QI.encre, rotation = 0f, fond = QI.jaune)
                }
            }
            // Score above, margin "bas à haut" below, both aligned to the row's right edge.
            Column(horizontalAlignment = Alignment.End) {
                Text(ligne.score, style = Texte.chiffre(20))
                Text("${ligne.bas} à ${ligne.haut}", style = Texte.petit.copy(color = QI.encre2, fontWeight = FontWeight.Bold))
            }
        }
        // L'axe de marge : marge du modèle + classe commune (en jaune).
        AxeDeMarge(a = ligne.axe, commun = commun)
    }
}

/**
 * Axe de pourcent commun aux lignes d'une tête : 0 à 100 plats,
 * la classe commune en jaune, la marge personnelle du modèle dessus.
 */
@Composable
fun AxeDeMarge(a: AxeTete, commun: AxeTete?) {
    // BoxWithConstraints exposes the measured width so percentages can be turned into Dp offsets.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(14.dp)
            .background(QI.papier),
    ) {
        val largeur = maxWidth
        // Maps a percentage to a horizontal position. Example: at a width of 300dp, p = 25 gives
        // 75dp, while p = 120 is clamped to 100 and gives 300dp, and p = -5 gives 0dp.
        fun v(p: Double): Dp = largeur * ((p.coerceIn(0.0, 100.0) / 100.0).toFloat())
        // Classe commune (jaune) — d'abord, la marge personnelle par-dessus.
        commun?.let {
            // Drawn first so that the personal margin and the score tick stack above it; it spans
            // the full 14dp height from the top-left corner.
            Box(
                Modifier
                    .offset(x = v(it.debut))
                    .width(v(it.longueur).coerceAtLeast(2.dp))
                    .height(14.dp)
                    .background(QI.jaune),
            )
        }
        // The personal margin is 6dp tall and centred vertically inside the 14dp band. Its width
        // is kept to at least 2dp, so an interval of zero length still shows as a sliver.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .offset(x = v(a.debut))
                .width(v(a.longueur).coerceAtLeast(2.dp))
                .height(6.dp)
                .background(QI.bleu)
                .border(1.5.dp, QI.encre),
        )
        // Le trait du score, centré sur sa position.
        a.score?.let { s ->
            Box(
                Modifier
                    .offset(x = v(s) - 1.5.dp)
                    .width(3.dp)
                    .height(14.dp)
                    .background(QI.encre),
            )
        }
    }
}

/** Les autres têtes, en liens ; le titre d'abord. */
@Composable
private fun AutresDeTete(tete: TeteAccueil) {
    // The section opens with a rule separating it from the last model row, followed by its title.
    val ui = LocalUi.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(FiletLeger))
        Text(tete.autresTitre, style = Texte.gras.copy(fontSize = 13.sp))
        // Des liens fléchés vers leur fiche.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The no-break space in nom keeps each name and its score together on one line when
            // the FlowRow wraps.
            tete.autres.forEach { m ->
                val nom = "${m.nom}\u00A0(${m.score})"
                LienFleche(nom) { ui.nav.va("fiche:${m.id}") }
            }
        }
    }
}

/** La note du bloc, et la légende de la classe commune s'il y en a une. */
@Composable
private fun NoteDeTete(tete: TeteAccueil) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(QI.kraft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the note all the width not taken by the help button, so long notes
            // wrap before reaching the button.
            Text(tete.note, style = Texte.petit.copy(color = QI.encre, fontSize = 13.sp), modifier = Modifier.weight(1f))
            // ⓘ dans la note de pied : l'aide sur le score.
            AideScoreBouton(fond = QI.kraft)
        }
        // The yellow swatch and legend appear only when a shared class exists, matching the band
        // drawn on the model axes.
        tete.commun?.let {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.size(14.dp, 10.dp).background(QI.jaune).border(1.dp, QI.encre))
                Text(tete.legende, style = Texte.petit.copy(color = QI.encre2))
            }
        }
    }
}

/** Le renvoi vers une source : mention + « relevé du <date> », ouvrable. */
@Composable
fun LigneSource(s: SourceReprise, modifier: Modifier = Modifier) {
    val ui = LocalUi.current
    // A ready-made releveTexte takes precedence; only when it is null is the date formatted from
    // s.releve.
    val date = s.releveTexte ?: "relevé du ${Format.dateLongue(s.releve)}"
    // On screen, the text adds the "repris" notice (only when repris is exactly true, so null
    // counts as false) and the arrow. The spoken description keeps only the mention and the date.
    Text(
        // Le lecteur d'écran n'entend que la mention et la date.
        "${s.mention}, $date" +
            (if (s.repris == true) ", relevé repris d'une édition précédente" else "") +
            " ↗",
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp) // cible tactile ≥ 44 dp
            .clickable(role = Role.Button, onClickLabel = "ouvrir la source") { ui.actions.lien(s.url) }
            .clearAndSetSemantics { contentDescription = "${s.mention}, $date"; role = Role.Button }
            .padding(vertical = 6.dp),
        style = Texte.petit.copy(color = QI.encre, textDecoration = TextDecoration.Underline),
    )
}

// ──────────────────────── Composants d'accueil partagés ──────────────────
// Listes classées, renvois aux sources et liens fléchés.

/** « Voix » — les premiers de chaque banc audio, avec leur source. */
@Composable
fun BlocVoixAccueil(voix: List<VoixAccueil>, modifier: Modifier = Modifier) {
    val ui = LocalUi.current
    // Each banc in voix gets a heading, a ranked card, its source line and a link to the full
    // "voix:" page.
    FicheAOnglet("Voix", QI.hex("#D9C3A5"), modifier) {
        // The space before the question mark becomes a narrow no-break space, so the mark cannot
        // wrap alone onto a new line.
        Text(
            "Quelle IA transcrit et lit le mieux le français ?".replace(" ?", "\u202F?"),
            style = Texte.titre(16).copy(lineHeight = 20.sp),
        )
        voix.forEach { vue ->
            Text(vue.titre, style = Texte.gras, modifier = Modifier.padding(top = 14.dp).semantics { heading() })
            Fiche(Modifier.fillMaxWidth().padding(top = 6.dp), bordure = 1.5.dp) {
                Column {
                    vue.premiers.forEachIndexed { i, p ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(FiletLeger))
                        // sous shows the interval bounds when present and falls back to the unit
                        // otherwise. A missing publisher is shown as "Éditeur inconnu" and spoken
                        // in lower case.
                        LigneClassee(
                            rang = p.rang, nom = p.nom, detail = p.editeur ?: "Éditeur inconnu", valeur = p.texte,
                            sous = p.bornes ?: vue.unite,
                            description = "Rang ${p.rang}, ${p.nom}, ${p.editeur ?: "éditeur inconnu"}, ${p.texte}" +
                                (p.bornes?.let { ", intervalle de $it" } ?: ""),
                        ) { ui.actions.lien(p.page) }
                    }
                }
            }
            // Placed after the card, so every ranked list is followed by its source reference.
            LigneSource(vue.source)
            LienFleche(vue.suite) { ui.nav.va("voix:${vue.id}") }
        }
    }
}

/**
 * Une ligne classée tappable → sa page :
 *   [ rang ]            [ nom          ]        [ valeur ]
 *                      [ détail       ]        [ sous   ]
 */
@Composable
fun LigneClassee(
    rang: Int, nom: String, detail: String, valeur: String, sous: String?,
    description: String, surClic: () -> Unit,
) = LigneClassee(rang.toString(), nom, detail, valeur, sous, description, surClic)

/** Variante au rang texte. */
@Composable
fun LigneClassee(
    rang: String, nom: String, detail: String, valeur: String, sous: String?,
    description: String, surClic: () -> Unit,
) {
    // Here the 44dp minimum height covers the whole row, so short rows stay easy to tap. The
    // single description replaces what the separate Texts would announce.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp) // cible tactile ≥ 44 dp
            .clickable(role = Role.Button, onClickLabel = "ouvrir sa page", onClick = surClic)
            .clearAndSetSemantics { contentDescription = description; role = Role.Button }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A minimum width of 24dp keeps names aligned from row to row whether the rank has one
        // digit or two.
        Text(rang, style = Texte.chiffre(17), modifier = Modifier.widthIn(min = 24.dp))
        Column(Modifier.weight(1f)) {
            Text(nom, style = Texte.gras)
            Text(detail, style = Texte.petit.copy(color = QI.encre2))
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(valeur, style = Texte.chiffre(17), textAlign = TextAlign.End)
            // A null or blank sous draws no second line at all, rather than an empty Text.
            sous?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = Texte.petit.copy(color = QI.encre2, fontSize = 11.sp))
            }
        }
    }
}

/** « Modèles de décision » — une fiche par famille, avec sa source. */
@Composable
fun BlocDecisionAccueil(d: DecisionAccueil, modifier: Modifier = Modifier) {
    val ui = LocalUi.current
    FicheAOnglet("Modèles de décision", QI.hex("#E9DDF5"), modifier) {
        // d.phrase is followed by a fixed sentence, so the phrase is expected to end with its own
        // punctuation.
        Text(
            "${d.phrase} Leurs bancs publics les classent à part, sans score QUELLE IA.",
            style = Texte.petit.copy(color = QI.encre, fontSize = 13.sp),
        )
        d.familles.forEach { f ->
            Text(f.nom, style = Texte.gras, modifier = Modifier.padding(top = 14.dp).semantics { heading() })
            // The unit is lowercased inside the subtitle. Example: banc "B" with unite "Score"
            // gives "B · score sur 100".
            Text("${f.banc} · ${f.unite.lowercase()} sur 100", style = Texte.petit.copy(color = QI.encre2))
            Fiche(Modifier.fillMaxWidth().padding(top = 6.dp), bordure = 1.5.dp) {
                Column {
                    f.premiers.forEachIndexed { i, p ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(FiletLeger))
                        // Joins the author and an "ex æquo" mark, leaving out whichever is absent.
                        // Example: author "A" and exAequo true give "A · ex æquo", while no author
                        // and exAequo false or null give an empty detail.
                        val detail = listOfNotNull(p.auteur, if (p.exAequo == true) "ex æquo" else null)
                            .joinToString(" · ")
                        LigneClassee(
                            rang = p.rang, nom = p.nom, detail = detail, valeur = p.scoreTexte,
                            sous = null,
                            description = "Rang ${p.rang}, ${p.nom}, ${p.scoreTexte} sur 100" +
                                (if (p.exAequo == true) ", ex æquo" else ""),
                        ) { ui.actions.lien(p.page) }
                    }
                }
            }
            LigneSource(f.source)
            // The link to the full table is shown only when the family page is not blank; the same
            // rule applies to the dossier link below.
            if (f.page.isNotBlank()) LienFleche("Le tableau complet") { ui.actions.lien(f.page) }
        }
        // The spacer is added only together with the link, so no gap is left at the end of the
        // card when there is no dossier page.
        if (d.page.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            LienFleche("Le dossier des modèles de décision") { ui.actions.lien(d.page) }
        }
    }
}
