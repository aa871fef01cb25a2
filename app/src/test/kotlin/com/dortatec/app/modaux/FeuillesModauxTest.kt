/*
 * Walks the modal sheets opened from the settings screen and from routes. "Close sheet", the
 * sheet's close label, serves as the anchor, so lookups stay inside the sheet and not the screen
 * behind it. The first test reads the figures in the method sheet, moves to the glossary and
 * filters it. The second picks a machine tier, checks the stored settings and the verdict on a
 * model page, then forgets the machine. The third switches between voice domains.
 */
package com.dortatec.app.modaux

import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.logique.Machines
import com.dortatec.app.modaux.Fenetres.clique
import com.dortatec.app.modaux.Fenetres.montre
import com.dortatec.app.modaux.Fenetres.voit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** La démarche et le glossaire, ma machine, la voix. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class FeuillesModauxTest {

    /**
     * The text of the sheet's close control is the anchor for every lookup inside a sheet.
     */
    private val feuille = "Close sheet"
    private val ecran = "Paramètres"

    @Test
    fun demarcheAvecLesChiffresPuisGlossaireFiltre() {
        val c = Essai.demarre("onboarding" to "fait")
        clique("Réglages")
        // exact avoids matching a longer label that contains the same words.
        clique("La démarche", ecran, exact = true)
        // Les chiffres de l'édition 41 (bilan) dans les étapes.
        voit("issues de 46 tests", feuille)
        voit("Le calcul garde 612 mesures", feuille)
        voit("6 modèles sont classés", feuille)
        clique("Le glossaire", feuille)
        voit("Version allégée", feuille)
        voit("Elo", feuille); voit("mot du site", feuille)
        // Le filtre porte sur le nom et la définition, sans casse.
        Fenetres.saisit("  MARGE ", feuille)
        voit("Marge d'erreur", feuille)
        assertFalse(montre("Version allégée", feuille))
        // A query that matches nothing leaves no glossary entry on screen.
        Fenetres.saisit("zzz", feuille)
        assertFalse(montre("Marge d'erreur", feuille))
    }

    @Test
    fun machineChoisieSuivieParLesVerdictsPuisOubliee() {
        val c = Essai.demarre("onboarding" to "fait")
        clique("Réglages")
        clique("Ma machine", ecran, exact = true)
        voit("Aucune machine choisie", feuille)
        clique("Mac", feuille, exact = true)
        clique("Mac de 128 Go", feuille)
        val r = Fenetres.reglages()
        // The chosen tier stores both its id and a usable size of exactly 96.0, shown in the sheet
        // as "96 Go utiles".
        assertEquals("mac-128", r.maMachinePalier)
        assertEquals(96.0, r.maMachineGo!!, 0.0)
        voit("96 Go utiles", feuille)

        // La fiche d'un modèle ouvert donne le verdict pour cette machine.
        val e = App.instance.depot.edition
        // The expected verdict comes from Machines.verdict on the same edition, so the test
        // follows that rule rather than repeating it.
        val verdict = Machines.verdict(e.modeles.first { it.id == "brume-large-2" }, e.machines.paliers.first { it.id == "mac-128" })
        // A second activity opens the model page with the setting already saved; it is then
        // paused, stopped and destroyed, so the later steps act on the first activity's sheet.
        val f = Essai.demarre("onboarding" to "fait", "route" to "fiche:brume-large-2")
        assertTrue(Essai.attend { Essai.montre(f.get(), verdict.libelle) && Essai.montre(f.get(), "Mac 128 Go") })
        f.pause().stop().destroy()

        clique("Oublier ma machine", feuille)
        assertNull(Fenetres.reglages().maMachinePalier)
        assertNull(Fenetres.reglages().maMachineGo)
        voit("Aucune machine choisie", feuille)
    }

    @Test
    fun voixParDomaine() {
        Essai.demarre("onboarding" to "fait", "route" to "voix:synthese")
        voit("Chant 2", feuille)
        assertFalse(montre("Écho 3", feuille))
        clique("Transcription", feuille, exact = true)
        // Les deux tableaux de la transcription, avec les mentions provisoire et retiré.
        voit("Toutes langues", feuille); voit("Écho 3", feuille)
        voit("Collectif Nuée · provisoire", feuille); voit("Aurore Systems · retiré", feuille)
        assertFalse(montre("Chant 2", feuille))
    }
}
