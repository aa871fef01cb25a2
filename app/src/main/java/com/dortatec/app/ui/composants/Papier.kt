/*
 * Draws the paper look of the interface. Fiche is the base card: a hard shadow, a fill, an ink
 * border and optional tap and long-press handling. FicheAOnglet and CarteArticle place an Onglet
 * tab over a Fiche. Tampon, TitreQI, PastilleTache, EtiquetteTiroir and AttenteCitation are
 * smaller marks built from the same ink colour and Texte styles. Shadows come from ombreDure and
 * dashed frames from contourPointille in Trames. Article tab colours come from ReglesActu, keyed
 * by media name.
 */
package com.dortatec.app.ui.composants

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortatec.app.donnees.Article
import com.dortatec.app.donnees.ReglesActu
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * Une fiche de papier : fond, bordure à l'encre et ombre dure décalée de [decalage].
 * [onClick] et [surAppuiLong] la rendent touchable, avec leurs descriptions pour le lecteur d'écran.
 */
@Composable
fun Fiche(
    modifier: Modifier = Modifier,
    decalage: Dp = 3.dp,
    bordure: Dp = 2.dp,
    fond: Color = QI.papier,
    inclinaison: Float = 0f,
    onClick: (() -> Unit)? = null,
    descriptionClic: String? = null,
    surAppuiLong: (() -> Unit)? = null,
    descriptionAppuiLong: String? = null,
    contenu: @Composable BoxScope.() -> Unit,
) {
    // The card becomes clickable only when at least one handler is given. With only a long press,
    // onClick falls back to an empty lambda, because combinedClickable requires one. With no
    // handler the card gets no click modifier at all.
    val touche = if (onClick != null || surAppuiLong != null) {
        Modifier.combinedClickable(
            onClickLabel = descriptionClic,
            onLongClickLabel = descriptionAppuiLong,
            onLongClick = surAppuiLong,
            onClick = onClick ?: {},
        )
    } else Modifier
    // Rotation comes first, so the shadow, fill, border and touch area all tilt together. The
    // shadow is drawn behind before the fill, so only its offset strip shows. A border of 0.dp or
    // less is skipped.
    Box(
        modifier
            .rotate(inclinaison)
            .ombreDure(decalage)
            .background(fond)
            .then(if (bordure > 0.dp) Modifier.border(bordure, QI.encre) else Modifier)
            .then(touche),
        content = contenu,
    )
}

/**
 * Une fiche coiffée d'un onglet de couleur portant [titre] ; le contenu s'empile en colonne,
 * espacé de [espacement], dans la marge [interieur].
 */
@Composable
fun FicheAOnglet(
    titre: String,
    couleur: Color,
    modifier: Modifier = Modifier,
    margeHaut: Dp = 0.dp,
    espacement: Dp = 8.dp,
    interieur: PaddingValues = PaddingValues(14.dp),
    inclinaison: Float = 0f,
    contenu: @Composable ColumnScope.() -> Unit,
) {
    // Rotation applies to the whole column, so the tab and the card tilt as one piece.
    Column(modifier.rotate(inclinaison)) {
        // The 2.dp downward offset matches Fiche's default border width. The tab's lower edge
        // therefore lies over the card's top border.
        Onglet(titre, couleur, Modifier.padding(start = 12.dp).offset(y = 2.dp))
        // Fiche gets only a modifier here. FicheAOnglet cards always have the default 3.dp shadow,
        // 2.dp border and paper fill, and take no taps.
        Fiche(Modifier.fillMaxWidth()) {
            // margeHaut adds to the top of interieur. With the defaults the top margin is 14.dp;
            // with margeHaut = 10.dp it becomes 24.dp.
            Column(
                Modifier.padding(interieur).padding(top = margeHaut),
                verticalArrangement = Arrangement.spacedBy(espacement),
                content = contenu,
            )
        }
    }
}

/** L'onglet de couleur qui dépasse du haut d'une fiche. */
@Composable
fun Onglet(
    texte: String,
    couleur: Color,
    modifier: Modifier = Modifier,
    hauteur: Dp = 26.dp,
    tailleTexte: Int = 12,
    couleurTexte: Color = QI.encre,
) {
    // Only the top corners are rounded. The same shape is passed to background and border, so the
    // border follows the rounded top.
    val forme = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp)
    Box(
        modifier
            .height(hauteur)
            .background(couleur, forme)
            .border(2.dp, QI.encre, forme)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label stays on one line with an ellipsis. tailleTexte is read as sp, so 12 gives
        // 12.sp.
        Text(
            texte, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = Texte.etiquette.copy(fontSize = tailleTexte.sp, color = couleurTexte),
        )
    }
}

