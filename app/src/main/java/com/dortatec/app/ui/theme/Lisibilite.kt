/*
 * Lists named text and background colour pairs and measures their contrast ratio. Colours are
 * 0xAARRGGBB values held in Long. FONDS holds the backgrounds, one of them made by blending two
 * colours with melange. PAIRES pairs both inks with every background, then adds the media colours
 * and a few fixed pairs. contraste compares the luminance of the two colours.
 */
package com.dortatec.app.ui.theme

import com.dortatec.app.donnees.CouleursMedias

// Paires texte/fond nommées, dont on mesure le contraste

object Lisibilite {

    data class Paire(val nom: String, val texte: Long, val fond: Long)

    const val PAPIER = 0xFFFFF6E8
    const val ENCRE = 0xFF1A1026
    const val ENCRE2 = 0xFF4A3950
    const val ROUGE = 0xFFD6246E

    val FONDS: Map<String, Long> = mapOf(
        "papier" to PAPIER, "kraft" to 0xFFF3EADB,
        "kraft foncé" to 0xFFF1E4CF,
        "chrome" to 0xFFEBDFC9,
        "survol" to 0xFFDDF0FF, "bleu" to 0xFF6CC4FF,
        "jaune" to 0xFFFFD84A, "menthe" to 0xFF8EF0B0, "hachure" to 0xFFE8DCC8,
        "raisonnement" to 0xFFFFB27A, "agents" to 0xFFFF9E9E, "usage" to 0xFFC9F27A,
        "maths" to 0xFF8FD8FF, "sciences" to 0xFF6EE7D8,
        "français" to 0xFFB8B0FF, "vision" to 0xFFFFA8E8, "web" to 0xFFE0A8FF,
        "données" to 0xFFD9C3A5,
        // kraft mêlé de 7 % d'encre
        "kraft tramé" to melange(0xFFF3EADB, ENCRE, 0.07))

    // Les encres × fonds, les couleurs média, puis quelques paires nommées
    val PAIRES: List<Paire> = buildList {
        // Each background gives two pairs, one per ink, in FONDS insertion order.
        FONDS.forEach { (f, fd) ->
            add(Paire("encre sur $f", ENCRE, fd))
            add(Paire("encre 2 sur $f", ENCRE2, fd))
        }
        addAll(CouleursMedias.TOUS.map { (k, c) -> Paire("texte sur $k", c.texte, c.fond) })
        add(Paire("papier sur encre", PAPIER, ENCRE))
        add(Paire("rouge « Nouveau » sur papier", ROUGE, PAPIER))
        add(Paire("papier sur rouge (pastille Actu)", PAPIER, ROUGE))
        add(Paire("logo Ombelle bleu sur papier", 0xFF0F00A4, PAPIER))
        add(Paire("jaune sur encre (action d'un message)", FONDS.getValue("jaune"), ENCRE))
    }

    /**
     * Takes the 8-bit channel at shift s from each colour and rounds the weighted mix. Example:
     * kraft red 243 and ink red 26 at t = 0.07 give 227.81, which rounds to 228.
     */
    private fun melangeMix(a: Long, t: Double, b: Long, s: Int): Long {
        fun c(v: Long) = ((v shr s) and 0xFF)
        return Math.round(c(a) * (1 - t) + c(b) * t)
    }

    // Mélange canal par canal (t = part de b), résultat opaque
    fun melange(a: Long, b: Long, t: Double): Long =
        0xFF000000L or (melangeMix(a, t, b, 16) shl 16) or (melangeMix(a, t, b, 8) shl 8) or
            melangeMix(a, t, b, 0)

    private fun luminanceLineaire(v: Long): Double {
        val c = v / 255.0
        // Converts the channel from the sRGB curve to linear light, with a linear segment below
        // the threshold.
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    // Luminance relative ; l'alpha est ignoré
    fun luminance(argb: Long): Double =
        0.2126 * luminanceLineaire((argb shr 16) and 0xFF) +
            0.7152 * luminanceLineaire((argb shr 8) and 0xFF) +
            0.0722 * luminanceLineaire(argb and 0xFF)

    fun contraste(a: Long, b: Long): Double {
        val (la, lb) = luminance(a) to luminance(b)
        // Argument order doesn't matter. The 0.05 offset keeps a black colour from dividing by
        // zero, so the ratio runs from 1 (same colours) to 21 (black and white).
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05)
    }
}
