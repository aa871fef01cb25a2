/*
 * Follows paths the home screen opens, plus the media rankings route. The alerts test installs a
 * synchronous test WorkManager and grants the notification permission. It then switches one rule
 * on and checks the settings, the snapshot file and the unique work. The guide test reads the
 * rendered markdown and follows an inline link to a detail page. The last test opens the changes
 * calendar, then starts a second activity on the media route and switches to the video tab.
 */
package com.dortatec.app.ecrans

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Les écrans que l'accueil ouvre : mes suivis, un guide, ce qui change ; et les classements images et vidéo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class EcransDeLAccueilTest {
    private val site = SiteEssai.demarre()

    @After fun fin() = site.arrete()

    @Test
    fun suivisEnregistrentLeursReglesEtPrennentLInstantane() {
        val app = App.instance
        // The test WorkManager is installed before the activity starts. Work the screen schedules
        // then runs on synchronous executors, and its state can be queried at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build())
        // The permission is granted up front, so a missing notification permission cannot be what
        // stops the alerts from turning on.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Vues.demarre(site)
        Vues.clique(a, "Régler mes alertes")
        Vues.attend(a, "Son score sort de sa marge")
        // exact = true matches the whole text, so longer labels that merely contain the word are
        // skipped.
        Vues.clique(a, "Tous", exact = true)
        // L'interrupteur d'une règle suit son intitulé.
        val n = Essai.noeuds(a)
        // noeuds lists nodes in tree order. Dropping everything before the rule's label and taking
        // the first clickable node after it picks the switch next to that label, not one from an
        // earlier rule.
        n.drop(n.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Son score sort de sa marge" } == true })
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!()
        // Essai.attend polls until the condition holds. Both the all-new-models choice and the
        // score rule must end up stored.
        assertTrue(Essai.attend { Vues.reglages().suivi.let { it.nouveaux == "tous" && it.score } })
        // La veille est active : l'instantané de départ est pris et la vérification horaire programmée.
        assertTrue(Essai.attend { File(app.filesDir, "suivi-instantane.json").exists() })
        // single() fails unless exactly one work exists under that unique name.
        assertEquals(WorkInfo.State.ENQUEUED,
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("alertes-classements").get().single().state)
    }

    @Test
    fun guideMontreSesTitresListesEtLiens() {
        val a = Vues.demarre(site)
        Vues.clique(a, "Bien débuter avec un assistant IA")
        Vues.attend(a, "Poser une bonne question")
        // The bullet and 1. markers show that both list kinds render their prefixes.
        Vues.montre(Essai.textes(a), "Débutant · Usage courant · 6 min", "Choisir son assistant", "•", "1.",
            "Précisez la forme attendue", "Une bonne question vaut mieux qu'un meilleur modèle.", "Reformuler")
        // Un lien du texte mène à l'écran de l'appli qu'il vise : ici, la fiche de Brume Large 2.
        val n = Essai.noeuds(a)
        // The link lives inside a text node. Its clickable child carries the link's action, and
        // invoking it follows the guide link.
        val texte = n.first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> "regardez Brume Large 2" in t.text } == true }
        texte.children.first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!()
        Vues.attend(a, "3e du classement général")
    }

    @Test
    fun ceQuiChangeEtImagesEtVideo() {
        val a = Vues.demarre(site)
        Vues.clique(a, "Tout le calendrier des retraits")
        Vues.attend(a, "LES RETRAITS À VENIR")
        Vues.montre(Essai.textes(a), "Hanfeng R2 entre au 4e rang.", "Orage 4 mini recule d'une place.",
            "Lumen 2 · Aurore Systems", "doivent passer à Lumen 3 Pro", "L'API le garde jusqu'à nouvel ordre.")

        // A second activity is started with a route extra, opening the media rankings directly
        // instead of going through the home screen.
        val b = Vues.demarre(site, "route" to "medias")
        Vues.attend(b, "Images et vidéo")
        Vues.montre(Essai.textes(b), "Qui crée les plus belles images", "Pinceau 3", "Retoucher")
        Vues.clique(b, "Vidéo", exact = true)
        Vues.attend(b, "Caméra 2")
        // Vues.feuille reads only the top window, so the image ranking's tagline must be gone once
        // the video tab is chosen.
        assertTrue(Vues.feuille(b).none { "Qui crée les plus belles images" in it })
    }
}
