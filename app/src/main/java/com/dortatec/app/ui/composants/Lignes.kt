/*
 * Draws the pieces of a ranking screen: a score bar with its uncertainty margin, a box for the
 * rank, a full clickable ranking row, a "NOUVEAU" tag, a tie banner and a per-task bar.
 * posReglette turns a score into a fraction of the width, and both Reglette and BarreTache use it,
 * so every bar shares the same 50 to 110 scale. LigneClassement puts CaseRang, EmpreinteDessin and
 * EtiquetteNouveau inside a Fiche and picks its layout from the font scale, the LocalSerre
 * composition local and the compacte flag. Nothing is stored between calls, so each composable
 * draws only from its parameters and those locals.
 */
package com.dortatec.app.ui.composants

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortatec.app.logique.Format
import com.dortatec.app.ui.theme.LocalSerre
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/** Où tombe un score sur la barre (50 → 110), borné à 0–1. */
fun posReglette(v: Double): Float =
    ((v - 50.0) / 60.0)
        .toFloat().coerceIn(0f, 1f)

/**
 * La marge d'incertitude façon reglette : une barre pleine pour une marge nette,
 * des hachures pour une estimation provisoire. Le trait fort est la position du score.
 */
@Composable
fun Reglette(
    score: Double,
    bas: Double,
    haut: Double,
    provisoire: Boolean,
    modifier: Modifier = Modifier,
    hauteur: Dp = 8.dp,
    graduations: Boolean = false,
) {
    // Every x position is a fraction of the width. For example, with w = 300px, bas = 80 gives
    // (80-50)/60 = 0.5, so 150px, and haut = 95 gives 0.75, so 225px. Because posReglette clamps,
    // xb and xh always stay between 0 and w.
    Canvas(modifier = modifier.fillMaxWidth().height(hauteur)) {
        val bord = 2.dp.toPx()
        val w = size.width
        val xb = posReglette(bas) * w
        val xh = posReglette(haut) * w
        // The outer clip keeps the slanted hatch lines inside the canvas. The inner clip further
        // limits them to the margin span from xb to xh.
        clipRect(0f, 0f, size.width, size.height) {
            if (!provisoire) {
                drawRect(QI.bleu, topLeft = Offset(xb, 0f), size = Size(xh - xb, size.height))
            } else {
                // estimation provisoire : des hachures sur le papier, pas du bleu plein
                clipRect(xb, 0f, xh, size.height) {
                    drawRect(QI.papier, topLeft = Offset(xb, 0f), size = Size(xh - xb, size.height))
                    val pas = 7.dp.toPx()
                    // The first diagonal starts one bar height to the left of xb. Each line slants
                    // across exactly one height, so the left edge of the span is covered from the
                    // start. Lines step every 7dp, and anything past xh is cut off by the clip.
                    var x = xb - size.height
                    while (x < xh) {
                        drawLine(QI.bleu, Offset(x, size.height), Offset(x + size.height, 0f), 4.dp.toPx())
                        x += pas
                    }
                }
            }
        }
        // cinq graduations discrètes, pour situer l'échelle
        if (graduations) {
            // The five ticks sit at 1/6 to 5/6 of the width. Since 60 score points span the full
            // width, each sixth is 10 points, so the ticks mark 60, 70, 80, 90 and 100. They cover
            // only the lower 45% of the height.
            repeat(5) { i ->
                val x = (i + 1) * w / 6f
                drawLine(
                    QI.encre.copy(alpha = 0.35f),
                    Offset(x, size.height * 0.55f),
                    Offset(x, size.height),
                    1.dp.toPx(),
                )
            }
        }
        // The frame is drawn after the fill and the ticks so that it sits on top of them. It is
        // inset by half the stroke width so the 2dp line stays inside the canvas.
        drawRect(
            QI.encre,
            topLeft = Offset(bord / 2, bord / 2),
            size = Size(w - bord, size.height - bord),
            style = Stroke(bord),
        )
        // la valeur : un trait épais qui déborde l'intervalle
        val xs = posReglette(score) * w
        // The score marker is 3dp wide and centred on xs. It starts 4dp above the top of the bar
        // and ends at its bottom edge. It is drawn last so the frame never covers it.
        drawRect(
            QI.encre,
            topLeft = Offset(xs - 1.5.dp.toPx(), -4.dp.toPx()),
            size = Size(3.dp.toPx(), size.height + 4.dp.toPx()),
        )
    }
}

/**
 * Petit rectangle qui contient le rang : plein quand il y en a un, pointillé quand la
 * position est provisoire.
 */
