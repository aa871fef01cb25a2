/*
 * Supplies Modifier extensions that paint in drawBehind: dot grids, diagonal hatching, dashed
 * frames, hard offset shadows and ruled lines. Each one computes its shapes at draw time from the
 * current size. None of them changes measurement or layout.
 */
package com.dortatec.app.ui.composants

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dortatec.app.ui.theme.QI

/** Pas de la trame de points. */
private val PAS_TRAME = 24.dp

/** Des points réguliers de [couleur] ; [plein] pose d'abord un fond de [couleur] sous des points d'encre. */
fun Modifier.trame(couleur: Color, opacite: Float = 0.12f, plein: Boolean = false): Modifier = drawBehind {
    // With plein, the background is painted first and the dots switch to ink. Otherwise the dots
    // take couleur itself.
    if (plein) drawRect(couleur)
    val point = (if (plein) QI.encre else couleur).copy(alpha = opacite)
    val pas = PAS_TRAME.toPx()
    // The grid starts half a step in. With the 24.dp step, dots fall at 12, 36, 60 dp and so on.
    // Each loop stops before the edge.
    var y = pas / 2
    while (y < size.height) {
        var x = pas / 2
        while (x < size.width) { drawCircle(point, 1.5.dp.toPx(), Offset(x, y)); x += pas }
        y += pas
    }
}

/** Le fond kraft de l'appli, tramé de points d'encre. */
fun Modifier.trameKraft(): Modifier = background(QI.kraft).trame(QI.encre, opacite = 0x12 / 255f)

/** Des hachures obliques : la case sans valeur. */
fun Modifier.hachure(): Modifier = drawBehind {
    drawRect(QI.hachure)
    val pas = 6.dp.toPx()
    // x starts at minus the height, so the first 45° stroke, from (x, height) to (x + height, 0),
    // already reaches the bottom-left corner. Strokes repeat every 6.dp.
    var x = -size.height
    while (x < size.width) {
        drawLine(QI.encre.copy(alpha = 0.25f), Offset(x, size.height), Offset(x + size.height, 0f), 1.dp.toPx())
        x += pas
    }
}

/** Un contour en tirets de [couleur] ; [tirets] donne le tiret et le blanc, en dp. */
fun Modifier.contourPointille(couleur: Color, epaisseur: Dp = 1.5.dp, tirets: Pair<Float, Float> = 6f to 4f): Modifier =
    drawBehind {
        val e = epaisseur.toPx()
        // The rectangle is inset by half the stroke, so a stroke centred on its edge stays inside
        // the bounds. With 1.5.dp the inset is 0.75.dp.
        drawRect(
            couleur, Offset(e / 2, e / 2), size.copy(size.width - e, size.height - e),
            style = Stroke(e, pathEffect = PathEffect.dashPathEffect(floatArrayOf(tirets.first.dp.toPx(), tirets.second.dp.toPx()))),
        )
    }

/** Une ombre dure d'encre, décalée de [decalage] vers la droite et de [kY] vers le bas. */
fun Modifier.ombreDure(decalage: Dp, forme: Shape = RectangleShape, kY: Dp = decalage): Modifier =
    if (decalage <= 0.dp && kY <= 0.dp) this else drawBehind {
        // The shape's outline at the node's size is shifted right by decalage and down by kY, then
        // filled with ink. The content drawn over it hides all but the offset strip.
        val contour = forme.createOutline(size, layoutDirection, this)
        translate(decalage.toPx(), kY.toPx()) { drawOutline(contour, QI.encre) }
    }

/** Les lignes bleues d'une fiche bristol, tous les [pas]. */
fun Modifier.lignesBristol(pas: Dp): Modifier = drawBehind {
    val p = pas.toPx()
    // The first rule is drawn one step down, not at 0, so the top edge has no line.
    var y = p
    while (y < size.height) {
        drawLine(QI.bleu.copy(alpha = 0.35f), Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
        y += p
    }
}