/**
 * Un tampon : [texte] dans un cadre à l'encre [couleur], incliné de [rotation] degrés.
 * [trait] choisit un cadre plein, pointillé ou double ; [bordure] à 0 retire le cadre.
 */
@Composable
fun Tampon(
    texte: String,
    couleur: Color = QI.encre,
    modifier: Modifier = Modifier,
    rotation: Float = -2f,
    fond: Color = Color.Transparent,
    couleurTrait: Color = couleur,
    couleurTexte: Color = couleurTrait,
    taille: Int = 11,
    trait: Trait = Trait.Plein,
    bordure: Dp = 1.5.dp,
) {
    // A border of 0.dp or less wins over any trait. Double draws the outer border, pads by twice
    // its width, then draws a second border. With 1.5.dp the inner line starts 3.dp inside the
    // outer edge.
    val cadre = when {
        bordure <= 0.dp -> Modifier
        trait == Trait.Pointille -> Modifier.contourPointille(couleurTrait, bordure)
        trait == Trait.Double -> Modifier.border(bordure, couleurTrait).padding(bordure * 2).border(bordure, couleurTrait)
        else -> Modifier.border(bordure, couleurTrait)
    }
    // Rotation comes before fill and frame so both tilt. The padding after the frame keeps the
    // text inside it.
    Box(
        modifier.rotate(rotation).background(fond).then(cadre).padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text is uppercased for display and kept on one line.
        Text(texte.uppercase(), maxLines = 1, style = Texte.etiquette.copy(fontSize = taille.sp, color = couleurTexte))
    }
}

/** Un grand titre très gras, resserré par [interligne]. */
@Composable
fun TitreQI(
    texte: String,
    modifier: Modifier = Modifier,
    taille: Int = 34,
    interligne: Float = 1f,
    maxLignes: Int = Int.MAX_VALUE,
) {
    // Line height is taille times interligne in sp. For example 34 with 0.9 gives 30.6.sp. The
    // default of 1 makes it equal to the font size.
    Text(
        texte, modifier, maxLines = maxLignes, overflow = TextOverflow.Ellipsis,
        style = Texte.titre(taille).copy(lineHeight = (taille * interligne).sp),
    )
}

/** Une pastille ronde à la couleur d'une tâche. */
@Composable
fun PastilleTache(couleur: Color, taille: Dp = 10.dp) {
    // The border is drawn on the same CircleShape as the fill, so the 1.dp ink ring follows the
    // disc.
    Box(Modifier.size(taille).background(couleur, CircleShape).border(1.dp, QI.encre, CircleShape))
}

/** L'étiquette de tiroir : un porte-étiquette de kraft à l'encre, percé d'un œillet. */
@Composable
fun EtiquetteTiroir(modifier: Modifier = Modifier) {
    // The label has a fixed 72 by 22 dp size. An 8.dp paper-coloured eyelet with an ink ring is
    // centred on the kraft fill.
    Box(
        modifier.width(72.dp).height(22.dp).background(QI.kraft).border(2.dp, QI.encre),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(8.dp).background(QI.papier, CircleShape).border(1.5.dp, QI.encre, CircleShape))
    }
}

/** La carte d'un article : onglet du média, puis date, titre et chapô ; le toucher appelle [surClic]. */
@Composable
fun CarteArticle(article: Article, modifier: Modifier = Modifier, surClic: () -> Unit) {
    Column(modifier.padding(horizontal = 16.dp)) {
        // Both the tab fill and its text colour are looked up in ReglesActu by media name and
        // wrapped in Color. Each media name therefore always gets the same pair.
        Onglet(
            article.media, Color(ReglesActu.couleur(article.media)),
            Modifier.padding(start = 12.dp).offset(y = 2.dp),
            couleurTexte = Color(ReglesActu.texte(article.media)),
        )
        Fiche(Modifier.fillMaxWidth(), onClick = surClic, descriptionClic = "lire l'article") {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The date and the short chapô are drawn only when not empty. The date is
                // formatted by Format.dateCourte.
                if (article.date.isNotEmpty()) Text(Format.dateCourte(article.date), style = Texte.legende)
                Text(article.titre, style = Texte.titre(20))
                if (article.chapoCourt.isNotEmpty()) Text(article.chapoCourt, style = Texte.corps)
            }
        }
    }
}

/** L'attente d'un contenu encore en chargement. */
@Composable
fun AttenteCitation(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The spinner sits centred across the full width in ink, with a 2.dp stroke.
        CircularProgressIndicator(color = QI.encre, strokeWidth = 2.dp)
    }
}