@Composable
fun CaseRang(
    rang: Int?,
    modifier: Modifier = Modifier,
    largeur: Dp = 28.dp,
    taille: Int = 17,
) {
    // The dashed outline appears only when there is no rank. The box keeps the same 26dp height
    // either way, so ranked and unranked rows line up.
    val contour = if (rang == null) {
        Modifier.contourPointille(QI.encre, 2.dp, 4f to 3f)
    } else {
        Modifier
    }
    Box(
        modifier = modifier.width(largeur).height(26.dp).then(contour),
        contentAlignment = Alignment.Center,
    ) {
        // A null rank leaves the box empty inside its dashed outline.
        if (rang != null) {
            Text(rang.toString(), maxLines = 1, style = Texte.chiffre(taille))
        }
    }
}

/**
 * Une ligne du classement : rang, empreinte, nom, éditeur et score dans un bloc
 * bordé. Tout le bloc est cliquable et descriptif côté accessibilité.
 *
 * [compacte] resserre la ligne et en retire la ligne de l'éditeur.
 */
@Composable
fun LigneClassement(
    l: LigneVue,
    modifier: Modifier = Modifier,
    selectionnee: Boolean = false,
    compacte: Boolean = false,
    /** Présent que si la fiche ouvre quoi que ce soit par appui long : la description suit. */
    surAppuiLong: (() -> Unit)? = null,
    /** Titre suivi : une pastille favori précède le nom. */
    suivi: Boolean = false,
    descriptionAppuiLong: String = "voir le détail du score",
    surClic: () -> Unit,
) {
    // A compact row always uses the tight layout, whatever the LocalSerre composition local says.
    val serre = LocalSerre.current || compacte
    val fond = if (selectionnee) QI.survol else QI.papier
    // Une phrase entière, lue d'un trait par le lecteur d'écran.
    val voix = buildString {
        // For example, rank 3 shared with another entry reads "Rang 3, ex æquo. " before the name,
        // editor, score and margin. With no rank, the sentence instead announces a provisional
        // score.
        append(if (l.rang != null) "Rang ${l.rang}${if (l.exAequo) ", ex æquo" else ""}. " else "Pas encore classé, score provisoire. ")
        append("${l.nom}, ${l.editeur}. Score ${Format.score(l.score)}, ")
        append("marge de ${Format.score(l.bas)} à ${Format.score(l.haut)}.")
        if (l.nouveau) append(" Nouveau.")
        if (suivi) append(" Suivi.")
    }

    // mergeDescendants makes the screen reader treat the whole row as a single node described by
    // voix, instead of reading each piece separately.
    Fiche(
        modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = voix },
        0.dp,
        1.5.dp,
        fond,
        onClick = surClic,
        descriptionClic = "ouvrir la fiche",
        surAppuiLong = surAppuiLong,
        descriptionAppuiLong = descriptionAppuiLong,
    ) {
        // Texte agrandi : le nom et l'éditeur passent sous la rangée rang / empreinte / score.
        val grand = LocalDensity.current.fontScale >= 1.5f
        // The four pieces are defined as composable lambdas so the same content can be placed
        // either in the stacked layout or in the single-row layout below.
        val rang: @Composable () -> Unit = {
            CaseRang(
                rang = l.rang,
                largeur = if (compacte) 24.dp else 28.dp,
                taille = if (compacte) 15 else 17,
            )
        }
        // The fill is yellow only when ouvert is exactly true; both false and null give blue.
        // fondTrous receives the row background, so the holes follow the selection colour.
        val empreinte: @Composable () -> Unit = {
            EmpreinteDessin(
                d = l.d, trous = l.trous, taille = if (serre) 32.dp else if (compacte) 34.dp else 40.dp,
                remplissage = if (l.ouvert == true) QI.jaune else QI.bleu,
                provisoire = l.provisoire,
                fondTrous = fond,
            )
        }
        // The minimum width of 52dp and right alignment keep the scores of consecutive rows in one
        // column.
        val score: @Composable () -> Unit = {
            Text(
                text = Format.score(l.score),
                modifier = Modifier.widthIn(min = 52.dp),
                textAlign = TextAlign.End,
                maxLines = 1,
                style = Texte.chiffre(if (compacte) 18 else 21),
            )
        }
        // The favourite icon, name and NOUVEAU tag wrap onto extra lines when space runs short.
        // Under it, the subtitle shows detail when it is not null, otherwise the editor, with
        // "Éditeur inconnu" for a blank editor. It allows up to three lines in large text and is
        // hidden entirely in the tight layout.
        val corps: @Composable () -> Unit = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                if (suivi) {
                    Picto("ui_favori", taille = 15.dp, couleur = QI.jaune)
                }
                Text(l.nom, style = Texte.gras.copy(fontSize = if (compacte) 14.sp else 15.sp))
                if (l.nouveau) EtiquetteNouveau()
            }
            // Serré : le nom a besoin de toute la place, l'éditeur sort de la ligne.
            if (!serre) Text(
                text = l.detail ?: l.editeur.ifBlank { "Éditeur inconnu" },
                style = Texte.legende,
                maxLines = if (grand) 3 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // La mise en page (serrée ou non) commande la marge verticale et la hauteur minimale.
        val margeV = if (serre) 6.dp else 12.dp
        // The 48dp minimum applies even in the tight layout, so the row stays a comfortable touch
        // target.
        val hauteurMin = if (serre) 48.dp else 64.dp
        val marges = Modifier
            .fillMaxWidth()
            .heightIn(min = hauteurMin)
            .padding(horizontal = 12.dp, vertical = margeV)
        // The stacked layout starts at a font scale of 1.5. At a scale of 1.3, for example,
        // everything stays on one row.
        if (grand) {
            Column(
                modifier = marges,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    rang()
                    empreinte()
                    // The spacer takes up all the free width, pushing the score to the right edge
                    // in the stacked layout.
                    Spacer(Modifier.weight(1f))
                    score()
                }
                corps()
            }
        } else {
            Row(
                modifier = marges,
                horizontalArrangement = Arrangement.spacedBy(if (compacte) 8.dp else 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                rang()
                empreinte()
                // The middle column takes whatever width remains, so the rank and footprint keep
                // their size and the score stays at the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(if (serre) 3.dp else 5.dp),
                ) {
                    corps()
                }
                score()
            }
        }
    }
}

