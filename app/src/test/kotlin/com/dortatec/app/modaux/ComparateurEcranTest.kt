/*
 * Drives the comparison screen through Fenetres, which reads and clicks across every window.
 * "Partager la comparaison" serves as the anchor, so only nodes from that label onward are
 * searched. The first test opens a two-model comparison route and shares it. It then removes one
 * model, adds one back through the picker sheet, and checks after each step that the shared link's
 * query follows the current selection. The second test opens a route with an unknown id and
 * expects the empty-state prompt.
 */
package com.dortatec.app.modaux

import com.dortatec.app.Essai
import com.dortatec.app.modaux.Fenetres.clique
import com.dortatec.app.modaux.Fenetres.montre
import com.dortatec.app.modaux.Fenetres.voit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Comparer deux modèles, en retirer un, en ajouter un par le sélecteur, partager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class ComparateurEcranTest {

    @Test
    fun compareRetireAjouteEtPartage() {
        Essai.demarre("onboarding" to "fait", "route" to "comparer:orage-4,petrel-8b")
        val ecran = "Partager la comparaison"
        // Verdict général et barres par tâche, une ligne par modèle.
        voit("Orage 4 est devant", ecran)
        voit("Raisonnement, Pétrel 8B", ecran)
        voit("Vision, Orage 4", ecran); voit("pas encore testé", ecran)
        clique(ecran)
        // Fenetres.partage drains every started activity and reads EXTRA_TEXT from the last
        // chooser, so an earlier share cannot leak into this check.
        val texte = Fenetres.partage()!!
        assertTrue(texte, "Orage 4 est devant" in texte && texte.endsWith(" https://dortatec.com/comparer/?a=orage-4&b=petrel-8b"))

        clique("Retirer Pétrel 8B", ecran)
        assertFalse(montre("Pétrel 8B", ecran))
        clique(ecran)
        assertTrue(Fenetres.partage()!!.endsWith("https://dortatec.com/comparer/?a=orage-4"))

        // Le sélecteur exclut les modèles déjà choisis et filtre par mots.
        clique("Ajouter un modèle à la comparaison", ecran)
        voit("Lumen 3 Pro", "AJOUTER UN MODÈLE")
        // Checks both a node containing the name followed by a newline and a node whose whole text
        // is exactly the name. A model already compared must therefore be absent, even though
        // longer names in the picker may begin with the same words.
        assertFalse(montre("Orage 4\n", "AJOUTER UN MODÈLE") || Fenetres.textes("AJOUTER UN MODÈLE").contains("Orage 4"))
        Fenetres.saisit("brumaire", "AJOUTER UN MODÈLE")
        assertFalse(montre("Lumen 3 Pro", "AJOUTER UN MODÈLE"))
        clique("Pétrel 8B", "AJOUTER UN MODÈLE")
        // The half-second wait lets the sheet close before the test asserts it is gone.
        Essai.laisse(500)
        assertFalse(montre("AJOUTER UN MODÈLE"))
        voit("Raisonnement, Pétrel 8B", ecran)
        clique(ecran)
        assertTrue(Fenetres.partage()!!.endsWith("?a=orage-4&b=petrel-8b"))
    }

    @Test
    fun sansModeleConnuInviteAAjouter() {
        // Un identifiant inconnu est ignoré : pas de comparaison, pas de partage, l'invite reste.
        Essai.demarre("onboarding" to "fait", "route" to "comparer:inconnu")
        voit("Ajoutez un premier modèle", "Comparer")
        voit("Ajouter un modèle à la comparaison", "Comparer")
    }
}
