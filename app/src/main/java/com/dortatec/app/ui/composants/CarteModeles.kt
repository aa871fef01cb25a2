/*
 * Draws a framed, fixed-height map of models: a closed perimeter and dashed openings as polylines,
 * then one marker per point, then name labels and two axis captions. Polyline strings are parsed
 * into fractions (x/1000, y/600), and point coordinates are divided by 100. Both are remembered
 * per input and scaled to the canvas size at draw time. When motion is active, an Animatable runs
 * from 0 to 1 and reveals the points in list order; otherwise all of them show at once. Miniature
 * mode skips the ruled lines, labels and captions.
 */
package com.dortatec.app.ui.composants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.Carte
import com.dortatec.app.ui.theme.LocalMouvement
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import kotlin.math.roundToInt

/**
 * Reads space-separated "x,y" pairs. For example, "500,300 1000,600" gives (0.5, 0.5) and (1, 1).
 * Tokens without exactly one comma, such as the empty ones from double spaces, are dropped. A
 * non-numeric part makes toFloat throw.
 */
private fun polyligne(s: String): List<Offset> =
    s.trim().split(" ").mapNotNull {
        val p = it.split(",")
        if (p.size == 2) Offset(p[0].toFloat() / 1000f, p[1].toFloat() / 600f) else null
    }

/**
 * Carte des modèles : périmètre fermé et ouvertures tracés, puis un point par
 * modèle, apparaissant dans l'ordre de la liste. Départ ↑ / sortie →,
 * avec-ouvertures = jaune, provisoires = pointillé.
 */
