/*
 * Renders the two home-screen widgets from bundled data and checks their updates and taps.
 * Glance's compose turns a widget into RemoteViews, which rendu inflates into a real view tree.
 * vues flattens that tree depth first, and textes collects the text of every TextView in it. The
 * refresh test binds a widget id through the shadow AppWidgetManager and hands the update intent
 * straight to the news receiver. It then points Depot at a local test site, forces a refresh and
 * polls until the placed widget shows the new headline.
 */
package com.dortatec.app.fond

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver.PendingResult
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.work.testing.WorkManagerTestInitHelper
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.donnees.Depot
import com.dortatec.app.widget.RecepteurWidgetActu
import com.dortatec.app.MainActivity
import com.dortatec.app.widget.AjoutWidget
import com.dortatec.app.widget.AjoutWidget.Suite
import com.dortatec.app.widget.WidgetActu
import com.dortatec.app.widget.WidgetTrio
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Les widgets d'écran d'accueil : rendu depuis les données embarquées, mise à jour, appui. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Depth first, each parent before its children, so the text order follows the layout order.
     */
    private fun vues(v: View): List<View> =
        listOf(v) + (if (v is ViewGroup) (0 until v.childCount).flatMap { vues(v.getChildAt(it)) } else emptyList())

    /**
     * A null view, which getViewFor gives for an id with nothing drawn, yields an empty list
     * instead of throwing.
     */
    private fun textes(v: View?) = v?.let { vues(it).filterIsInstance<TextView>().map { t -> t.text.toString() } }.orEmpty()

    /**
     * apply inflates the RemoteViews under a fresh FrameLayout parent, so the test sees the same
     * views a host would build.
     */
    private fun rendu(rv: android.widget.RemoteViews) = rv.apply(app, FrameLayout(app))

    @Test fun trioEtActuAuxTroisTailles() {
        val trio = textes(rendu(runBlocking { WidgetTrio.compose(app) }))
        // Only the part before the first double space in each line is compared, so whatever
        // follows it in a rank line is left out of the check.
        assertEquals(listOf("Classement du 2 mars 2026", "1. Orage 4", "2. Lumen 3 Pro", "3. Brume Large 2"),
            trio.map { it.substringBefore("  ") })

        val titre = "Orage 4 reprend la tête"
        // At 110 by 40 dp only one source label may appear, so the small layout shows a single
        // article; at 250 by 250 dp six are expected.
        val petit = textes(rendu(runBlocking { WidgetActu.compose(app, size = DpSize(110.dp, 40.dp)) }))
        assertEquals(1, petit.count { "Numerama" == it || "Frandroid" == it || "Clubic" == it })
        val grand = rendu(runBlocking { WidgetActu.compose(app, size = DpSize(250.dp, 250.dp)) })
        assertEquals(6, textes(grand).count { it == "Numerama" || it == "Frandroid" || it == "Clubic" })

        // Un appui sur un article ouvre l'app sur cet article.
        var v: View? = vues(grand).first { it is TextView && it.text.startsWith(titre) }
        // The click handler can sit on an ancestor of the title text, so the loop climbs parents
        // until one has a listener; if none is found, the !! fails the test.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        val i = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component?.className)
        assertEquals("https://numerama.example/ia/orage-4-tete", i.getStringExtra("article"))
    }

    @Test fun unRafraichissementRedessineLeWidgetPose() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Un widget d'Actu posé sur l'écran d'accueil.
        val gestion = shadowOf(AppWidgetManager.getInstance(app))
        val recepteur = ComponentName(app, RecepteurWidgetActu::class.java)
        gestion.addInstalledProvider(AppWidgetProviderInfo().apply { provider = recepteur })
        gestion.bindAppWidgetId(1, recepteur)
        // Le lanceur prévient le récepteur du widget posé, qui le dessine. Remise à lui seul, comme par le
        // système : une diffusion de Robolectric atteindrait tous les récepteurs de l'appli, trio compris.
        RecepteurWidgetActu().apply { setPendingResult(PendingResult(0, null, null, PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0)) }
            .onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        // Waiting for the first headline fixes the starting state, so the later check shows that
        // the refresh, and not the first draw, brought the new headline.
        assertTrue(Essai.attend { textes(gestion.getViewFor(1)).any { it.startsWith("Orage 4 reprend la tête") } })
        val site = SiteEssai.demarre()
        // Pointing Depot.hoteEssai at the site's address makes the forced refresh fetch from it;
        // the finally block stops the site and resets the host to null even if the check fails.
        Depot.hoteEssai = site.adresse
        try {
            runBlocking { app.depot.rafraichis(force = true, contexte = "ouverture") }
            assertTrue("${textes(gestion.getViewFor(1))}",
                Essai.attend { textes(gestion.getViewFor(1)).any { it.startsWith("Nuée 12B reçoit son premier rang") } })
        } finally {
            site.arrete()
            Depot.hoteEssai = null
        }
    }

    /**
     * AjoutWidget.suite confirms only when both values are true; a false second value, or a false
     * first value with a null second, leads to an explanation. estXiaomi accepts both brand names
     * tried here and rejects the third, and explication differs between those cases.
     */
    @Test fun suiteDeLAjout() {
        // Seule une demande acceptée se confirme ; un refus ou un lanceur qui n'épingle pas s'explique.
        assertEquals(Suite.CONFIRMER, AjoutWidget.suite(true, true))
        assertEquals(Suite.EXPLIQUER, AjoutWidget.suite(true, false))
        assertEquals(Suite.EXPLIQUER, AjoutWidget.suite(false, null))
        assertTrue(AjoutWidget.estXiaomi("Xiaomi") && AjoutWidget.estXiaomi("POCO") && !AjoutWidget.estXiaomi("Google"))
        assertNotEquals(AjoutWidget.explication("Xiaomi"), AjoutWidget.explication("Google"))
    }
}
