/*
 * Drives the model finder through its four questions on a tall screen, with "Partager ce résultat"
 * as the anchor. Each answer adds a parameter to the shared link, and tapping the same answer
 * again removes it. The recommendation and its links appear once the answers are given and
 * disappear when the task is cleared. Shared text is read through Fenetres.partage, which keeps
 * only the last chooser.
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Les quatre questions, la recommandation et ses liens, le lien partagé. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h3000dp")
class TrouverEcranTest {

    private val ecran = "Partager ce résultat"

    @Test
    fun quatreReponsesDonnentUneRecommandation() {
        val c = Essai.demarre("onboarding" to "fait")
        clique("Trouver mon modèle", exact = true)
        voit("Réponds aux questions", ecran)
        clique("Code", ecran, exact = true)
        clique("Moins de 2 € / M", ecran)
        clique("Ouverts", ecran, exact = true)
        clique("En ligne", ecran, exact = true)
        // Once all four questions are answered, the prompt to answer goes away.
        assertFalse(montre("Réponds aux questions", ecran))
        voit("recommandation", ecran)
        // Hanfeng R2 : ouvert, moins de 2 € / M, premier ouvert en code.
        voit("Hanfeng R2", "4 · Utilisation")
        clique(ecran)
        assertEquals("Mon modèle d'IA, trouvé avec QUELLE IA : https://modeles-ia.example/trouver/?tache=code&budget=2&poids=ouverts&memoire=en-ligne",
            Fenetres.partage())
        // Un lien de la recommandation s'ouvre dans le navigateur.
        clique("Essayer en ligne ↗", "4 · Utilisation")
        // Only the scheme prefix of the opened link is checked, so the exact address can change
        // without breaking the test.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.dataString?.startsWith("http") == true)
    }

    @Test
    fun retaperUneReponseLaRetire() {
        val c = Essai.demarre("onboarding" to "fait")
        clique("Trouver mon modèle", exact = true)
        clique("Code", ecran, exact = true)
        clique("Ouverts", ecran, exact = true)
        // A second tap on the same answer clears it, so the link keeps only tache=code.
        clique("Ouverts", ecran, exact = true)
        clique(ecran)
        assertEquals("Mon modèle d'IA, trouvé avec QUELLE IA : https://modeles-ia.example/trouver/?tache=code", Fenetres.partage())
        // Sans tâche, plus de recommandation.
        clique("Code", ecran, exact = true)
        voit("Réponds aux questions", ecran)
        clique(ecran)
        assertEquals("Mon modèle d'IA, trouvé avec QUELLE IA : https://modeles-ia.example/trouver/", Fenetres.partage())
        // Une famille de machines déplie ses paliers ; un palier choisi est gardé.
        clique("Mac", "4 · Utilisation", exact = true)
        // Tapping the family first unfolds its tiers; after the same tier is tapped twice, memoire
        // is still set, so a repeated tier tap keeps the choice.
        clique("128 Go", "4 · Utilisation", exact = true)
        clique("128 Go", "4 · Utilisation", exact = true)
        clique(ecran)
        assertTrue(Fenetres.partage()!!.endsWith("?memoire=mac-128"))
    }
}
