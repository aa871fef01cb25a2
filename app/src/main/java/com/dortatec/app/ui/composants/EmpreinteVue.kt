package com.dortatec.app.ui.composants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.Modele
import com.dortatec.app.logique.Empreinte
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.theme.Chemins
import com.dortatec.app.ui.theme.LocalMouvement
import com.dortatec.app.ui.theme.QI

/**
 * Noms des 10 branches de l'empreinte, dans l'ordre des scores, pour la
 * description accessible.
 */
private val NOMS_BRANCHES = listOf(
    "raisonnement", "code", "agents", "usage", "maths",
    "sciences", "français", "vision", "écriture", "web",
)

/**
 * Indexes past the ten names get an empty name. Fewer scores give a shorter list.
 */
fun descriptionEmpreinte(scores: List<Double?>): String =
    "Empreinte : " + scores.mapIndexed { i, s ->
        "${NOMS_BRANCHES.getOrElse(i) { "" }} ${Format.score(s)}"
    }.joinToString(", ")

/** Jaune pour un modèle ouvert, bleu sinon. */
fun aplat(m: Modele): Color = if (m.ouvert == true) QI.jaune else QI.bleu

/**
 * L'empreinte d'un modèle : les scores de ses tâches tracés en chemin, un
 * aplat derrière la trame si le modèle a un rang général, la trame seule en
 * tirets sinon (provisoire).
 *
 * @param trait épaisseur de la trame.
 * @param fondTrous couleur des entailles qui trouent l'aplat.
 * @param cercle100 trace le cercle de rayon RAYON_100 en tirets fins.
 * @param grandit apparition en grossissement (de 0,6 à 1) quand le mouvement
 *   est actif.
 * @param decrire ajoute la description accessible de l'empreinte.
 */
@Composable
fun EmpreinteModele(
    m: Modele,
    modifier: Modifier = Modifier,
    taille: Dp = 40.dp,
    trait: Float = 3f,
    fondTrous: Color = QI.papier,
    grandit: Boolean = false,
    cercle100: Boolean = false,
    decrire: Boolean = true,
) {
    // Recomputed when the model's task scores change.
    val scores = remember(m.taches) { m.taches.map { it?.score } }
    // Keyed on the scores, so the trace always matches the scores it was built from.
    val trace = remember(scores) { Empreinte.trace(scores) }
    EmpreinteDessin(
        d = trace.d,
        trous = trace.trous,
        modifier = modifier,
        taille = taille,
        remplissage = aplat(m),
        provisoire = m.general?.rang == null,
        trait = trait,
        fondTrous = fondTrous,
        cercle100 = cercle100,
        grandit = grandit,
        description = if (decrire) descriptionEmpreinte(scores) else null,
    )
}

/**
 * Le dessin seul, à partir des chemins déjà calculés ; EmpreinteModele le
 * choisit et l'habille pour un modèle.
 */
@Composable
fun EmpreinteDessin(
    d: String,
    trous: String,
    modifier: Modifier = Modifier,
    taille: Dp = 40.dp,
    remplissage: Color = QI.bleu,
    provisoire: Boolean = false,
    trait: Float = 3f,
    fondTrous: Color = QI.papier,
    cercle100: Boolean = false,
    grandit: Boolean = false,
    description: String? = null,
) {
    // Chemins parsés une fois par donnée.
    val chemin = remember(d) { Chemins.de(d) }
    // A blank string gives no notches, and no parsing is done.
    val entailles = remember(trous) { if (trous.isBlank()) null else Chemins.de(trous) }
    // Échelle animée de 0,6 à 1 sur un easing qui dépasse, quand le mouvement
    // est actif ; sinon 1 d'emblée.
    val m = LocalMouvement.current
    // Keyed on d, so a new path restarts the scale. When it will not animate, it starts at 1 so
    // the first frame is already full size.
    val echelle = remember(d) { Animatable(if (grandit && m.actif) 0.6f else 1f) }
    if (grandit && m.actif) {
        // Runs once per path. It lasts m.rangement + 120 ms. The easing's 1.3 control point
        // carries the scale past 1 before it settles back.
        LaunchedEffect(d) {
            echelle.animateTo(
                1f,
                tween(m.rangement + 120, easing = CubicBezierEasing(0.3f, 1.3f, 0.5f, 1f)),
            )
        }
    }
    // The description is added to semantics only when present.
    Canvas(
        modifier.size(taille).then(
            if (description != null) Modifier.semantics { contentDescription = description }
            else Modifier,
        ),
    ) {
        // Repère 76×76 centré sur le milieu du canvas, mis à l'échelle animée.
        val facteur = size.minDimension / 76f * echelle.value
        // Moves the origin to the centre, so the paths' coordinates sit around 0 within ±38. For
        // an 80 px canvas the factor is 80/76 ≈ 1.05 at rest and about 0.63 at the start.
        translate(size.width / 2f, size.height / 2f) {
            scale(facteur, facteur, Offset.Zero) {
                if (cercle100) {
                    drawCircle(
                        color = QI.encre,
                        radius = Empreinte.RAYON_100.toFloat(),
                        center = Offset.Zero,
                        style = Stroke(
                            width = 0.8f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 2f)),
                        ),
                    )
                }

                // Aplat décalé de 3 sous la trame.
                if (!provisoire) {
                    // Offset by 3 units of the 76 frame and drawn before the outline, so the
                    // outline stays on top.
                    translate(3f, 3f) {
                        drawPath(chemin, remplissage)
                    }
                }

                // Dashed 4 on, 3 off when provisional, and solid otherwise.
                drawPath(
                    path = chemin,
                    color = QI.encre,
                    style = Stroke(
                        width = trait,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = if (provisoire) PathEffect.dashPathEffect(floatArrayOf(4f, 3f)) else null,
                    ),
                )

                // Entailles tracées dans la couleur du fond.
                entailles?.let { drawPath(it, fondTrous, style = Stroke(width = 5f)) }
            }
        }
    }
}
