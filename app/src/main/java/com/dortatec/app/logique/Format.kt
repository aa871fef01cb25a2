package com.dortatec.app.logique

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlin.math.floor

/**
 * La mise en forme des nombres et des dates pour l'affichage : la virgule
 * décimale française, l'espace fine insécable des milliers, et celle avant
 * les signes doubles et entre un nombre et son symbole.
 */
object Format {
    const val FINE = "\u202F"

    private val MOIS = listOf(
        "janvier", "février", "mars", "avril", "mai", "juin",
        "juillet", "août", "septembre", "octobre", "novembre", "décembre",
    )
    private val MOIS_COURTS = listOf(
        "janv.", "févr.", "mars", "avr.", "mai", "juin",
        "juil.", "août", "sept.", "oct.", "nov.", "déc.",
    )

    // MARK: Nombres

    /** Le score à une décimale, virgule française : "67,0", pas "67". */
    fun score(v: Double?): String = if (v == null) "non mesuré" else decimales(v, 1)

    /** Le nombre à n décimales avec sa virgule, sans unité. */
    fun decimales(v: Double, n: Int): String {
        // Rounding the magnitude keeps HALF_UP symmetric, so -2.25 gives "-2,3". BigDecimal(v)
        // takes the exact binary value, so 2.675 at two places gives "2,67".
        if (v < 0) return "-" + decimales(-v, n)
        // Thousands are not grouped here.
        val s = BigDecimal(v).setScale(n, RoundingMode.HALF_UP).toPlainString()
        return s.replace('.', ',')
    }

    fun euros(v: Double?): String = if (v == null) "prix inconnu" else Francais.euros(v)

    /**
     * Digits are grouped in threes from the right with narrow spaces, so 1234567 gives "1 234
     * 567".
     */
    fun entier(v: Long): String =
        Math.abs(v).toString().reversed().chunked(3).joinToString(FINE).reversed()
            .let { if (v < 0) "-$it" else it }

    fun entier(v: Int): String = entier(v.toLong())

    fun go(v: Double): String {
        // A whole value, or one of 100 and up, is rounded: 256.4 gives "256 Go". Below that, 12.5
        // gives "12,5 Go".
        val n = if (v >= 100 || v == floor(v)) entier(Math.round(v)) else decimales(v, 1)
        return "$n${FINE}Go"
    }

    fun pourcent(v: Int): String = "$v${FINE}%"

    /**
     * Le nombre de jetons de contexte : en millions entiers quand le reste
     * est sous cent mille, sinon en millions à une décimale, et sous le
     * million en entier groupé.
     */
    fun jetons(v: Long): String = when {
        // Presque rond en millions : la forme en mots.
        v >= 1_000_000 && v % 1_000_000 < 100_000 -> {
            // 1_050_000 gives "1 million de jetons", 1_200_000 gives "1,2 millions" and 999_999
            // gives "999 999 jetons".
            val m = v / 1_000_000
            "$m million${if (m > 1) "s" else ""} de jetons"
        }
        // Vraie fraction : une décimale, à la française.
        v >= 1_000_000 -> "${decimales(v / 1_000_000.0, 1)} millions de jetons"
        else -> "${entier(v)} jetons"
    }

    // MARK: Dates

    /** Le début ISO d'une date vers un LocalDate, sans heure (les formats
     * mêlent date seule et date-heure). Null si le texte n'est pas une date. */
    fun date(iso: String?): LocalDate? {
        if (iso == null) return null
        return try {
            // Only the yyyy-MM-dd prefix of a date-time is read. Any other text, including shorter
            // text, gives null.
            LocalDate.parse(iso.take(10))
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /** La date en français clair : "26 juin 2026". Vide si la date manque. */
    fun dateLongue(iso: String?): String {
        val d = date(iso) ?: return ""
        return "${jour(d.dayOfMonth)} ${MOIS[d.monthValue - 1]} ${d.year}"
    }

    /** La date courte, pour les étiquettes denses : "26 juin". */
    fun dateCourte(iso: String?): String {
        val d = date(iso) ?: return ""
        return "${jour(d.dayOfMonth)} ${MOIS_COURTS[d.monthValue - 1]}"
    }

    /** La date courte, ou « aujourd'hui » si c'est le jour même (heure de Paris). */
    fun dateCourteAjd(iso: String?): String =
        if (date(iso) == LocalDate.now(Aujourdhui.PARIS)) "aujourd'hui" else dateCourte(iso)

    /** Le tampon des fiches et du gabarit : "26.06.26". */
    fun dateTampon(iso: String?): String {
        val d = date(iso) ?: return ""
        // year % 100 keeps the last two digits of the year.
        return "%02d.%02d.%02d".format(d.dayOfMonth, d.monthValue, d.year % 100)
    }

    private fun jour(j: Int): String = if (j == 1) "1er" else j.toString()

    // MARK: Typographie

    /**
     * Applique les règles typographiques : une espace fine insécable
     * (U+202F) avant les signes doubles du français (;, :, !, ?) en fin de
     * mot, et entre un nombre et son symbole (Go, %, euro).
     */
    fun typo(t: String): String {
        var s = t
        // Une espace éventuelle avant ";", ":", "!" ou "?" devient une fine.
        val reDouble = Regex("[ \\u00A0\\u202F]?([:;?!])(?=\\s|$)")
        s = reDouble.replace(s) { "$FINE" + it.groupValues[1] }
        // Un nombre doit aller à son symbole.
        val reSymbole = Regex("(\\d) (Go|%|€)")
        // Only an ordinary space is replaced. A digit touching its symbol gets no space.
        s = reSymbole.replace(s) { it.groupValues[1] + FINE + it.groupValues[2] }
        return s
    }
}
