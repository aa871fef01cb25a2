/*
 * Exercises the personal ranking built from the embedded edition and the verdict lines of a model
 * sheet. The ranking path is depuisEdition, then poidsDuSite, then classer. The result is then
 * read through ecart, partiel, annonce, bilan and requete. The JSON form accepted by lireDonnees
 * is parsed as well. Verdict lines are checked on real models and on copies of Pétrel 8B whose
 * general score is changed.
 */
package com.dortatec.app.regles

import com.dortatec.app.logique.MonClassement
import com.dortatec.app.logique.MonClassement.Sens
import com.dortatec.app.logique.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Le classement personnel et les lignes de verdict, calculés sur l'édition embarquée. */
class MonClassementVerdictTest {
    private val e = Embarque.edition
    private val F = "\u202f"

    @Test
    fun monClassementDepuisLEdition() {
        val d = MonClassement.depuisEdition(e)
        // Historique et trop peu mesuré (Nuée, 3 mesures) écartés d'office.
        assertEquals(listOf("orage-4", "lumen-3-pro", "brume-large-2", "hanfeng-r2", "orage-4-mini", "petrel-8b"), d.modeles.map { it.id })
        val site = MonClassement.poidsDuSite(d.taches)
        // classer takes the data and one weight per task, given in the order of d.taches.
        val r = MonClassement.classer(d, site)
        assertEquals(listOf("orage-4", "lumen-3-pro", "hanfeng-r2", "brume-large-2", "orage-4-mini", "petrel-8b"), r.places.map { it.modele.id })
        // The test expects HAUSSE for Hanfeng R2 and BAISSE for Brume Large 2, the two models that
        // trade places between the two lists above.
        assertEquals(listOf(Sens.EGAL, Sens.EGAL, Sens.HAUSSE, Sens.BAISSE), r.places.take(4).map { MonClassement.ecart(it).sens })
        // partiel gives the share of the weight on which a model was measured, or null when it was
        // measured on all of it, as for the leader.
        assertEquals("95$F% du poids", MonClassement.partiel(r.places[2]))
        assertNull(MonClassement.partiel(r.places[0]))
        assertEquals("Avec les poids du site, Orage 4 est premier avec 88,8, devant Lumen 3 Pro et Hanfeng R2. 6 modèles classés.",
            MonClassement.annonce(r, true, d.seuil))
        // The site weights produce an empty query string. A preset produces one key=value pair per
        // task, zeros included, in task order.
        assertEquals("", MonClassement.requete(site, d.taches))
        val code = MonClassement.poidsPrereglage(MonClassement.PREREGLAGES[1], d.taches)
        assertEquals("?raisonnement=10&code=30&agents=20&usage=0&maths=0&sciences=0&francais=0&vision=0&ecriture=0&web=10",
            MonClassement.requete(code, d.taches))

        // Sous 50 % du poids mesuré, un modèle est écarté.
        val rv = MonClassement.classer(d, d.taches.map { mapOf("vision" to 30, "web" to 5)[it.id] ?: 0 })
        assertEquals(listOf("lumen-3-pro", "orage-4", "brume-large-2", "orage-4-mini"), rv.places.map { it.modele.id })
        assertEquals("4 modèles classés, 2 écartés$F: mesurés sur moins de 50$F% du poids choisi.", MonClassement.bilan(rv, 50))
        // When every weight is zero, annonce asks the user to set a slider instead of announcing a
        // ranking.
        assertEquals("Tous les curseurs sont à zéro : donnez du poids à au moins une tâche.",
            MonClassement.annonce(MonClassement.classer(d, List(10) { 0 }), false, 50))

        // In each modeles array the third element is a rank, and 0 reads as null while null scores
        // stay null. A null edition reads as an empty string, and a missing seuil reads as 50.
        val lu = MonClassement.lireDonnees("""{"taches":[{"id":"code","nom":"Code","poids":15}],"modeles":[["a","A",0,80.5],["b","B",2,null]],"edition":null}""")
        assertEquals(listOf(null to listOf(80.5), 2 to listOf(null)), lu.modeles.map { it.rang to it.scores })
        assertEquals("" to 50, lu.edition to lu.seuil)
    }

    @Test
    fun lignesDeVerdict() {
        fun v(id: String) = Verdict.lignes(Embarque.modele(id), e)
        assertEquals(listOf("Le plus fort du classement général, à égalité avec Lumen 3 Pro.", "Premier en maths et en raisonnement."), v("orage-4"))
        assertEquals(listOf("4e du classement général, à égalité avec Brume Large 2$F: trop proches pour être départagés.",
            "Parmi les meilleurs$F: 3e en raisonnement, 3e en code et 3e pour les agents.", "Pas encore testé$F: vision."), v("hanfeng-r2"))
        assertEquals("6e du classement général, dans le top 10.", v("petrel-8b")[0])
        assertEquals(listOf("Pas encore classé$F: il a passé trop peu de tests.", "Pas encore testé$F: agents, maths, sciences, vision, écriture et web."), v("nuee-12b"))
        assertEquals("Ancien modèle$F: plus aucun test actuel ne le mesure.", v("lumen-2")[0])
        val p = Embarque.modele("petrel-8b")
        // Rank 12 is outside the top 10, so the line loses its top-10 tail.
        assertEquals("12e du classement général.", Verdict.lignes(p.copy(general = p.general!!.copy(rang = 12)), e)[0])
        // A model with no general score gets the "no note yet" line first.
        assertEquals("Pas encore de note$F: trop peu de tests publiés.", Verdict.lignes(p.copy(general = null), e)[0])
    }
}
