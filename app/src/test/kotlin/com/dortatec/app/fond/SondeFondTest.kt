package com.dortatec.app.fond

import com.dortatec.app.App
import com.dortatec.app.Essai
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SondeFondTest {
    @Test fun a() { val a = Essai.demarre("onboarding" to "fait").get(); Essai.laisse(1500); println("SONDE a " + Essai.textes(a).take(8)) }
    @Test fun b() { val a = Essai.demarre("onboarding" to "fait").get(); Essai.laisse(1500); println("SONDE b " + Essai.textes(a).take(8)) }
    @Test fun c() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication() as App
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app, androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).setTaskExecutor(androidx.work.testing.SynchronousExecutor()).build())
        Planification.active(app)
        println("SONDE c " + androidx.work.WorkManager.getInstance(app).javaClass + " " + androidx.work.WorkManager.getInstance(app).getWorkInfosByTag(VerificationEdition::class.java.name).get())
        println("SONDE c2 " + androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("verification-edition").get())
        val awm = org.robolectric.Shadows.shadowOf(app.getSystemService(android.appwidget.AppWidgetManager::class.java))
        awm.setAlwaysRecreateViewsDuringUpdate(true)
        awm.createWidget(com.dortatec.app.widget.RecepteurWidgetActu::class.java, androidx.glance.appwidget.R.layout.glance_default_loading_layout)
        Essai.laisse(3000)
        ShadowLog.stream = null
    }
}
