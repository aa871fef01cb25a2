package com.dortatec.app.ui.ecrans

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Chaque pièce du bandeau est posée à sa position d'ancrage (places, mise à l'échelle par k). Seule
 * contrainte HORS de l'ancrage : les pièces à partir de la troisième sont posées au plus haut 18dp
 * au-dessus du bas de la première et 46dp au-dessus du bas de la deuxième, pour qu'elles se recouvrent. */
internal class BandeauPolicy(private val places: List<Triple<Float, Float, Float>>, private val k: Float) : MeasurePolicy {
    /**
     * places needs an entry for each measured piece, and from the third piece on, the first two
     * pieces are read.
     */
    override fun MeasureScope.measure(mesurables: List<Measurable>, contraintes: Constraints): MeasureResult {
        // Height is unbounded so each piece keeps its natural height, while width stays capped.
        val libres = contraintes.copy(minWidth = 0, minHeight = 0, maxHeight = Constraints.Infinity)
        val fiches = mesurables.map { it.measure(libres) }
        val recouvrement = 18.dp.roundToPx()              // recouvrement garanti avec la première pièce
        // POSITION HORIZONTALE (x) = ancre de la fiche, bornée pour que la fiche ne dépasse pas à droite.
        val x = List(fiches.size) { i ->
            minOf((places[i].first * k).dp.roundToPx(), maxOf(contraintes.maxWidth - fiches[i].width, 0))
        }
        // Y : chaque fiche depuis son ancre ; à partir de l'index 2, ≥ bas(0) et bas(1) moins le recouvrement.
        val y = IntArray(fiches.size)
        for (i in fiches.indices) {
            val py = (places[i].second * k).dp.roundToPx()
            val contre = if (i >= 2)
                // Loop order matters because y[0] and y[1] are already final here. At density 1, a
                // first piece at 0 that is 100px tall sets a floor of 82.
                maxOf(y[0] + fiches[0].height - recouvrement, y[1] + fiches[1].height - 46.dp.roundToPx())
            else Int.MIN_VALUE
            y[i] = maxOf(py, contre)
        }
        // With no pieces, the height is 0.
        val hauteur = fiches.indices.maxOfOrNull { y[it] + fiches[it].height } ?: 0
        return layout(contraintes.maxWidth, hauteur) {
            fiches.forEachIndexed { i, p -> p.placeRelative(x[i], y[i]) }
        }
    }
}
