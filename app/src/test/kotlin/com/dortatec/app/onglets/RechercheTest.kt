/*
 * Tests search, whose engine runs in a WebView, both through the UI and by calling
 * MoteurRecherche.cherche directly. The first test covers the example questions, task groups and
 * their links, results for a model name, and a query that matches nothing. The second checks which
 * index the engine loads depending on the site's version mark. With the site down it uses the
 * embedded index, and once the site answers it downloads the site's index. A kept copy is reused
 * while the mark stays the same, and a changed mark triggers a new download.
 * MoteurRecherche.oublie forces the engine to be prepared again, both between steps and after each
 * test, because the engine outlives the activity.
 */
package com.dortatec.app.onglets

import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.logique.MoteurRecherche
import com.dortatec.app.onglets.Onglets.attendre
import com.dortatec.app.Essai.clique
import com.dortatec.app.Essai.montre
import com.dortatec.app.Essai.saisit
import com.dortatec.app.Essai.textes
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** La recherche : le moteur embarqué (noyau.js, appli.js) exécuté dans la WebView. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class RechercheTest {
    private val site = SiteEssai.demarre()

    /**
     * Forgetting the engine here as well keeps the next test from reusing an engine whose page
     * belonged to this test's app.
     */
    @After fun fin() { site.arrete(); MoteurRecherche.oublie() }

    @Test
    fun exemplesTacheNomEtRien() {
        val a = Onglets.demarre(site)
        clique(a, "Modèles", exact = true)
        clique(a, "Rechercher un modèle")
        // This wait is longer than the default because the engine first has to load in the
        // WebView.
        assert(Essai.attend(15000) { montre(a, "Par exemple") }) { textes(a) }
        // Un exemple touché remplit la question ; la réponse du moteur s'affiche.
        clique(a, "Quel modèle pour coder")
        // startsWith is used because the field holds at least the example's text once the example
        // is touched.
        assertTrue(Onglets.saisie(a)!!.startsWith("Quel modèle pour coder"))
        assert(Essai.attend { montre(a, "LA RÉPONSE DE L'ASSISTANT") }) { textes(a) }
        assertTrue(montre(a, "En code, Lumen 3 Pro mène le classement du 9 mars 2026."))

        // Une tâche : son groupe et son lien.
        saisit(a, "traduction")
        assertTrue(Essai.attend { montre(a, "Classements par tâche") && montre(a, "Français") })
        clique(a, "Français", exact = true)
        // A task row launches a view of that task's ranking page, checked through the intent's
        // data.
        assertEquals("https://appli.example/classement/francais/", Onglets.lancee(a)?.dataString)

        // Un nom de modèle : le groupe « Modèles » du moteur, et les lignes qui ouvrent la fiche.
        val r = attendre { MoteurRecherche.cherche(a, "Orage 4") }!!
        assertEquals("modele", r.groupes[0].type)
        // The first group has type "modele", and its first result's n and u fields hold the
        // model's name and its path.
        assertEquals("Orage 4" to "/modeles/orage-4/", r.groupes[0].resultats[0].let { it.n to it.u })
        saisit(a, "Orage 4")
        // Two models are counted because the query also matches a longer model name that begins
        // with the same words.
        assertTrue(Essai.attend { montre(a, "2 modèles") })
        clique(a, "Orage 4, Kestrel Labs")
        assertTrue(Essai.attend { montre(a, "Pourquoi cette place") && montre(a, "Kestrel Labs · États-Unis") })

        // Rien ne correspond : aucun groupe.
        clique(a, "Modèles", exact = true)
        clique(a, "Rechercher un modèle")
        saisit(a, "zzqx")
        assertTrue(Essai.attend { montre(a, "Rien trouvé") })
        assertTrue(attendre { MoteurRecherche.cherche(a, "zzqx") }!!.groupes.isEmpty())
    }

    @Test
    fun indexDuSiteSelonSaMarque() {
        // Hors ligne, sans marque : l'index embarqué, qui ignore la « fenêtre de contexte ».
        site.enPanne = true
        val a = Onglets.demarre(site)
        // Returns the names in the "terme" group, or null when the engine returns no such group.
        fun glossaire() = attendre { MoteurRecherche.cherche(a, "fenetre") }!!
            .groupes.firstOrNull { it.type == "terme" }?.resultats?.map { it.n }
        assertEquals(null, glossaire())

        // Le site répond : sa marque fait charger son index à la préparation suivante.
        site.enPanne = false
        // The refresh fetches the site's mark. oublie makes the next cherche prepare the engine
        // again, and the mark is read at that point.
        attendre { App.instance.depot.rafraichis() }
        MoteurRecherche.oublie()
        assertEquals(listOf("Fenêtre de contexte"), glossaire())
        // This is a lambda so that each call counts the requests for the index path in
        // site.demandes again.
        val telechargements = { site.demandes.count { it == "/recherche/index.json" } }
        assertEquals(1, telechargements())

        // Même marque : la copie gardée, sans téléchargement.
        MoteurRecherche.oublie()
        assertEquals(listOf("Fenêtre de contexte"), glossaire())
        assertEquals(1, telechargements())

        // Nouvelle marque : le nouvel index.
        val racine = listOf(File("stubs/site"), File("../stubs/site")).first { it.isDirectory }
        // Both overrides are needed: the changed mark triggers the download, and the renamed term
        // proves the new index content is the one in use.
        site.remplaces["/version.json"] = File(racine, "version.json").readText().replace("r42-1", "r42-2")
        site.remplaces["/recherche/index.json"] = File(racine, "recherche/index.json").readText()
            .replace("Fenêtre de contexte", "Fenêtre glissante")
        attendre { App.instance.depot.rafraichis() }
        MoteurRecherche.oublie()
        assertEquals(listOf("Fenêtre glissante"), glossaire())
        assertEquals(2, telechargements())
    }
}
