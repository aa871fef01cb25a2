/*
 * Checks Classements on the embedded edition that Embarque decodes. It covers the order and labels
 * of the general ranking and group numbering from score intervals. It also covers per-task, open
 * and local views, price bands, and the filter and note logic. Each test builds a list with
 * classer, may narrow it with filtrer, and reads the rows' ids, ranks, groups and labels.
 */
package com.dortatec.app.regles

import com.dortatec.app.donnees.Prix
import com.dortatec.app.logique.Classements
import com.dortatec.app.logique.Classements.Filtres
import com.dortatec.app.logique.Classements.Poids
import com.dortatec.app.logique.Classements.TranchePrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Le classement affiché sur l'édition embarquée : ordre, rangs, groupes ex æquo, vues et filtres. */
class ClassementsTest {
    private val e = Embarque.edition
    private fun ids(l: Classements.Liste) = l.lignes.map { it.modele.id }

    @Test
    fun generalRangsEtGroupes() {
        // actuels defaults to true, so the historical model is absent from this list.
        val l = Classements.classer(e, Classements.GENERAL)
        assertEquals(listOf("orage-4", "lumen-3-pro", "brume-large-2", "hanfeng-r2", "orage-4-mini", "nuee-12b", "petrel-8b"), ids(l))
        // Tied rows take the rank of the first row in their tie, giving 1, 1, 3, 3. The
        // provisional row gets a label instead of a rank and is not counted, so the last row is 6
        // although it is seventh.
        assertEquals(listOf("Rang 1 · ex æquo", "Rang 1 · ex æquo", "Rang 3 · ex æquo", "Rang 3 · ex æquo", "Rang 5", "Provisoire", "Rang 6"),
            l.lignes.map { it.etiquette })
        // Le provisoire rejoint le groupe précédent sans en changer la taille.
        assertEquals(listOf(1 to 2, 2 to 2, 3 to 1, 4 to 1), l.groupes.map { it.numero to it.taille })
        // With actuels set to false, the historical model appears and is labelled "Historique".
        assertEquals("Historique", Classements.classer(e, Classements.GENERAL, actuels = false).lignes.single { it.modele.id == "lumen-2" }.etiquette)
        // Une borne haute égale au plancher reste dans le groupe.
        assertEquals(listOf(1, 1, 2, 2), Classements.numerosDeGroupe(listOf(80.0 to 90.0, 78.0 to 80.0, 70.0 to 79.0, 75.0 to 79.0)))
    }

    @Test
    fun vuesTacheOuvertsLocaux() {
        val code = Classements.classer(e, "code")
        assertEquals(listOf("lumen-3-pro", "orage-4", "hanfeng-r2", "brume-large-2", "orage-4-mini", "nuee-12b", "petrel-8b"), ids(code))
        // In a task view the provisional row has no group (null), and the groups after it keep
        // counting.
        assertEquals(listOf(1, 1, 2, 2, 3, null, 4), code.lignes.map { it.groupe })
        // « Actuels » vaut aussi pour les tâches ; une tâche provisoire n'a pas de rang.
        assertTrue("lumen-2" in ids(Classements.classer(e, "code", actuels = false)))
        // A model whose score for this task is provisional gets a null rang.
        assertNull(Classements.classer(e, "agents").lignes.single { it.modele.id == "petrel-8b" }.rang)

        val ouverts = Classements.classer(e, Classements.OUVERTS)
        // The open view ranks its own rows from 1. Its two leaders are tied, and the provisional
        // row has a null rank and is not marked as tied.
        assertEquals(listOf(1, 2, null, 3), ouverts.lignes.map { it.rang })
        assertEquals(listOf(true, true, false, false), ouverts.lignes.map { it.exAequo })
        // The local view pairs each model with the machine it runs on, read from machine?.id.
        assertEquals(listOf("brume-large-2" to "mac-128", "petrel-8b" to "portable-16"),
            Classements.classer(e, Classements.LOCAUX).lignes.map { it.modele.id to it.machine?.id })
    }

    @Test
    fun filtresTranchesEtNote() {
        // Each model, historical ones included, maps to the one band whose contient accepts its
        // mixed price; single fails if bands overlap or if a price falls in none, and a missing
        // price goes to INCONNU.
        val tranche = Classements.classer(e, Classements.GENERAL, actuels = false).lignes
            .associate { it.modele.id to TranchePrix.entries.single { t -> t.contient(it.prixMixte) } }
        assertEquals(mapOf("orage-4" to TranchePrix.DE_2_A_10, "lumen-3-pro" to TranchePrix.DE_2_A_10, "brume-large-2" to TranchePrix.DE_0_50_A_2,
            "hanfeng-r2" to TranchePrix.MOINS_DE_0_50, "orage-4-mini" to TranchePrix.DE_0_50_A_2, "nuee-12b" to TranchePrix.INCONNU,
            "petrel-8b" to TranchePrix.MOINS_DE_0_50, "lumen-2" to TranchePrix.DIX_ET_PLUS), tranche)
        // Les bornes : 0,50 et 2 ouvrent la tranche du dessus.
        val m = Embarque.modele("petrel-8b")
        // 0.5 lands in the band from 0,50 to 2, and 2.0 in the band from 2 to 10, so each band
        // includes its lower bound and excludes its upper bound.
        assertEquals(listOf(TranchePrix.DE_0_50_A_2, TranchePrix.DE_2_A_10), listOf(0.5, 2.0).map { p ->
            TranchePrix.entries.single { it.contient(Classements.prixMixte(m.copy(prix = Prix(p, p)))) } })

        val actuels = Classements.classer(e, Classements.GENERAL)
        val ouverts = Filtres(poids = setOf(Poids.OUVERTS))
        val f = Classements.filtrer(actuels, ouverts)
        assertEquals(listOf("brume-large-2", "hanfeng-r2", "nuee-12b", "petrel-8b"), ids(f))
        // The note counts ranked and provisional rows separately, each with its own singular or
        // plural.
        assertEquals("3 modèles classés et 1 modèle provisoire correspondent aux filtres.", Classements.note(f, ouverts))
        // Provisoires masqués si on ne les demande pas.
        val sans = ouverts.copy(avecProvisoires = false)
        // avecProvisoires is true by default; turning it off removes the provisional row and its
        // half of the note.
        assertEquals("3 modèles classés correspondent aux filtres.", Classements.note(Classements.filtrer(actuels, sans), sans))
        // OU dans un critère, ET entre critères.
        val croise = Filtres(poids = setOf(Poids.OUVERTS, Poids.FERMES), prix = setOf(TranchePrix.MOINS_DE_0_50))
        // Open and closed weights together are joined by OR, so weight lets every row through, and
        // the cheapest price band then narrows the list by AND.
        assertEquals(listOf("hanfeng-r2", "petrel-8b"), ids(Classements.filtrer(actuels, croise)))
        // With empty filters there is nothing to report, so the note is null.
        assertNull(Classements.note(actuels, Filtres()))
    }
}
