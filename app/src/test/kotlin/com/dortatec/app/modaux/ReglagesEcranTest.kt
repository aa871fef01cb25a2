/*
 * Checks that each settings row writes its stored value and schedules or cancels the matching
 * WorkManager job. Before each test, WorkManager is replaced by a test instance on synchronous
 * executors, so enqueue and cancel take effect before the next assertion. etat reads the state of
 * the last work under a unique name. Screens open through Essai.demarre and are read through
 * Fenetres, anchored at the "Paramètres" title on a tall 3000 dp screen. The update test runs a
 * local site and stops it in finally.
 */
package com.dortatec.app.modaux

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.modaux.Fenetres.clique
import com.dortatec.app.modaux.Fenetres.montre
import com.dortatec.app.modaux.Fenetres.voit
import com.dortatec.app.modaux.Fenetres.reglages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Chaque ligne des réglages écrit son réglage et planifie ou annule son travail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h3000dp")
class ReglagesEcranTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val ecran = "Paramètres"

    @Before
    fun travail() {
        // Synchronous executors run the work and its bookkeeping on the calling thread, so states
        // are settled by the time etat queries them.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build())
    }

    /**
     * lastOrNull gives null when no work was ever enqueued under that name, which the permission
     * test relies on.
     */
    private fun etat(nom: String): WorkInfo.State? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(nom).get().lastOrNull()?.state

    private fun ouvre() = Essai.demarre("onboarding" to "fait").also { clique("Réglages") }

    @Test
    fun notificationsPlanifieesPuisAnnulees() {
        // The notification permission is granted up front; without it, the toggle only asks for
        // permission, as the next test shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ouvre()
        clique("Nouvelle édition", ecran)
        assertTrue(reglages().notification)
        assertEquals(WorkInfo.State.ENQUEUED, etat("verification-edition"))
        assertEquals(WorkInfo.State.ENQUEUED, etat("verification-lundi"))
        // Turning the toggle off cancels the edition check; the Monday check's state is not
        // asserted afterwards.
        clique("Nouvelle édition", ecran)
        assertFalse(reglages().notification)
        assertEquals(WorkInfo.State.CANCELLED, etat("verification-edition"))

        clique("Nouveau venu dans le top", ecran)
        assertTrue(reglages().alertes.top)
        assertEquals(WorkInfo.State.ENQUEUED, etat("alertes-classements"))
        clique("Top 20", ecran)
        assertEquals(20, reglages().alertes.topN)
        // Clearing the top alert cancels alertes-classements, and the specialty alert below
        // enqueues the same name again, so one job serves both kinds of alert.
        clique("Nouveau venu dans le top", ecran)
        assertFalse(reglages().alertes.top)
        assertEquals(WorkInfo.State.CANCELLED, etat("alertes-classements"))

        // Alertes par spécialité : cocher une tâche l'enregistre et planifie la vérification.
        clique("Par spécialité", ecran)
        // The task list opens in a sheet, hence "Close sheet" as the anchor; exact keeps longer
        // labels containing the same word from matching.
        clique("Code", "Close sheet", exact = true)
        assertEquals(setOf("code"), reglages().alertes.taches)
        assertEquals(WorkInfo.State.ENQUEUED, etat("alertes-classements"))
        clique("Code", "Close sheet", exact = true)
        assertTrue(reglages().alertes.taches.isEmpty())
    }

    @Test
    fun sansPermissionRienNEstActive() {
        val c = ouvre()
        clique("Nouvelle édition", ecran)
        // La demande de permission part ; ni réglage ni travail tant qu'elle n'est pas accordée.
        assertTrue(shadowOf(c.get()).nextStartedActivityForResult != null)
        assertFalse(reglages().notification)
        assertEquals(null, etat("verification-edition"))
    }

    @Test
    fun preferencesEtIcone() {
        ouvre()
        clique("Modèles pas encore classés", ecran)
        clique("Animations", ecran)
        clique("Ne pas compter mes ouvertures", ecran)
        val r = reglages()
        assertFalse(r.provisoires)
        assertFalse(r.animations)
        assertTrue(r.neCompterPas)

        // L'icône : un seul alias allumé, le réglage suit.
        clique("Icône de l'appli", ecran)
        clique("Icône Tampon", "Close sheet")
        val pm = app.packageManager
        // Each icon is an activity alias under com.dortatec.app.icone; choosing one enables it and
        // disables the others, checked here for two of them.
        fun alias(n: String) = pm.getComponentEnabledSetting(ComponentName(app, "com.dortatec.app.icone.$n"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("Tampon"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias("Fiche"))
        assertEquals("tampon", reglages().icone)
    }

    @Test
    fun rechercheDeMiseAJour() {
        val site = SiteEssai.demarre()
        try {
            val c = Essai.demarre("onboarding" to "fait", "maj_hote" to site.adresseMaj)
            clique("Réglages")
            clique("Rechercher une mise à jour", ecran)
            voit("est prête")
            // With enPanne set, the site fails its requests, so the same button must now report no
            // network instead of a ready update.
            site.enPanne = true
            clique("Rechercher une mise à jour", ecran)
            voit("Pas de réseau")
        } finally {
            site.arrete()
        }
    }
}
