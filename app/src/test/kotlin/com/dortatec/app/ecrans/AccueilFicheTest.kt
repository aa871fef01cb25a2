/*
 * Drives the home screen and a model's detail page end to end against the local test site. The
 * first test rewrites two served JSON files before launch, so that dated news counts as recent and
 * one card label overflows. It then checks that the home blocks appear, and in which order. The
 * second test opens a detail page with a saved machine and changes that machine while the page
 * stays open. It then toggles following the model and checks the stored favourites after each
 * toggle.
 */
package com.dortatec.app.ecrans

import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import java.io.File
import java.time.LocalDate
import com.dortatec.app.onglets.Onglets
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** L'accueil et la fiche d'un modèle, depuis le démarrage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class AccueilFicheTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own site, and fin
     * stops it afterwards.
     */
    private val site = SiteEssai.demarre()

    @After fun fin() = site.arrete()

    @Test
    @Config(qualifiers = "w411dp-h6000dp")
    fun accueilMontreSesBlocsEtLApercuDeLActu() {
        // L'aperçu ne montre qu'une actu de moins de sept jours : les articles du site sont datés d'aujourd'hui.
        val actu = File("../stubs/site/app/v1/actu.json").takeIf { it.exists() } ?: File("stubs/site/app/v1/actu.json")
        // remplaces maps a request path to the body the site serves instead. The regex stops
        // before the closing quote, and LocalDate.now() prints in the same year-month-day form, so
        // each date value becomes today's and stays well quoted.
        site.remplaces["/app/v1/actu.json"] = actu.readText()
            .replace(Regex(""""date":"\d{4}-\d\d-\d\d"""), "\"date\":\"${LocalDate.now()}")
        // Une étiquette de la carte plus large que la carte.
        site.remplaces["/app/v1/edition.json"] = File(actu.parentFile, "edition.json").readText()
            .replace(""""nom":"Orage 4","url"""", """"nom":"Orage 4${" et ses variantes".repeat(30)}","url"""")
        val a = Vues.demarre(site)
        // Waiting for the news header, the last block, means every earlier block is composed
        // before the texts are read.
        Vues.attend(a, "L'ACTU DE L'IA")
        val t = Essai.textes(a)
        // « Aujourd'hui » : les nouveaux modèles, les retraits, le suivi, le guide conseillé.
        Vues.montre(t, "AUJOURD'HUI", "Tous les nouveaux modèles (3)", "quitte l'API Aurore", "Choisir quoi suivre",
            "Bien débuter avec un assistant IA",
            // Les blocs du site : la tête, la carte, les modèles de décision, la voix.
            "En tête, ex æquo", "Juste derrière", "SCORE ↑", "Orage 4 et ses variantes", "Modèles de décision", "Pinceau 3", "Transcrire le français",
            // L'actu : ses trois derniers titres.
            "Nuée 12B reçoit son premier rang", "Toute l'actu",
        )
        // indexOfFirst gives -1 when nothing matches, but montre has already found both texts, so
        // this compares real positions: today's block comes before the site's blocks.
        assertTrue(t.indexOfFirst { "AUJOURD'HUI" in it } < t.indexOfFirst { "En tête" in it })
    }

    @Test
    fun ficheSuitLaMachineEtBasculeLeFavori() {
        // The machine extra pre-saves a machine, which the page uses for its can-it-run verdict
        // shown below.
        val a = Vues.demarre(site, "machine" to "portable-16")
        // The clickable row is found by its text, the rank followed by the model name.
        Vues.clique(a, "Rang 3, Brume Large 2")
        Vues.attend(a, "Score 81,0")
        val t = Essai.textes(a)
        Vues.montre(t, "3e du classement général", "Par tâche", "90,0 · 1er", "Potentiel", "Où l'utiliser".uppercase(),
            "Brumaire Studio", "Ce qu'il coûte", "Brume Large 2, le modèle français qui parle le mieux français",
            // Peut-il tourner sur la machine enregistrée : un portable de 16 Go.
            "Portable 16 Go", "plus que les 10", "Changer de machine",
        )
        // With a machine already saved, the prompt to enter one must not appear.
        assertFalse(t.any { "Indiquer ma machine" in it })

        // Une autre machine enregistrée change le verdict de la fiche ouverte.
        Onglets.attendre { App.instance.reglages.maMachine(96.0, "mac-128") }
        Vues.attend(a, "Mac 128 Go")
        assertTrue(Essai.textes(a).any { "tourne sur un Mac de 128" in it })

        // L'étoile de la barre suit le modèle, avec son message, puis le retire.
        Vues.clique(a, "Suivre ce modèle")
        Vues.attend(a, "Modèle suivi")
        // Vues.reglages reads the persisted settings, not what the screen shows, so the set proves
        // the click was saved.
        assertEquals(setOf("brume-large-2"), Vues.reglages().favoris)
        Vues.clique(a, "Ne plus suivre ce modèle")
        Vues.attend(a, "Vous ne suivez plus ce modèle")
        assertEquals(emptySet<String>(), Vues.reglages().favoris)
    }
}
