/*
 * Runs the three background workers directly against the test site and reads back what was posted
 * through the Robolectric notification manager. Local time is steered by changing the default time
 * zone, so one test can move between quiet hours and daytime. Each test installs a synchronous
 * test WorkManager, so deferred and periodic work can be queried at once. The deferred morning
 * jobs are released with the test driver. Setup grants the notification permission, points Depot
 * at the site and clears settings, and teardown stops the site and restores the original zone.
 */
package com.dortatec.app.fond

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.donnees.Depot
import com.dortatec.app.donnees.magasin
import androidx.datastore.preferences.core.edit
import com.dortatec.app.logique.ReglesSuivi
import java.io.File
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Les trois travaux de fond, lancés pour de vrai contre le site d'essai ; notifications relues. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotificationsTest {

    private lateinit var site: SiteEssai
    private lateinit var app: App
    /**
     * Captured when the instance is created, before any heure call, so range can put the original
     * zone back.
     */
    private val fuseau = TimeZone.getDefault()

    @Before fun prepare() {
        site = SiteEssai.demarre()
        // Depot.hoteEssai is set on Depot itself, not on an instance, so range resets it to null.
        Depot.hoteEssai = site.adresse
        app = RuntimeEnvironment.getApplication() as App
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Les réglages vivent dans un DataStore unique au processus : chaque essai part de zéro.
        Essai.remetUi()
        runBlocking { app.magasin.edit { it.clear() } }
    }

    @After fun range() {
        site.arrete()
        Depot.hoteEssai = null
        TimeZone.setDefault(fuseau)
    }

    /** Les travaux lisent l'heure locale : le fuseau par défaut la fixe à [h] h. */
    private fun heure(h: Int) {
        // d is the hour offset that moves the current UTC hour to h. For h = 7 at 22 h UTC, (7 −
        // 22 + 24) % 24 = 9.
        var d = (h - LocalTime.now(ZoneOffset.UTC).hour + 24) % 24
        // Folding values above 12 keeps d within −11..12, inside the ±18 hours ZoneOffset accepts;
        // 15 becomes −9. Only the hour is set, and the minutes follow the clock.
        if (d > 12) d -= 24
        // TimeZone.setDefault changes the zone for the whole JVM, hence the restore in range.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(d)))
    }

    /**
     * Synchronous executors make enqueue and cancel take effect before the call returns.
     */
    private fun wmEssai() = WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build())

    private inline fun <reified W : ListenableWorker> lance(): ListenableWorker.Result =
        TestListenableWorkerBuilder<W>(app).build().startWork().get()

    private fun notifs(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    private fun vide() = app.getSystemService(NotificationManager::class.java)!!.cancelAll()

    private fun Notification.titre() = extras.getCharSequence(Notification.EXTRA_TITLE)!!.toString()
    /**
     * Prefers the expanded big text when set, falling back to the short text.
     */
    private fun Notification.texte() = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
        ?: extras.getCharSequence(Notification.EXTRA_TEXT)!!.toString()
    /**
     * Reads the alerte extra from the intent saved in the content PendingIntent; tests compare it
     * with routes such as fiche:orage-4.
     */
    private fun Notification.cible() = shadowOf(contentIntent).savedIntent.getStringExtra("alerte")

    private fun etat(nom: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(nom).get().map { it.state }

    @Test fun nouvelleEdition() {
        wmEssai()
        // L'app a montré l'édition 41 ; le réglage « Nouvelle édition » est allumé.
        runBlocking { app.reglages.derniereEditionVue("41"); app.reglages.notification(true) }
        // Le réglage « Nouvelle édition » planifie la vérification ; l'éteindre l'annule.
        Planification.active(app)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), etat("verification-edition"))

        // Hors ligne : à refaire plus tard, rien de posté.
        site.enPanne = true
        // Retry results compare equal, so this checks the worker asked to be run again.
        assertEquals(ListenableWorker.Result.retry(), lance<VerificationEdition>())
        site.enPanne = false

        // Avant 9 h : reportée à 9 h, l'édition n'est pas retenue comme vue.
        heure(7)
        assertEquals(ListenableWorker.Result.success(), lance<VerificationEdition>())
        assertEquals(0, notifs().size)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), etat("notification-9h"))
        // The depot already holds edition 42 while the seen edition stays 41, so the 10 h run
        // still treats 42 as new.
        assertEquals("42", app.depot.edition.edition)

        // Dans la journée : la notification part et l'édition 42 est mémorisée.
        heure(10)
        // The Result is not checked here; the single posted notification is what counts.
        lance<VerificationEdition>()
        val n = notifs().single()
        assertEquals("Le classement de la semaine est en ligne", n.titre())
        assertEquals("edition", n.channelId)
        // Unlike the 7 h run, the seen edition is stored once the notification goes out.
        assertEquals("42", runBlocking { app.reglages.flux.first().derniereEditionVue })

        // Rien de nouveau : rien de posté.
        vide()
        // Edition 42 again, now equal to the seen one, so nothing is posted.
        lance<VerificationEdition>()
        assertEquals(0, notifs().size)

        Planification.desactive(app)
        assertEquals(listOf(WorkInfo.State.CANCELLED), etat("verification-edition"))
        // Deferred work may hold several entries, and each must be cancelled; an empty list also
        // passes all.
        assertTrue(etat("notification-9h").all { it == WorkInfo.State.CANCELLED })
    }

    @Test fun entreeDansLeTop() {
        wmEssai()
        // alertes takes a transform of the current alert settings, and copy turns on the top rule
        // alone.
        runBlocking { app.reglages.alertes { it.copy(top = true) } }

        // Heures de silence : rien maintenant, reprise à 8 h, alertes non marquées vues.
        heure(23)
        lance<VerificationAlertes>()
        assertEquals(0, notifs().size)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), etat("alertes-8h"))
        // The alert is not recorded as seen, so the 10 h run below still reports it.
        assertEquals(emptySet<String>(), runBlocking { app.reglages.flux.first().alertesVues })

        heure(10)
        lance<VerificationAlertes>()
        val n = notifs().single()
        assertEquals("classements", n.channelId)
        assertEquals("Du nouveau dans vos classements", n.titre())
        // Passing the text as the assertion message shows it when the prefix check fails.
        assertTrue(n.texte(), n.texte().startsWith("Nuée 12B entre dans le top 10"))
        assertEquals("fiche:nuee-12b", n.cible())

        // Déjà vue : pas redite.
        vide()
        // The alert was recorded as seen by the 10 h run, so this run posts nothing.
        lance<VerificationAlertes>()
        assertEquals(0, notifs().size)
    }

    @Test fun modeleSuivi() {
        wmEssai()
        runBlocking {
            // basculeFavori toggles, so on cleared settings it adds orage-4.
            app.reglages.basculeFavori("orage-4")
            app.reglages.suivi(ReglesSuivi.Reglages(score = true, outils = true))
        }
        // Premier passage : l'instantané est pris, sans rien dire.
        heure(10)
        // With no snapshot yet, the first run stores one and posts nothing.
        lance<VerificationAlertes>()
        assertEquals(0, notifs().size)
        assertTrue(File(app.filesDir, "suivi-instantane.json").exists())

        // Rien de nouveau sur le site : rien de posté.
        lance<VerificationAlertes>()
        assertEquals(0, notifs().size)

        // Le score d'Orage 4 sort de sa marge (nouvelle empreinte du suivi) ; la nuit, l'alerte attend 8 h.
        fun change(score: String, marque: String) {
            // Each call rewrites both files from the stubs, not from the previous override. Only
            // the given score triple and mark differ from the originals.
            site.remplaces["/app/v1/suivi.json"] = File(stubs(), "site/app/v1/suivi.json").readText()
                .replace("\"s\":[88.2,85.1,91.3]", "\"s\":[$score]")
            site.remplaces["/version.json"] = File(stubs(), "site/version.json").readText()
                .replace("\"suivi\":\"s42-1\"", "\"suivi\":\"$marque\"")
        }
        // 93.0,90.0,96.0 lies above the original 88.2,85.1,91.3, and s42-2 is a mark not seen
        // before.
        change("93.0,90.0,96.0", "s42-2")
        heure(23)
        lance<VerificationAlertes>()
        assertEquals(0, notifs().size)
        // single() expects exactly one deferred suivi-8h work.
        val differee = WorkManager.getInstance(app).getWorkInfosForUniqueWork("suivi-8h").get().single()
        // À 8 h, le travail différé poste la notification.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(differee.id)
        assertTrue(Essai.attend { notifs().isNotEmpty() })
        val n = notifs().single()
        assertEquals("suivis", n.channelId)
        assertEquals("Un modèle que vous suivez", n.titre())
        assertTrue(n.texte(), n.texte().startsWith("Orage 4 monte au-delà de sa marge"))
        assertEquals("fiche:orage-4", n.cible())

        // De jour, la baisse suivante part aussitôt.
        vide()
        // Rebuilt from the stubs, the scores now fall below the original ones, and s42-3 is
        // another new mark.
        change("80.0,77.0,83.0", "s42-3")
        heure(10)
        lance<VerificationAlertes>()
        assertTrue(notifs().single().texte().startsWith("Orage 4 descend au-delà de sa marge"))
    }

    /**
     * Finds the stub directory holding site from either working directory.
     */
    private fun stubs() = listOf(File("stubs"), File("../stubs")).first { File(it, "site").isDirectory }
}
