/*
 * Pure unit tests, without Robolectric, for the logic of the Today screen and for the path that
 * Empreinte draws. All Aujourdhui checks share one fixed now, set in Paris time. Relative labels,
 * the week number and day counts therefore never change from one run to the next.
 */
package com.dortatec.app.regles

import com.dortatec.app.donnees.EvenementCalendrier
import com.dortatec.app.donnees.Guide
import com.dortatec.app.donnees.Libelle
import com.dortatec.app.donnees.LieuCalendrier
import com.dortatec.app.donnees.ModeleCalendrier
import com.dortatec.app.logique.Aujourdhui
import com.dortatec.app.logique.Empreinte
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** L'écran « Aujourd'hui » (jour de Paris, échéances, guide de la semaine) et la silhouette des modèles. */
class AujourdhuiEmpreinteTest {

    @Test
    fun aujourdhui() {
        val now = ZonedDateTime.parse("2026-03-02T10:00:00+01:00")
        // This UTC instant falls late in the evening, which is already the next day in Paris at
        // UTC+1, so jour returns that following date.
        assertEquals("2026-03-02", Aujourdhui.jour(ZonedDateTime.parse("2026-03-01T23:30:00Z")))
        fun ev(date: String, nom: String) = EvenementCalendrier(date, modele = ModeleCalendrier(nom.lowercase(), nom), ou = LieuCalendrier("API"))
        val a = listOf(ev("2026-03-20", "Beta"), ev("2026-03-01", "Passe"), ev("2026-03-05", "Zeta"), ev("2026-03-05", "Alpha"))
        // Only the two events sharing the nearest future date come back, sorted by name; the past
        // event and the later one are left out.
        assertEquals(listOf("Alpha", "Zeta"), Aujourdhui.prochainsRetraits(a, now).map { it.modele.nom })
        assertEquals(listOf("2026-03-20", null), listOf("beta", "passe").map { Aujourdhui.retrait(it, a, now)?.date })
        assertEquals(listOf("passé", "aujourd’hui", "demain", "dans 3\u00a0jours", ""),
            listOf("2026-03-01", "2026-03-02", "2026-03-03", "2026-03-05", "x").map { Aujourdhui.echeance(it, now) })
        assertEquals(2L, Aujourdhui.joursSinceMAJ("2026-02-28T08:00:00+01:00", now))

        fun g(id: String, niveau: String) = Guide(id, id, niveau = Libelle(niveau, niveau), theme = Libelle("t", "t"))
        // Semaine ISO 10 : parmi les débutants triés (g1, g3, g4), l'indice 10 % 3 = 1.
        assertEquals("g3", Aujourdhui.guideConseille(listOf(g("g4", "debutant"), g("g2", "avance"), g("g3", "debutant"), g("g1", "debutant")), now)!!.id)
        // A mode in parentheses after the model name becomes a capitalised mode label, and a bare
        // name gives the default-setting label.
        assertEquals(listOf("Mode rapide", "Réglage par défaut"), listOf("Modèle X (mode rapide)", "Modèle X").map { Aujourdhui.reglage(it, "modèle x") })
    }

    @Test
    fun empreinte() {
        // Ten axes all at 80 give a path that starts with a move, has one curve per axis, ends
        // with Z, and leaves no gap strokes.
        val pleine = Empreinte.trace(List(10) { 80.0 })
        assertTrue(pleine.d.startsWith("M0.0 -16.0C") && pleine.d.endsWith("Z"))
        // Counting the 'C' commands gives the number of curve segments drawn.
        assertEquals(10 to "", pleine.d.count { it == 'C' } to pleine.trous)
        // Une tâche manquante laisse un trait à sa place (axe 7, à 162°).
        val trou = Empreinte.trace(List(10) { if (it == 7) null else 80.0 })
        // With axis 7 missing, there are nine curves, and trous holds one move-and-line stroke
        // along that axis.
        assertEquals(9 to "M-1.9 0.6L-33.3 10.8", trou.d.count { it == 'C' } to trou.trous)
        // Sous le plancher, rayon nul ; au-delà du plafond, plafonné.
        assertTrue(Empreinte.trace(listOf(120.0, 40.0, 110.0)).d.startsWith("M0.0 -32.0C"))
        // Moins de trois points : des rayons, et toujours un trait par tâche manquante.
        val maigre = Empreinte.trace(List(10) { if (it < 2) 80.0 else null })
        // Each present value becomes a radius starting "M0 0L", and trous holds one 'L' stroke for
        // each of the eight missing tasks.
        assertEquals(2 to 8, maigre.d.split("M0 0L").size - 1 to maigre.trous.count { it == 'L' })
        // With every value missing, all ten axes get a gap stroke.
        assertEquals(10, Empreinte.trace(List(10) { null }).trous.count { it == 'L' })
    }
}
