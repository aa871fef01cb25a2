package com.dortatec.app.logique

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer
import java.util.Locale
import kotlin.math.floor

/**
 * La mise en mots des nombres à la française : virgule décimale, milliers
 * groupés par des espaces fines insécables (U+202F), et l'ordre alphabétique
 * français.
 */
object Francais {
    const val FINE = "\u202F"

    private val CHIFFRES =
        listOf("zéro", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf", "dix")

    /** Le nombre arrondi à [decimales] décimales, virgule française, milliers groupés. */
    fun nombre(v: Double, decimales: Int = 1): String {
        // 1.0 / -0.0 is negative infinity, so negative zero also gets its sign: -0.0 gives "-0,0".
        // The recursive call then sees +0.0 and stops.
        if (v < 0 || (v == 0.0 && 1.0 / v < 0)) return "-" + nombre(-v, decimales)
        // v.toString() gives the shortest decimal, so 2.675 rounds to "2,68" at two places. NaN
        // and infinities throw NumberFormatException.
        val arrondi = BigDecimal(v.toString())
            .setScale(decimales, RoundingMode.HALF_UP)
            .toPlainString()
        val entier = arrondi.substringBefore('.')
        val reste = if (arrondi.contains('.')) "," + arrondi.substringAfter('.') else ""
        return groupe(entier) + reste
    }

    /** La même chose, en gommant les zéros de fin des décimales. */
    fun nombreCourt(v: Double, max: Int = 1): String {
        if (v < 0) return "-" + nombreCourt(-v, max)
        // toPlainString after stripTrailingZeros turns 100.0 into "100", not "1E+2". 2.5 at two
        // places gives "2,5".
        val arrondi = BigDecimal(v.toString())
            .setScale(max, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
        val entier = arrondi.substringBefore('.')
        val reste = if (arrondi.contains('.')) "," + arrondi.substringAfter('.') else ""
        return groupe(entier) + reste
    }

    /** Le nombre brut, sans décimale s'il est entier. */
    fun brut(v: Double): String = if (v == floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()

    /** Le pourcentage : l'espace insécable avant le symbole, comme le veut FR. */
    fun pourcent(v: Double, max: Int = 0): String = "${nombreCourt(v, max)}${FINE}%"

    /** Le prix : deux décimales sous 10 €, une sous 100 €, aucune au-delà. */
    fun euros(v: Double): String {
        // The band is chosen on the unrounded value: 9.999 gives "10,00 €", and 42.25 gives "42,3
        // €".
        val mx = if (v < 10) 2 else if (v < 100) 1 else 0
        return "${nombre(v, mx)}${FINE}€"
    }

    fun prixCourt(v: Double): String {
        // 5.0 gives "5 €" and 5.5 gives "5,50 €".
        val s = nombre(v, if (v < 10) 2 else 0)
        // On gomme ",00" pour ne garder que le nombre propre et son euro.
        val simple = if (s.endsWith(",00")) s.removeSuffix(",00") else s
        return "$simple${FINE}€"
    }

    /** 0 à 10 lus en français ; au-delà, le chiffre suffit. */
    fun enLettres(n: Int): String =
        CHIFFRES.getOrNull(n) ?: n.toString()

    /** Capitaliser : "une trace" devient "Une trace". */
    fun majuscule(s: String): String =
        if (s.isNotEmpty()) s[0].toString().uppercase(Locale.ROOT) + s.substring(1) else s

    /** L'énumération naturelle : "un", "un et deux", "un, deux et trois". */
    fun liste(noms: List<String>): String = when (noms.size) {
        0, 1 -> noms.joinToString("")
        else -> noms.dropLast(1).joinToString(", ") + " et " + noms.last()
    }

    /** Le mot et son s, avec un 0 invariable : "0 solution", "1 solution", "2 solutions". */
    fun pluriel(n: Int, mot: String): String = "$n $mot" + (if (n > 1) "s" else "")

    /** Une date : "26 juin 2026", "1er janvier 2026". */
    fun dateLongue(iso: String): String = Format.dateLongue(iso)

    /**
     * This takes bare digits only, so callers strip the sign first.
     */
    private fun groupe(chiffres: String): String =
        chiffres.reversed().chunked(3).joinToString(FINE).reversed()

    // MARK: Ordre alphabétique français

    /**
     * Le classement alphabétique français, en trois niveaux. D'abord le mot :
     * blancs, puis ponctuation, chiffres, lettres de base (les accents gommés,
     * sans égard à la casse), et le reste par code. Ensuite les accents : la
     * lettre sans accent avant la lettre accentuée. Enfin la casse : minuscule
     * avant majuscule.
     */
    private fun primaire(c: Char): Long {
        // This is the first character of the NFD form, lowercased, so "É" gives "e".
        val d = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)[0].lowercaseChar()
        return when {
            // Each class sits in its own million band. Char codes stay below 65 536, so the bands
            // never overlap.
            c.isWhitespace() -> 0L
            // Punctuation sorts by its position in PONCTUATION.
            PONCTUATION.indexOf(c) >= 0 -> PONCTUATION.indexOf(c) + 1_000_000L
            c in '0'..'9' -> (c - '0') + 2_000_000L
            d.isLetter() -> 3_000_000L + d.code
            else -> 4_000_000L + c.code    // le reste, par code
        }
    }

    private const val PONCTUATION = "_-,;:!?.'\"()[]{}@*/\\&#%`^+<=>|~$"

    private fun accentue(c: Char): Boolean {
        val d = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)
        return d.length > 1   // une base et au moins une marque combinante
    }

    private fun compareFrancais(a: String, b: String): Int {
        // Niveau 1 : le mot, les accents gommés à la base.
        for (i in 0 until minOf(a.length, b.length)) {
            val diff = primaire(a[i]).compareTo(primaire(b[i]))
            if (diff != 0) return diff
        }
        // A primary difference wins before length. A prefix sorts first, so "art" comes before
        // "arts".
        if (a.length != b.length) return a.length - b.length
        // Niveau 2 : les accents, sans accent avant accentué.
        for (i in a.indices) {
            val diff = accentue(a[i]).compareTo(accentue(b[i]))
            if (diff != 0) return diff
        }
        // Niveau 3 : minuscule avant majuscule.
        for (i in a.indices) {
            // false sorts before true, so "paris" comes before "Paris".
            val diff = a[i].isUpperCase().compareTo(b[i].isUpperCase())
            if (diff != 0) return diff
        }
        // Strings differing only in which accent they carry, such as "é" and "è", compare equal.
        // sortedWith is stable and keeps their input order.
        return 0
    }

    /** Le comparateur à donner à sortedWith / compareBy pour ranger en français. */
    val ordreFrancais: Comparator<String> = Comparator { a, b -> compareFrancais(a, b) }
}
