/*
 * Exercises the Models tab: the count line, the weights filter, the "new only" toggle, the
 * runs-on-my-machine filter, the followed-models filter, and opening a sheet from a row. The app
 * starts with a "machine" extra so the machine filter has a configured device to check against.
 * Favourites are changed through the app settings via Onglets.attendre rather than by tapping, and
 * the test then waits for the screen to reflect the change.
 */
package com.dortatec.app.onglets

import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.Essai.clique
import com.dortatec.app.Essai.montre
import com.dortatec.app.Essai.textes
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** L'onglet Modèles : filtres, tri, fiche. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class ModelesTest {
    private val site = SiteEssai.demarre()

    @After fun fin() = site.arrete()

    /**
     * For each name, returns the index of the first on-screen text that ends with it, or -1 if
     * there is none, so comparing two indices checks which one is displayed first.
     */
    private fun ordre(a: android.app.Activity, vararg noms: String): List<Int> =
        textes(a).let { t -> noms.map { n -> t.indexOfFirst { it.endsWith(n) } } }

    @Test
    fun filtresEtFiche() {
        // Ma machine : le portable de 16 Go (10 Go utiles).
        val a = Onglets.demarre(site, "machine" to "portable-16")
        clique(a, "Modèles", exact = true)
        assert(Essai.attend { montre(a, "8 modèles affichés sur les 8") }) { textes(a) }

        // Poids ouverts, puis nouveaux : Hanfeng R2 et Nuée 12B.
        clique(a, "Ouverts, 4 modèles")
        assertTrue(Essai.attend { montre(a, "4 modèles affichés") })
        assertFalse(montre(a, "Orage 4,"))
        clique(a, "Seulement les nouveaux")
        assertTrue(Essai.attend { montre(a, "2 modèles affichés") })
        // Par score, Hanfeng R2 devant Nuée 12B.
        ordre(a, "Hanfeng R2", "Nuée 12B").let { assertTrue(it.toString(), it[0] in 0 until it[1]) }
        // A second click on the same toggle turns it off, which brings the open-weights count
        // back.
        clique(a, "Seulement les nouveaux")
        assertTrue(Essai.attend { montre(a, "4 modèles affichés") })

        // Ma machine : seul Pétrel 8B y tient (5,5 Go en 4 bits).
        clique(a, "Seulement ceux qui tournent sur ma machine (Portable 16 Go)")
        // Either grammatical form of the count is accepted, so the check does not depend on how a
        // count of one is worded.
        assertTrue(Essai.attend { montre(a, "1 modèles affichés") || montre(a, "1 modèle affiché") })
        assertTrue(montre(a, "Pétrel 8B") && !montre(a, "Brume Large 2"))
        // Clicking the label again, matched by its prefix without the machine name, turns the
        // machine filter off before the next filter is tried.
        clique(a, "Seulement ceux qui tournent sur ma machine")

        // Suivis : aucun d'abord, puis un modèle suivi.
        clique(a, "Seulement les modèles suivis", exact = true)
        assertTrue(Essai.attend { montre(a, "Vous ne suivez encore aucun modèle.") })
        // The favourite is toggled through the settings, not the UI. Running it inside attendre
        // keeps the main looper turning until the write completes.
        Onglets.attendre { App.instance.reglages.basculeFavori("hanfeng-r2") }
        assertTrue(Essai.attend { montre(a, "Seulement les modèles suivis (1)") })
        assertTrue(Essai.attend { montre(a, "1 modèle") && montre(a, "Hanfeng R2") && !montre(a, "Pétrel 8B") })

        // Une ligne ouvre la fiche.
        clique(a, "Hanfeng R2")
        assertTrue(Essai.attend { montre(a, "Pourquoi cette place") && montre(a, "Hanfeng · Chine") })
    }
}
