/*
 * Tests Comparer, first on raw margins and then on full comparisons of models from the embedded
 * edition. The comparisons check the summary sentence, the chart scale, per-task verdicts and the
 * question-and-answer pairs. F is the narrow no-break space that French typography puts before ':'
 * and '?'.
 */
package com.dortatec.app.regles

import com.dortatec.app.logique.Comparer
import com.dortatec.app.logique.Comparer.TypeVerdict
import com.dortatec.app.logique.Marge
import com.dortatec.app.logique.marge
import org.junit.Assert.assertEquals
import org.junit.Test

/** Les verdicts de comparaison, sur les marges puis sur les modèles de l'édition embarquée. */
class ComparerTest {
    private val e = Embarque.edition
    private fun m(id: String) = Embarque.modele(id)
    private val F = "\u202F"

    @Test
    fun verdictsDesMarges() {
        // Turns each model's general score into a margin, or null when the model has no general
        // score.
        fun v(vararg ids: String) = Comparer.verdict(ids.map { m(it).general?.marge() })
        // Across these cases, the second field is the position of the leading input. The third
        // field lists the positions at the top and the fourth lists the positions behind them, so
        // for a tie the list of those behind is empty.
        assertEquals(Comparer.Verdict(TypeVerdict.EGAL, 0, listOf(0, 1), emptyList()), v("orage-4", "lumen-3-pro"))
        assertEquals(Comparer.Verdict(TypeVerdict.DEVANT, 1, listOf(1), listOf(0)), v("brume-large-2", "orage-4"))
        assertEquals(Comparer.Verdict(TypeVerdict.PARTIEL, 1, listOf(1, 2), listOf(0)), v("brume-large-2", "orage-4", "lumen-3-pro"))
        // A null margin anywhere makes the verdict VIDE.
        assertEquals(TypeVerdict.VIDE, Comparer.verdict(listOf(m("orage-4").general!!.marge(), null)).type)
        // Des bornes qui se touchent : ex æquo.
        assertEquals(TypeVerdict.EGAL, Comparer.verdict(listOf(Marge(84.0, 81.0, 87.0, false), Marge(90.0, 87.0, 93.0, false))).type)
    }

    @Test
    fun comparaisonDeDeuxModeles() {
        val c = Comparer.comparaison(listOf(m("orage-4"), m("brume-large-2")), e)
        assertEquals("Orage 4 devance Brume Large 2$F: 88,2 contre 81,0, sans recouvrement des marges.", c.phrase)
        assertEquals(65 to 100, c.echelle)
        assertEquals("Ex æquo", c.lignes.single { it.id == "francais" }.verdict!!.texte)
        // Keys each answer by its question text so each one can be looked up below.
        val q = c.questions.associate { it.q to it.r }
        assertEquals("Orage 4 est devant dans sept tâches (raisonnement, code, agents, maths, sciences, vision et web). " +
            "Les trois autres tâches comparables sont ex æquo.", q["Dans quelles tâches Orage 4 et Brume Large 2 se départagent-ils$F?"])
        assertEquals("Orage 4 est un modèle fermé, accessible en ligne seulement. " +
            "Brume Large 2 tourne sur un Mac de 128 Go (70,0${F}Go en version allégée à 4 bits).", q["Lequel peut tourner en local$F?"])
    }

    @Test
    fun reservesEtEgalites() {
        val c = Comparer.comparaison(listOf(m("nuee-12b"), m("lumen-2")), e)
        // Reserves follow the main sentence, one for the provisional score and one for the
        // historical score, in the order the models were given.
        assertEquals("Nuée 12B et Lumen 2 sont ex æquo$F: leurs marges se recouvrent. Le score de Nuée 12B est provisoire. " +
            "Le score de Lumen 2 est historique$F: plus aucun benchmark vivant ne le mesure.", c.phrase)
        val p = Comparer.comparaison(listOf(m("brume-large-2"), m("orage-4"), m("lumen-3-pro")), e)
        assertEquals("Orage 4 et Lumen 3 Pro sont ex æquo en tête$F: leurs marges se recouvrent. Brume Large 2 est derrière.", p.phrase)
        // With one model there is nothing to compare, so the phrase invites the user to add
        // another.
        assertEquals("Ajoutez un modèle pour le comparer à Orage 4.", Comparer.comparaison(listOf(m("orage-4")), e).phrase)
    }
}
