/*
 * Pure tests of French formatting. Francais covers numbers, prices, plurals, lists and sort order.
 * Format covers scores, sizes, token counts, dates and punctuation spacing. F is U+202F, the
 * narrow no-break space used as the thousands separator and before units and two-part punctuation.
 */
package com.dortatec.app.regles

import com.dortatec.app.logique.Format
import com.dortatec.app.logique.Francais
import org.junit.Assert.assertEquals
import org.junit.Test

/** Les nombres, prix, dates et la typographie à la française (espaces fines insécables). */
class FrancaisFormatTest {
    private val F = "\u202F"

    @Test
    fun nombresEtPrix() {
        // 1234567.891 at two decimals gives 1 234 567,89, 2.675 gives 2,68, and -2.45 with the
        // default precision gives -2,5.
        assertEquals("1${F}234${F}567,89 · 2,68 · -2,5", listOf(Francais.nombre(1234567.891, 2), Francais.nombre(2.675, 2), Francais.nombre(-2.45)).joinToString(" · "))
        // nombreCourt drops trailing zeros, so 100.0 prints as 100 and 2.50 prints as 2,5.
        assertEquals("100 · 2,5 · 12,5$F%", listOf(Francais.nombreCourt(100.0, 2), Francais.nombreCourt(2.50, 2), Francais.pourcent(12.5, 1)).joinToString(" · "))
        // Deux décimales sous 10 €, une sous 100 €, aucune au-delà.
        assertEquals(listOf("9,99$F€", "10,00$F€", "42,3$F€", "1${F}234$F€"), listOf(9.99, 9.999, 42.25, 1234.0).map { Francais.euros(it) })
        // prixCourt omits the decimals for whole amounts and keeps two otherwise.
        assertEquals(listOf("5$F€", "5,50$F€"), listOf(5.0, 5.5).map { Francais.prixCourt(it) })
        // Zero takes the singular, and liste joins the last item with "et".
        assertEquals("0 solution, 1 solution et 2 solutions", Francais.liste(listOf(0, 1, 2).map { Francais.pluriel(it, "solution") }))
        // Digits sort first, and "art" comes before "arts". Among the same letters, unaccented
        // comes before accented and lower case before upper case.
        assertEquals(listOf("2 chats", "abeille", "art", "arts", "ete", "Eté", "été", "Été", "Zèbre"),
            listOf("Zèbre", "été", "arts", "abeille", "Été", "ete", "Eté", "2 chats", "art").sortedWith(Francais.ordreFrancais))
        assertEquals(listOf("67,0", "non mesuré", "-2,3"), listOf(Format.score(67.0), Format.score(null), Format.decimales(-2.25, 1)))
        assertEquals(listOf("1${F}234${F}567", "-1${F}000"), listOf(Format.entier(1234567L), Format.entier(-1000)))
        // From this example, 256.4 loses its decimal, 12.5 keeps it, and 16.0 prints as a whole
        // number.
        assertEquals(listOf("256${F}Go", "12,5${F}Go", "16${F}Go"), listOf(256.4, 12.5, 16.0).map { Format.go(it) })
        // Below a million the exact count is given with separators; from a million on, the amount
        // is in millions with the word agreeing in number.
        assertEquals(listOf("1 million de jetons", "1,2 millions de jetons", "2 millions de jetons", "999${F}999 jetons"),
            listOf(1_050_000L, 1_200_000L, 2_000_000L, 999_999L).map { Format.jetons(it) })
    }

    @Test
    fun datesEtTypographie() {
        // The first of the month is written "1er", and dateCourte abbreviates longer month names
        // with a dot. dateTampon gives day.month.year in two digits each, and a malformed date
        // gives an empty string.
        assertEquals(listOf("1er mars 2026", "26 juin", "3 févr.", "26.06.26", ""), listOf(Format.dateLongue("2026-03-01T08:00:00+01:00"),
            Format.dateCourte("2026-06-26"), Format.dateCourte("2026-02-03"), Format.dateTampon("2026-06-26"), Format.dateLongue("2026-6-1")))
        // typo puts a narrow space before ':', '!', '€' and '%', but leaves the colon inside the
        // URL alone.
        assertEquals("Prix$F: 12$F€$F! Score 80$F% sur https://x.example", Format.typo("Prix : 12 € ! Score 80 % sur https://x.example"))
        // A missing space before '?' is added, and a plain space before ';' is replaced by a
        // narrow one.
        assertEquals("Pourquoi$F? Vraiment$F;", Format.typo("Pourquoi? Vraiment ;"))
    }
}
