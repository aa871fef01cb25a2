package com.dortatec.app.modaux

import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.logique.Machines
import com.dortatec.app.modaux.Fenetres.clique
import com.dortatec.app.modaux.Fenetres.montre
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 12, 13 et 14 : la démarche et le glossaire, ma machine, la voix. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class FeuillesTest {

    private val feuille = "Close sheet"

    @Test
    fun demarcheAvecLesChiffresPuisGlossaireFiltre() {
        val c = Essai.demarre("onboarding" to "fait")
        Essai.clique(c.get(), "Réglages")
        Essai.clique(c.get(), "La démarche", exact = true)
        // Les chiffres de l'édition 41 (bilan) dans les étapes.
        assertTrue(montre("issues de 46 tests", feuille))
        assertTrue(montre("Le calcul garde 612 mesures", feuille))
        assertTrue(montre("6 modèles sont classés", feuille))
        clique("Le glossaire", feuille)
        assertTrue(Essai.attend { montre("Version allégée", feuille) })
        assertTrue(montre("Elo", feuille) && montre("mot du site", feuille))
        // Le filtre porte sur le nom et la définition, sans casse.
        Fenetres.saisit("  MARGE ", feuille)
        assertTrue(montre("Marge d'erreur", feuille))
        assertFalse(montre("Version allégée", feuille))
        Fenetres.saisit("zzz", feuille)
        assertFalse(montre("Marge d'erreur", feuille))
    }

    @Test
    fun machineChoisieSuivieParLesVerdictsPuisOubliee() {
        val c = Essai.demarre("onboarding" to "fait")
        Essai.clique(c.get(), "Réglages")
        Essai.clique(c.get(), "Ma machine", exact = true)
        assertTrue(montre("Aucune machine choisie", feuille))
        clique("Mac", feuille, exact = true)
        clique("Mac de 128 Go", feuille)
        val r = Fenetres.reglages()
        assertEquals("mac-128", r.maMachinePalier)
        assertEquals(96.0, r.maMachineGo!!, 0.0)
        assertTrue(montre("96 Go utiles", feuille))

        // La fiche d'un modèle ouvert donne le verdict pour cette machine.
        val e = App.instance.depot.edition
        val verdict = Machines.verdict(e.modeles.first { it.id == "brume-large-2" }, e.machines.paliers.first { it.id == "mac-128" })
        val f = Essai.demarre("onboarding" to "fait", "route" to "fiche:brume-large-2")
        assertTrue(Essai.montre(f.get(), verdict.libelle) && Essai.montre(f.get(), "Mac 128 Go"))
        f.pause().stop().destroy()

        clique("Oublier ma machine", feuille)
        assertNull(Fenetres.reglages().maMachinePalier)
        assertNull(Fenetres.reglages().maMachineGo)
        assertTrue(montre("Aucune machine choisie", feuille))
    }

    @Test
    fun voixParDomaine() {
        Essai.demarre("onboarding" to "fait", "route" to "voix:synthese")
        assertTrue(Essai.attend { montre("Chant 2", feuille) })
        assertFalse(montre("Écho 3", feuille))
        clique("Transcription", feuille, exact = true)
        // Les deux tableaux de la transcription, avec les mentions provisoire et retiré.
        assertTrue(montre("Toutes langues", feuille) && montre("Écho 3", feuille))
        assertTrue(montre("Collectif Nuée · provisoire", feuille) && montre("Aurore Systems · retiré", feuille))
        assertFalse(montre("Chant 2", feuille))
    }
}
