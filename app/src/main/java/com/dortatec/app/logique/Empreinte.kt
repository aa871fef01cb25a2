package com.dortatec.app.logique

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * L'empreinte d'un modèle : une courbe fermée en texte SVG, un point par
 * tâche notée, à distance du centre selon son score. Un score manquant ne
 * donne pas de point : il laisse un trait à la place de sa tâche.
 */
object Empreinte {
    /** L'ordre fixe des dix axes, dans le sens des aiguilles d'une montre. */
    val ORDRE_TACHES = listOf(
        "raisonnement", "code", "agents", "usage", "maths",
        "sciences", "francais", "vision", "ecriture", "web",
    )

    /** Le rayon d'un score au plafond. */
    const val R = 32.0

    /** Le rayon d'un score de 100. */
    val RAYON_100 = (100.0 - BAS) / (HAUT - BAS) * R

    /** Le plancher et le plafond des scores. */
    private const val BAS = 50.0
    private const val HAUT = 110.0

    /** Les textes d'une silhouette : la courbe, et les traits des tâches manquantes. */
    data class Trace(val d: String, val trous: String)

    /**
     * La silhouette d'un modèle, en texte SVG. Du centre, vers chaque tâche,
     * on pose un point selon son score ; une tâche manquante, elle, marque un
     * trait depuis le centre. Entre les points, une courbe de Catmull-Rom
     * convertie en courbe de Bézier. [bout] est la longueur de ces traits.
     */
    fun trace(scores: List<Double?>, bout: Double = 35.0): Trace {
        /**
         * Ten scores give one axis every 36 degrees. An empty list gives an empty Trace.
         */
        val n = scores.size
        val pts = mutableListOf<DoubleArray>()
        val trous = mutableListOf<String>()
        for (i in 0 until n) {
            // SVG's y axis points down, so starting at -π/2 puts axis 0 at the top and rising
            // angles turn clockwise. With ten axes, i = 1 sits at -54°.
            val a = 2 * Math.PI * i / n - Math.PI / 2   // 0 en haut, horaire
            val s = scores[i]
            // The mark starts 2 units out, leaving the centre clear, and runs to bout.
            if (s == null) {
                // Une tâche manquante : un trait depuis le centre, pas un point.
                trous.add(
                    "M${f(2 * cos(a))} ${f(2 * sin(a))}" +
                        "L${f(cos(a) * bout)} ${f(bout * sin(a))}"
                )
            } else {
                // Sous le plancher, le rayon reste nul ; au-delà du plafond, il est borné.
                val t = max(0.0, (min(s, HAUT) - BAS) / (HAUT - BAS))
                // A score of 80 gives t = 0.5 and r = 16. A score of 100 gives about 26.7.
                // Anything from 110 up gives 32.
                val r = t * R
                pts.add(doubleArrayOf(cos(a) * r, sin(a) * r))
            }
        }
        /**
         * Only present scores become points, so the curve joins neighbours across a missing task.
         */
        val m = pts.size
        if (m < 3) {
            // Moins de trois points : des rayons depuis le centre, pas de courbe.
            val path = pts.joinToString("") { "M0 0L${f(it[0])} ${f(it[1])}" }
            return Trace(path, trous.joinToString(""))
        }
        val d = StringBuilder()
        for (i in 0 until m) {
            val p0 = pts[(i - 1 + m) % m]
            val p1 = pts[i]
            val p2 = pts[(i + 1) % m]
            val p3 = pts[(i + 2) % m]
            if (i == 0) d.append("M${f(p1[0])} ${f(p1[1])}")
            // Each Bézier control point moves a sixth of the chord between the neighbours on
            // either side.
            val c1x = p1[0] + (p2[0] - p0[0]) / 6
            val c1y = p1[1] + (p2[1] - p0[1]) / 6
            val c2x = p2[0] - (p3[0] - p1[0]) / 6
            val c2y = p2[1] - (p3[1] - p1[1]) / 6
            d.append("C${f(c1x)} ${f(c1y)}")
                .append(" ${f(c2x)} ${f(c2y)}")
                .append(" ${f(p2[0])} ${f(p2[1])}")
        }
        d.append('Z')
        return Trace(d.toString(), trous.joinToString(""))
    }

    /** Une coordonnée au dixième, arrondie au plus proche. */
    fun f(x: Double): String = if (x < 0) "-${f(-x)}"
        else BigDecimal(x).setScale(1, RoundingMode.HALF_UP).toPlainString()
}
