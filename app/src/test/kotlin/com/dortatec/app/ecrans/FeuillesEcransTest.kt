package com.dortatec.app.ecrans

import android.Manifest
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Les feuilles (travail 15), chacune ouverte par le bouton de l'appli qui y mène. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class FeuillesEcransTest {
    private val site = SiteEssai.demarre()

    @After fun fin() = site.arrete()

    private fun montre(t: List<String>, vararg x: String) =
        x.forEach { assertTrue("$it manque : $t", t.any { l -> it in l }) }

    @Test
    fun pourquoiEtTacheExpliquent() {
        val a = Vues.demarre(site)
        Vues.clique(a, "Rang 3, Brume Large 2")
        Vues.clique(a, "Pourquoi cette place")
        Vues.attend(a, "Pourquoi cette place\u202f?")
        montre(Vues.feuille(a), "Brume Large 2", "3e du classement général, à égalité avec Hanfeng R2", "1er en français", "Ouvrir la fiche")

        val b = Vues.demarre(site, "route" to "classement:code")
        Vues.clique(b, "Ce qui compte")
        Vues.attend(b, "Voir le classement")
        montre(Vues.feuille(b), "Code", "Qui écrit et corrige le mieux du code", "Exercices de programmation")
    }

    @Test
    fun nouveauxSuitUnEditeurEtUnModele() {
        val a = Vues.demarre(site)
        Vues.clique(a, "Tous les nouveaux modèles")
        Vues.attend(a, "Suivre un éditeur")
        val t = Vues.feuille(a)
        montre(t, "Hanfeng · 1", "CLASSÉ 4E", "Score 80,2", "Pour qui", "EN ATTENTE DE MESURES")
        Vues.clique(a, "Hanfeng · 1")
        Vues.clique(a, "Suivre ce modèle")
        Vues.attend(a, "Ne plus suivre ce modèle")
        assertEquals(setOf("Hanfeng"), Vues.reglages().editeursSuivis)
        assertEquals(setOf("hanfeng-r2"), Vues.reglages().favoris)
    }

    @Test
    fun suivisEnregistreLaRegleEtRetireUnSuivi() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Vues.demarre(site)
        // Un modèle suivi depuis l'accueil, puis la feuille des suivis.
        Vues.clique(a, "Suivre Hanfeng R2")
        Vues.clique(a, "Choisir quoi suivre")
        Vues.attend(a, "Me prévenir des nouveaux modèles")
        montre(Vues.feuille(a), "Hanfeng R2", "Suivre aussi", "Hanfeng · 1")
        Vues.clique(a, "Tous", exact = true)
        assertTrue(Essai.attend { Vues.reglages().suivi.nouveaux == "tous" })
        Vues.clique(a, "Ne plus suivre Hanfeng R2")
        assertTrue(Essai.attend { Vues.reglages().favoris.isEmpty() })
        Vues.attend(a, "Aucun modèle suivi")
    }

    @Test
    fun ceQuiChangeMontreLesRetraitsDansLOrdre() {
        val a = Vues.demarre(site)
        Vues.clique(a, "Tout le calendrier des retraits")
        Vues.attend(a, "LES RETRAITS À VENIR")
        val t = Vues.feuille(a)
        montre(t, "Hanfeng R2 entre au 4e rang", "Lumen 2 · Aurore Systems", "remplacé par Lumen 3 Pro", "Orage 4 mini · Kestrel Labs")
        assertTrue(t.indexOfFirst { "Lumen 2 ·" in it } < t.indexOfFirst { "Orage 4 mini ·" in it })
    }

    @Test
    fun guidesListeEtLitUnGuide() {
        val a = Vues.demarre(site)
        Vues.clique(a, "Tous les guides")
        Vues.attend(a, "INTERMÉDIAIRE")
        val liste = Vues.feuille(a)
        assertTrue(liste.indexOf("DÉBUTANT") < liste.indexOf("INTERMÉDIAIRE"))
        Vues.clique(a, "Faire tourner un modèle chez soi")
        Vues.attend(a, "Combien de mémoire")
        val t = Vues.feuille(a)
        // Titres, listes (à puces et numérotée), code, liens nus coupés de leur ponctuation, sources réécrites.
        montre(t, "Lancer un premier essai", "Pétrel 8B tient sur un portable", "1.", "Téléchargez la version allégée",
            "lanceur demarre petrel-8b --bits 8", "lanceur.example/docs.", "brumaire.example, fiche technique",
            "À lire ensuite", "Bien débuter avec un assistant IA")
        assertFalse(t.any { "- Page" in it || "Niveau : intermédiaire" in it })
        // Le renvoi vers un guide de la suite quitte « Pour aller plus loin » : il n'est plus qu'une fois là.
        assertEquals(1, t.count { "Bien débuter avec un assistant IA" in it })
        // Un lien vers une fiche du site ouvre la fiche dans l'appli.
        Vues.clique(a, "Pétrel 8B")
        Vues.attend(a, "Score 62,5")
    }

    @Test
    fun mediasMontreLesClassementsParDomaine() {
        val a = Vues.demarre(site, "route" to "medias")
        Vues.attend(a, "Qui crée les plus belles images")
        montre(Vues.feuille(a), "Pinceau 3", "Retoucher", "doivent être signalées")
        Vues.clique(a, "Vidéo", exact = true)
        Vues.attend(a, "Caméra 2")
        Vues.clique(a, "Images", exact = true)
        Vues.clique(a, "Lumen 3 Pro")
        Vues.attend(a, "Score 86,9")
    }
}
