package com.dortatec.app.fond

import android.Manifest
import android.app.NotificationManager
import androidx.datastore.preferences.core.edit
import androidx.work.testing.TestListenableWorkerBuilder
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.MainActivity
import com.dortatec.app.SiteEssai
import com.dortatec.app.donnees.Depot
import com.dortatec.app.donnees.magasin
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Toucher la notification d'une entrée dans le top ouvre la fiche du modèle (seul essai de la classe qui démarre l'activité). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AlerteOuverteTest {
    @Test fun toucherOuvreLaCible() {
        val app = RuntimeEnvironment.getApplication() as App
        val site = SiteEssai.demarre()
        val fuseau = TimeZone.getDefault()
        try {
            Depot.hoteEssai = site.adresse
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            runBlocking { app.magasin.edit { it.clear() }; app.reglages.alertes { it.copy(top = true) } }
            // 10 h locale : hors des heures de silence.
            val d = (10 - LocalTime.now(ZoneOffset.UTC).hour + 24) % 24
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(if (d > 12) d - 24 else d)))
            TestListenableWorkerBuilder<VerificationAlertes>(app).build().startWork().get()

            val n = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
            val i = shadowOf(n.contentIntent).savedIntent.putExtra("onboarding", "fait").putExtra("hote_essai", site.adresse)
            val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
            assertTrue(Essai.textes(a).toString(), Essai.attend { Essai.montre(a, "Collectif Nuée") })
        } finally {
            site.arrete()
            Depot.hoteEssai = null
            TimeZone.setDefault(fuseau)
        }
    }
}
