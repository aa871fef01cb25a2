/*
 * Opens explanation sheets and the new-models sheet by clicking the in-app buttons that lead to
 * them. Their texts are read with Vues.feuille, so only the top window counts. The last test also
 * follows a publisher and a model from the new-models sheet and checks both saved sets.
 */
package com.dortatec.app.ecrans

import com.dortatec.app.SiteEssai
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Les feuilles, chacune ouverte par le bouton de l'appli qui y mène. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class FeuillesEcransTest {
    private val site = SiteEssai.demarre()

    @After fun fin() = site.arrete()

    @Test
    fun pourquoiEtTacheExpliquent() {
        val a = Vues.demarre(site)
        Vues.clique(a, "Rang 3, Brume Large 2")
        Vues.clique(a, "Pourquoi cette place")
        // The title has a narrow no-break space before the question mark, as French typography
        // puts it, so matching needs that exact character.
        Vues.attend(a, "Pourquoi cette place\u202f?")
        Vues.montre(Vues.feuille(a), "Brume Large 2", "3e du classement général, à égalité avec Hanfeng R2", "1er en français", "Ouvrir la fiche")

        // A second activity starts directly on the code ranking through the route extra.
        val b = Vues.demarre(site, "route" to "classement:code")
        Vues.clique(b, "Ce qui compte")
        Vues.attend(b, "Voir le classement")
        Vues.montre(Vues.feuille(b), "Code", "Qui écrit et corrige le mieux du code", "Exercices de programmation")
    }

    @Test
    fun nouveauxSuitUnEditeurEtUnModele() {
        val a = Vues.demarre(site)
        Vues.clique(a, "Tous les nouveaux modèles")
        Vues.attend(a, "Suivre un éditeur")
        val t = Vues.feuille(a)
        Vues.montre(t, "Hanfeng · 1", "CLASSÉ 4E", "Score 80,2", "Pour qui", "EN ATTENTE DE MESURES")
        // After this click and the follow button, the checks below expect exactly one publisher
        // and one model saved.
        Vues.clique(a, "Hanfeng · 1")
        Vues.clique(a, "Suivre ce modèle")
        Vues.attend(a, "Ne plus suivre ce modèle")
        assertEquals(setOf("Hanfeng"), Vues.reglages().editeursSuivis)
        assertEquals(setOf("hanfeng-r2"), Vues.reglages().favoris)
    }
}