@Composable
fun CarteModeles(
    carte: Carte,
    modifier: Modifier = Modifier,
    hauteur: Dp = 230.dp,
    /**
     * Miniature : sans lignes Bristol ni étiquettes, traits et points plus fins.
     */
    miniature: Boolean = false,
) {
    val mouvement = LocalMouvement.current
    // Starts at 0 only when motion is active, so the points can be revealed progressively.
    // Otherwise it starts at 1 and every point is visible on the first frame.
    val apparition = remember { Animatable(if (mouvement.actif) 0f else 1f) }
    // Keyed on Unit, so the animation runs once when the map enters composition and does not
    // restart when carte changes.
    LaunchedEffect(Unit) {
        if (mouvement.actif) {
            // The tween lasts three times mouvement.rangement, in milliseconds.
            apparition.animateTo(1f, tween(mouvement.rangement * 3))
        }
    }
    // Géométrie pré-parsée, mémorisée avant le BoxWithConstraints.
    val fermeeLignes = remember(carte.fermee) { polyligne(carte.fermee) }
    val ouverteLignes = remember(carte.ouverte) { polyligne(carte.ouverte) }
    // Percentages become fractions. The Triple keeps the source point so its genre and grand flags
    // are available while drawing.
    val positions = remember(carte.points) {
        carte.points.map { Triple(it.x.toFloat() / 100f, it.y.toFloat() / 100f, it) }
    }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(hauteur)
            .border(2.dp, QI.encre)
            .then(if (miniature) Modifier else Modifier.lignesBristol(46.dp))
            .semantics(mergeDescendants = false) { contentDescription = carte.resume },
    ) {
        // Canvas : périmètre fermé (encre pleine) + ouvertures (bleu roi pointillé).
        Canvas(Modifier.fillMaxSize()) {
            // With no bounds given, this clips to the whole canvas, so strokes and markers near
            // the edge cannot spill outside the box.
            clipRect {
                fun trace(l: List<Offset>, c: Color, tirets: Boolean) {
                    // An empty list draws nothing. A single point yields a path with only a
                    // moveTo.
                    if (l.isEmpty()) return
                    val p = Path()
                    p.moveTo(l[0].x * size.width, l[0].y * size.height)
                    for (o in l.drop(1)) p.lineTo(o.x * size.width, o.y * size.height)
                    drawPath(
                        p,
                        c,
                        style = Stroke(
                            width = (if (miniature) 2.5f else 3f) * density,
                            join = StrokeJoin.Round,
                            pathEffect = if (tirets) {
                                // Dashes of 7 units on and 5 off, scaled by density so they look
                                // the same across screens.
                                PathEffect.dashPathEffect(floatArrayOf(7f * density, 5f * density))
                            } else {
                                null
                            },
                        ),
                    )
                }
                trace(fermeeLignes, QI.encre, false)
                trace(ouverteLignes, QI.bleuRoi, true)
                // Points : ouverts (carré jaune), provisoires (cercle pointillé) ou ordinaires
                val total = positions.size.coerceAtLeast(1)
                positions.forEachIndexed { idx, (nx, ny, pt) ->
                    // apparition séquentielle : point n visible si n/total ≤ progression
                    if (apparition.value < idx.toFloat() / total) return@forEachIndexed
                    val c = Offset(size.width * nx, size.height * ny)
                    // Miniature markers use one small radius. Otherwise grand points get 6 and the
                    // rest 4.5, all scaled by density.
                    val r = (if (miniature) 3.5f else if (pt.grand) 6f else 4.5f) * density
                    val sw = (if (miniature) 1.5f else 2f) * density
                    when (pt.genre) {
                        "ouvert" -> {
                            // The yellow fill is drawn first so that the ink outline on the next
                            // line stays on top of it.
                            drawRect(QI.jaune, topLeft = c - Offset(r, r), size = Size(r * 2, r * 2))
                            drawRect(QI.encre, topLeft = c - Offset(r, r), size = Size(r * 2, r * 2), style = Stroke(sw))
                        }
                        "provisoire" -> drawCircle(
                            QI.encre, r, c, style = Stroke(
                                sw, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f * density, 2f * density)),
                            ),
                        )
                        else -> { drawCircle(QI.bleu, r, c); drawCircle(QI.encre, r, c, style = Stroke(sw)) }
                    }
                }
            }
        }
        // Miniature mode ends after the canvas, so there are no labels or axis captions.
        if (miniature) return@BoxWithConstraints
        // Étiquettes des modèles : placement absolu, bornées dans le cadre
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        carte.etiquettes.forEach { et ->
            val ex = et.px.toFloat() / 100f * w
            val ey = et.py.toFloat() / 100f * h
            Text(
                et.nom,
                Modifier
                    .layout { mesurable, c ->
                        val p = mesurable.measure(c.copy(minWidth = 0, maxWidth = w))
                        // Side "g" puts the label to the left of its anchor, otherwise to the
                        // right. It is then clamped 2 px inside the frame. For example, with w =
                        // 400 and a 60 px label at ex = 390 on the right side, x is clamped to
                        // 338. A label wider than the frame starts at 2 px.
                        val x = (if (et.cote == "g") ex - p.width - 4.dp.toPx() else ex + 6.dp.toPx())
                            .coerceAtMost((w - p.width - 2).toFloat()).coerceAtLeast(2f)
                        // The label sits 4 dp above its anchor and is clamped 2 px inside the
                        // frame. With ey = 10 and a 20 px label, y goes negative and is raised to
                        // 2.
                        val y = (ey - p.height - 4.dp.toPx()).coerceAtMost((h - p.height - 2).toFloat()).coerceAtLeast(2f)
                        // The layout claims the whole box, so x and y act as absolute coordinates
                        // within it.
                        layout(c.maxWidth, c.maxHeight) { p.place(x.roundToInt(), y.roundToInt()) }
                    }
                    .background(QI.papier).border(2.dp, QI.encre).padding(horizontal = 6.dp, vertical = 1.dp),
                maxLines = 1,
                style = Texte.petit.copy(fontSize = 12.sp, fontWeight = FontWeight.ExtraBold),
            )
        }
        // Légendes des axes SCORE ↑ / SORTIE → sur fond papier
        Text(
            "SCORE ↑",
            Modifier.padding(start = 4.dp, top = 3.dp).background(QI.papier).padding(horizontal = 2.dp),
            style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold),
        )
        Text(
            "SORTIE →",
            Modifier
                .layout { m, c ->
                    val p = m.measure(c.copy(minWidth = 0))
                    // Also takes the full box, so the caption is placed at the bottom-right
                    // corner, 4 dp from the right edge and 3 dp from the bottom.
                    layout(c.maxWidth, c.maxHeight) {
                        p.place(c.maxWidth - p.width - 4.dp.roundToPx(), c.maxHeight - p.height - 3.dp.roundToPx())
                    }
                }
                .background(QI.papier).padding(horizontal = 2.dp),
            style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold),
        )
    }
}
