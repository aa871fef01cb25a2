/*
 * Checks the Machines verdicts against the embedded edition. It covers one verdict per model on
 * the laptop tier, the lowest version that fits a given number of GB, the grid of machine families
 * and the model sheet sentence. The fixtures are read once per test instance from Embarque. F is
 * the narrow no-break space that the French texts put before colons and units.
 */
package com.dortatec.app.regles

import com.dortatec.app.logique.Machines
import com.dortatec.app.logique.Machines.Etat
import com.dortatec.app.logique.Machines.Version
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** « Est-ce que ça tourne ici ? » sur les machines de l'édition embarquée. */
class MachinesTest {
    private val e = Embarque.edition
    private val paliers = e.machines.paliers
    private val F = "\u202f"
    private fun m(id: String) = Embarque.modele(id)

    @Test
    fun verdictsSurLePortable() {
        val v = listOf("orage-4", "petrel-8b", "brume-large-2", "nuee-12b", "lumen-2").map { Machines.verdict(m(it), Machines.portable(paliers)) }
        // The five ids are chosen so that each Etat appears once, in this order: closed model,
        // fits, too tight, unknown size and unknown weights.
        assertEquals(listOf(Etat.FERME, Etat.TIENT, Etat.TROP_JUSTE, Etat.TAILLE_INCONNUE, Etat.POIDS_INCONNUS), v.map { it.etat })
        assertEquals("Pétrel 8B tourne sur un PC portable de 16 Go, en version allégée à 8 bits (9,5${F}Go).", v[1].phrase)
        assertEquals("Trop juste$F: 70,0${F}Go en version allégée à 4 bits, plus que les 10${F}Go utiles d'un PC portable de 16 Go.", v[2].phrase)
        // Sans article, la machine se décrit par sa mémoire ; une mémoire égale au besoin suffit.
        assertEquals("Pétrel 8B tourne sur une machine de 5,5${F}Go utiles, en version allégée à 4 bits (5,5${F}Go).",
            Machines.verdict(m("petrel-8b"), 5.5).phrase)
        // 17.0 GB is enough for the full 16-bit version of Pétrel 8B. 5.4 GB, just under the 5.5
        // GB its 4-bit version needs, gives null.
        assertEquals(Version.COMPLETE_16_BITS, Machines.versionSur(m("petrel-8b"), 17.0)!!.version)
        assertNull(Machines.versionSur(m("petrel-8b"), 5.4))
    }

    @Test
    fun grilleEtPhraseDeFiche() {
        val brume = Machines.parFamille(m("brume-large-2"), e.machines.familles, paliers)
        assertEquals(listOf("Un ordinateur portable", "Un PC à carte graphique", "Mac de 128 Go", "DGX Spark", "Serveur"), brume.map { it.nom })
        assertEquals(listOf("Trop juste", "Trop juste", "Oui, allégé 4 bits", "Oui, allégé 4 bits", "Oui"), brume.map { it.verdict })
        // Only one family is flagged retenue: the 128 GB Mac, which is the first row of the grid
        // whose verdict is a yes.
        assertEquals(listOf(false, false, true, false, false), brume.map { it.retenue })
        // When no tracked family can hold the model, as with Hanfeng R2, the retained row has a
        // null famille.
        assertEquals(true, Machines.parFamille(m("hanfeng-r2"), e.machines.familles, paliers).single { it.retenue }.famille == null)
        assertEquals("Trop lourd pour les machines que suit QUELLE IA$F: 380,0${F}Go en version allégée à 4 bits, plus que les " +
            "110${F}Go utiles d'un DGX Spark. Il lui faut un serveur.", Machines.phraseFiche(m("hanfeng-r2"), paliers))
        assertEquals("Tient à partir d'un PC portable de 16 Go (10${F}Go utiles), en version allégée à 8 bits. Mémoire estimée$F: 9,5${F}Go.",
            Machines.phraseFiche(m("petrel-8b"), paliers))
        // A closed model, which is FERME above, gets no sheet sentence.
        assertNull(Machines.phraseFiche(m("orage-4"), paliers))
    }
}
