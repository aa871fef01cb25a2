package com.dortatec.app.ui.theme

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dortatec.app.BuildConfig
import com.dortatec.app.logique.Drapeaux

/** Pictogrammes dont le trait est dessiné en tirets. */
val PICTOS_TIRETS = setOf("poids_inconnu")

/** Tables de couleurs prêtes à dessiner — la donnée est dans la logique. */
private val DRAPEAUX: Map<String, List<Pair<String, Color>>> =
    Drapeaux.TABLE.mapValues { (_, liste) -> liste.map { (s, c) -> s to Color(c) } }

/**
 * Un pictogramme de l'appli, tracé depuis `PICTOS_CHEMINS` sur une grille 24×24.
 * `remplissage` le dessine aussi plein ; les noms de `PICTOS_TIRETS` ont un trait en tirets.
 * Un nom sans tracé retombe sur `ui_info`.
 */
@Composable
fun Picto(
    nom: String,
    modifier: Modifier = Modifier,
    taille: Dp = 22.dp,
    couleur: Color = QI.encre,
    trait: Float = 2.2f,
    remplissage: Color? = null,
) {
    val d = PICTOS_CHEMINS[nom] ?: run {
        if (BuildConfig.DEBUG) Log.w("DortaTec", "Pictogramme sans tracé : « $nom »")
        // getValue throws if "ui_info" itself has no path.
        PICTOS_CHEMINS.getValue("ui_info")
    }
    // Keyed on the path data, so the path is only reparsed when the shape changes.
    val chemin = remember(d) { Chemins.de(d) }
    Canvas(modifier.size(taille)) {
        // The 24-unit grid is scaled to the smaller side. The stroke width is scaled too, so trait
        // is in grid units.
        val k = size.minDimension / 24f
        withTransform({ scale(k, k, Offset.Zero) }) {
            // The fill is drawn first so the outline stays on top.
            remplissage?.let { drawPath(chemin, it) }
            drawPath(
                chemin, couleur,
                style = Stroke(
                    trait, cap = StrokeCap.Round, join = StrokeJoin.Round,
                    pathEffect = if (nom in PICTOS_TIRETS) PathEffect.dashPathEffect(floatArrayOf(3f, 3f)) else null,
                ),
            )
        }
    }
}

/** Un pictogramme de tâche (`taches_*`). */
fun pictoTache(id: String) = "taches_$id"

/**
 * Drapeau d'un pays, ou de deux pays « A et B » côte à côte. Un pays inconnu
 * donne un aplat avec un point d'interrogation. Le tout est encadré à l'encre.
 */
@Composable
fun Drapeau(pays: String?, modifier: Modifier = Modifier, largeur: Dp = 18.dp) {
    // « Chine et Singapour » : deux drapeaux côte à côte si les deux sont connus.
    val duo = pays?.split(" et ")?.map { it.trim() } ?: emptyList()
    // When both halves of "A et B" have a flag, the split wins, even if the full string also has
    // its own entry. Otherwise the whole name is looked up, so a plain country name works.
    val fusionne = if (duo.size == 2 && DRAPEAUX[duo[0]] != null && DRAPEAUX[duo[1]] != null) null
                   else DRAPEAUX[pays ?: ""]
    // True only for exactly two known countries. It is then always exclusive with fusionne.
    val verifie = duo.size == 2 && fusionne == null
                && DRAPEAUX[duo[0]] != null && DRAPEAUX[duo[1]] != null
    Canvas(modifier.size(largeur, largeur * 12f / 18f)) {
        val k = size.width / 18f
        fun dessine(liste: List<Pair<String, Color>>, dx: Float, sx: Float) {
            // Flags sit on an 18×12 grid. sx = 0.5 squeezes a flag into half the width, and dx = 9
            // moves the second one to the right half. For example, 36 px wide gives k = 2, so the
            // second flag starts at 18 px.
            withTransform({ translate(dx * k, 0f); scale(k * sx, k, Offset.Zero) }) {
                liste.forEach { (chemin, couleur) -> drawPath(Chemins.de(chemin), couleur) }
            }
        }
        when {
            verifie -> {
                dessine(DRAPEAUX.getValue(duo[0]), 0f, 0.5f)
                dessine(DRAPEAUX.getValue(duo[1]), 9f, 0.5f)
                // The ink bar is 1.2 wide, from 8.4 to 9.6, and is centred on the seam at 9.
                drawRect(
                    QI.encre, Offset(8.4f * k, 0f),
                    androidx.compose.ui.geometry.Size(1.2f * k, size.height),
                )
            }
            fusionne != null -> dessine(fusionne, 0f, 1f)
            else -> {
                drawRect(Color(0xFFC9B9A6))
                withTransform({ scale(k, k, Offset.Zero) }) {
                    drawPath(Chemins.de("M7.3 4.6a1.8 1.8 0 113 1.3c-.7.5-1.2.9-1.2 1.8M9.1 9.2v.1"),
                        QI.encre, style = Stroke(1.4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }
        // Cadre encre autour du drapeau.
        drawRect(QI.encre, Offset(k * 0.75f, 0.75f * k),
            androidx.compose.ui.geometry.Size(16.5f * k, 10.5f * k), style = Stroke(k * 1.5f))
    }
}

/** Nom du pictogramme pour l'icône d'un site ; `ui_info` par défaut. */
fun pictoSite(icone: String?): String = when (icone) {
    null, "" -> "ui_info"
    "poids_ouverts" -> "poids_ouverts"
    "poids_fermes" -> "poids_fermes"
    "portable", "pc_portable_rtx", "pc_portable_intel", "pc_portable_snapdragon" -> "ui_pc"
    "ryzen_ai_max" -> "ui_unifiee"
    "carte_graphique" -> "ui_gpu"
    "mac" -> "ui_unifiee"
    "nvidia" -> "ui_serveur"
    "prix" -> "ui_bench"
    "discussion" -> "taches_usage"
    "general" -> "taches_general"
    "web" -> "taches_web"
    "code" -> "taches_code"
    "agents" -> "taches_agents"
    "vision" -> "taches_vision"
    "sciences" -> "taches_sciences"
    "francais" -> "taches_francais"
    "ecriture" -> "taches_ecriture"
    "maths" -> "taches_maths"
    "raisonnement" -> "taches_raisonnement"
    "securite" -> "taches_securite"
    "usage" -> "taches_usage"
    "donnees" -> "taches_donnees"
    else -> if (icone != null && PICTOS_CHEMINS.containsKey(icone)) icone else "ui_info"
}

/**
 * Case à cocher dessinée : la coche si active, sinon un carré arrondi au trait.
 */
@Composable
fun CaseCoche(active: Boolean, modifier: Modifier = Modifier, taille: Dp = 16.dp) {
    if (active) {
        Picto("ui_coche", modifier, taille, trait = 2.8f)
    } else {
        Canvas(modifier.size(taille)) {
            // The empty box is 62 % of the smaller side and centred. Its stroke stays in dp
            // instead of grid units.
            val c = size.minDimension * 0.62f
            drawRoundRect(
                QI.encre2, Offset((size.width - c) / 2f, (size.height - c) / 2f),
                androidx.compose.ui.geometry.Size(c, c),
                androidx.compose.ui.geometry.CornerRadius(0.22f * c),
                style = Stroke(1.4.dp.toPx()),
            )
        }
    }
}