/** L'étiquette rouge « NOUVEAU ». */
@Composable
fun EtiquetteNouveau(modifier: Modifier = Modifier) {
    // The tag is drawn on a paper background with a red rounded border. Its line height is fixed
    // at 15sp so it fits beside the 14–15sp name.
    Text(
        "NOUVEAU",
        modifier = modifier
            .background(QI.papier)
            .border(1.5.dp, QI.rouge, RoundedCornerShape(3.dp))
            .padding(horizontal = 4.dp),
        maxLines = 1,
        style = Texte.petit.copy(color = QI.rouge, fontSize = 11.sp, fontWeight = FontWeight.Black, lineHeight = 15.sp),
    )
}

/** Le bandeau d'ex æquo : jaune avec un texte fixe pour [premier], kraft sinon. */
@Composable
fun BandeauExAequo(tampon: String, texte: String?, premier: Boolean, modifier: Modifier = Modifier) {
    // Only the first banner is yellow; all the others use the darker kraft colour.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (premier) QI.jaune else QI.kraftFonce)
            .border(2.dp, QI.encre)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stamp text comes from the caller for every banner, including the first.
        Tampon(tampon, couleur = QI.encre, rotation = -3f, couleurTexte = QI.papier, taille = 10)
        (if (premier) "Trop proches pour être départagés" else texte)?.let {
            // The first banner always shows the fixed sentence and ignores texte. The others show
            // texte and display no line at all when it is null.
            Text(it, style = Texte.legende.copy(color = QI.encre), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Une barre horizontale de tache, pour le panneau de détail. */
@Composable
fun BarreTache(
    nom: String,
    couleur: Color,
    valeur: Double?,
    modifier: Modifier = Modifier,
    provisoire: Boolean = false,
    /** Rend le nom cliquable (et souligné) quand il y a un panneau derrière. */
    surNom: (() -> Unit)? = null,
) {
    // The row is read as a single node: the name, the formatted value, and ", provisoire" when
    // that flag is set.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 28.dp).semantics(mergeDescendants = true) {
            contentDescription = "$nom : ${Format.score(valeur)}${if (provisoire) ", provisoire" else ""}"
        },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // pastille de couleur → le nom (cliquable s'il a un panneau derrière)
        Row(
            modifier = Modifier
                .width(112.dp)
                .heightIn(min = 40.dp)
                .then(if (surNom != null) Modifier.clickable(onClickLabel = "ce qui compte", onClick = surNom) else Modifier),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This swatch repeats the fill colour of the bar, linking the name to its bar.
            Box(Modifier.size(10.dp).background(couleur).border(1.5.dp, QI.encre))
            Text(
                nom,
                style = Texte.petit.copy(fontWeight = FontWeight.ExtraBold, textDecoration = if (surNom != null) TextDecoration.Underline else null),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // A null value leaves a hatched, empty track. Otherwise the track has a paper background
        // with a coloured fill drawn on top.
        Box(
            modifier = Modifier
                .weight(1f).height(14.dp)
                .then(if (valeur == null) Modifier.hachure() else Modifier.background(QI.papier))
                .border(2.dp, QI.encre),
        ) {
            if (valeur != null) {
                // The fill width is a fraction of the track from posReglette. For example, a value
                // of 71 gives (71-50)/60 = 0.35, so 35% of the track. Values of 50 or less give no
                // fill, and values of 110 or more fill the whole track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(posReglette(valeur))
                        .height(14.dp)
                        .background(couleur)
                        .border(0.dp, Color.Transparent),
                )
            }
        }
        // A null value shows a dash. The fixed 48dp width keeps the numbers of stacked bars
        // aligned.
        Text(
            text = if (valeur == null) "—" else Format.score(valeur),
            modifier = Modifier.width(48.dp),
            textAlign = TextAlign.End,
            maxLines = 1,
            style = Texte.chiffre(14),
        )
    }
}
