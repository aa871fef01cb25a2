/*
 * Checks Trouver recommendations on the embedded edition. Reponses holds the task, the budget, the
 * weight kind and the machine, and recommander returns roles, each with a model and a reason. The
 * tests trace a 16 GB laptop, a 128 GB Mac, online-only use and unknown memory. They then cover
 * the budget filter of enLigne, the case where nothing remains, and the round trip between
 * Reponses and the site URL.
 */
package com.dortatec.app.regles

import com.dortatec.app.logique.Trouver
import com.dortatec.app.logique.Trouver.Reponses
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Les recommandations de « Trouver mon modèle » sur l'édition embarquée. */
class TrouverTest {
    private val t = Trouver(Embarque.edition)
    private val F = "\u202f"
    /**
     * Reduces a result to pairs of role and model id.
     */
    private fun roles(r: Reponses) = t.recommander(r).recos.map { it.role to it.modele.id }

    @Test
    fun surUneMachine() {
        val portable = t.recommander(Reponses("general", "libre", "tous", "portable-16"))
        // On the laptop, Pétrel 8B is the best local model and Orage 4 is offered online, 25.7
        // points ahead.
        assertEquals(listOf("meilleur" to "petrel-8b", "ligne" to "orage-4"), portable.recos.map { it.role to it.modele.id })
        assertEquals("Modèle fermé, en ligne seulement. Par l'API, il coûte 2,50$F€ en entrée par million de jetons. " +
            "Il gagne 25,7 points au score général sur Pétrel 8B.", portable.recos[1].pourquoi)
        assertEquals("Nos deux recommandations", portable.titre)
        val mac = t.recommander(Reponses("general", "libre", "tous", "mac-128"))
        assertEquals(listOf("meilleur" to "brume-large-2", "leger" to "petrel-8b", "ligne" to "orage-4"), mac.recos.map { it.role to it.modele.id })
        // On the Mac, Brume Large 2 comes first and Pétrel 8B is added as the light choice, 18.5
        // points behind.
        assertEquals("Demande 5,5${F}Go en version allégée à 4 bits, contre 70,0${F}Go pour Brume Large 2$F: il tient aussi sur " +
            "un PC portable de 16 Go. Il cède 18,5 points au score général.", mac.recos[1].pourquoi)
        // Un score provisoire le dit.
        assertTrue(t.recommander(Reponses("agents", "libre", "tous", "portable-16")).recos[0].pourquoi
            .endsWith("(9,5${F}Go). Score provisoire$F: il repose encore sur peu de mesures."))
        // For the laptop memory, detailChoix gives its 10 GB of usable memory and the number of
        // models that fit for the code task.
        assertEquals("10${F}Go utiles · 1 modèle", t.detailChoix(Reponses(tache = "code"), "memoire", "portable-16"))
    }

    @Test
    fun enLigneBudgetEtLien() {
        val rep = Reponses("code", "0.5", "ouverts", "en-ligne")
        val r = t.recommander(rep)
        assertEquals(listOf("meilleur-ligne" to "hanfeng-r2", "moins-cher" to "petrel-8b"), r.recos.map { it.role to it.modele.id })
        // Hanfeng R2 costs 0.25 € for input, which is under the 0.5 € budget.
        assertEquals("Le mieux noté en code des modèles ouverts à moins de 0,50$F€$F: 0,25$F€ en entrée par million de jetons.", r.recos[0].pourquoi)
        // Mémoire inconnue : la moitié du prix pile compte comme « moins cher » ; un modèle sûr sur portable s'ajoute.
        assertEquals(listOf("meilleur-ligne" to "orage-4", "moins-cher" to "lumen-3-pro", "chez-vous" to "petrel-8b"),
            roles(Reponses("general", "libre", "tous", "inconnue")))
        // Plafond strict : un prix égal au budget est écarté.
        val brume = Embarque.modele("brume-large-2")
        assertEquals(listOf(false, true), listOf("0.4", "0.5").map { t.enLigne(brume, it) })
        assertFalse(t.enLigne(Embarque.modele("lumen-2"), "libre", "ouverts"))
        val vide = t.recommander(Reponses("general", "0.01", "tous", "en-ligne"))
        // A 0.01 budget leaves no model. The title says so, and remarque explains why.
        assertEquals("Aucune recommandation" to true, vide.titre to vide.remarque!!.startsWith("Aucun modèle mesuré au score général"))

        assertEquals("https://modeles-ia.example/trouver/?tache=code&budget=0.5&poids=ouverts&memoire=en-ligne", t.urlTrouver(rep))
        // Budget "3" is not kept. The result equals a Reponses built with only tache and memoire,
        // so the other fields take their defaults.
        assertEquals(Reponses(tache = "code", memoire = "mac-128"), t.lireReponses(mapOf("tache" to "code", "budget" to "3", "memoire" to "mac-128")))
    }
}
