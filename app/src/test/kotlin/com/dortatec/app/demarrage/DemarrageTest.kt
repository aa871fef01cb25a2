/*
 * Startup tests driven through Essai under Robolectric. They cover the bundled edition, tab and
 * back navigation, refreshing from the local test site, offline behaviour, onboarding, and the
 * launch extras for route, machine, image, widget, article and alert. Every test calls `neuf`
 * first, because the process state is shared between tests. Checks go through the semantics texts
 * and wait with `Essai.attend` rather than assuming a fixed delay. Settings are read back from the
 * DataStore flow, so assertions on them see what was actually saved.
 */
package com.dortatec.app.demarrage

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.Essai.montre
import com.dortatec.app.MainActivity
import com.dortatec.app.SiteEssai
import com.dortatec.app.donnees.Depot
import com.dortatec.app.donnees.MiseAJour
import com.dortatec.app.donnees.Reglages
import com.dortatec.app.widget.RecepteurWidgetActuGrand
import com.dortatec.app.widget.RecepteurWidgetTrio
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Le démarrage de l'appli : édition, onglets, pile de retour, rafraîchissement, accueil, extras. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DemarrageTest {

    /** Remet l'état de processus qu'un essai précédent a pu laisser : un processus neuf l'a vierge. */
    private fun neuf() {
        // Must run before any settings access, as `remetUi` requires.
        Essai.remetUi()
        // Clearing both hosts stops a test that starts no site from reaching the address an
        // earlier test set.
        Depot.hoteEssai = null
        MiseAJour.hoteTest = null
        // Static, so it survives between tests. It is set to false, the value a new process would
        // start with.
        MainActivity::class.java.getDeclaredField("auPremierPlan").apply { isAccessible = true }.setBoolean(null, false)
    }

    /**
     * The first emission of the settings flow, blocking, gives the current saved values.
     */
    private fun reglages(): Reglages = runBlocking { App.instance.reglages.flux.first() }

    /**
     * Waits up to `attend`'s default 5 s, and on failure lists every visible text.
     */
    private fun vois(a: Activity, t: String) = assertTrue("« $t » absent : ${Essai.textes(a)}", Essai.attend { montre(a, t) })

    /**
     * Goes through the back dispatcher, as the system back gesture would, then leaves 400 ms for
     * navigation and any closing animation.
     */
    private fun retour(a: MainActivity) { a.onBackPressedDispatcher.onBackPressed(); Essai.laisse(400) }

    /** Tire l'écran vers le bas, du haut de la liste, comme un doigt. */
    private fun tire(a: Activity) {
        val v = a.window.decorView
        val t0 = SystemClock.uptimeMillis()
        // The drag starts at 35 % of the window height, below the top bars and over the list.
        var y = v.height * 0.35f
        // Every event shares the down time `t0`, as one gesture needs, and is recycled once the
        // window has handled it.
        fun envoie(action: Int, t: Long) = MotionEvent.obtain(t0, t, action, v.width / 2f, y, 0).let { v.dispatchTouchEvent(it); it.recycle() }
        envoie(MotionEvent.ACTION_DOWN, t0)
        // 25 moves of 30 px drag the finger 750 px down, 16 ms apart, with the loopers run between
        // moves so the refresh indicator can follow.
        for (i in 1..25) { y += 30f; envoie(MotionEvent.ACTION_MOVE, t0 + 16L * i); Essai.laisse(16) }
        // The release comes one step after the last move, at `t0` + 416 ms.
        envoie(MotionEvent.ACTION_UP, t0 + 16L * 26)
    }

    @Test
    fun demarreSurLEditionEmbarqueeOngletsEtPileDeRetour() {
        // No test host is set, so only the bundled data is available, and edition 41 is expected
        // at once.
        neuf()
        val a = Essai.demarre("onboarding" to "fait").get()
        assertEquals("41", App.instance.depot.edition.edition)
        vois(a, "Le classement des IA du 2 mars 2026")
        for (t in listOf("Accueil", "Classement", "Modèles", "Actu", "Trouver mon modèle")) assertTrue(t, montre(a, t))

        // `exact` keeps the tab label from matching longer texts that contain it.
        Essai.clique(a, "Classement", exact = true); vois(a, "Exporter le classement")
        Essai.clique(a, "Modèles", exact = true); vois(a, "Rechercher un modèle")
        Essai.clique(a, "Actu", exact = true); vois(a, "Un œil sur l'info")
        // Pas de « Trouver mon modèle » flottant sur l'Actu.
        assertFalse(montre(a, "Trouver mon modèle"))

        // Le retour d'un onglet remonte à l'accueil ; d'une fiche, à l'écran d'avant ; de l'accueil, il sort.
        retour(a); vois(a, "Le classement des IA du 2 mars 2026")
        // Opens the detail of the first-ranked model through the card's text, then checks that
        // back returns to the home screen.
        Essai.clique(a, "Rang 1, Orage 4"); vois(a, "Pourquoi cette place")
        retour(a); vois(a, "Le classement des IA du 2 mars 2026")
        // After two backs the activity is still open. The third back, from the home screen,
        // finishes it.
        assertFalse(a.isFinishing)
        retour(a)
        assertTrue(a.isFinishing)
    }

    @Test
    fun rafraichitAuDemarrageContreLeSite() {
        neuf()
        val site = SiteEssai.demarre()
        try {
            // The host extra points the repository at the local site, so the startup refresh
            // fetches edition 42 and the newer news.
            val a = Essai.demarre("onboarding" to "fait", "hote_essai" to site.adresse).get()
            assertTrue(Essai.attend { App.instance.depot.edition.edition == "42" })
            vois(a, "Le classement des IA du 9 mars 2026")
            assertEquals("2026-03-10T07:30:00+01:00", App.instance.depot.actu.value.actu.maj)
            // Only membership is checked, so the order of the three requests does not matter.
            assertTrue(site.demandes.containsAll(listOf("/version.json", "/app/v1/edition.json", "/app/v1/actu.json")))
        } finally {
            site.arrete()
        }
    }

    @Test
    fun horsLigneGardeLEmbarqueEtLeDit() {
        neuf()
        // `enPanne` is set before the activity starts, so the first request already fails.
        val site = SiteEssai.demarre().apply { enPanne = true }
        try {
            val a = Essai.demarre("onboarding" to "fait", "hote_essai" to site.adresse).get()
            // Waits for both a request reaching the site and the error flag. The error flag alone
            // might still be a stale value, so the request count shows the startup refresh really
            // ran.
            assertTrue(Essai.attend { site.demandes.isNotEmpty() && App.instance.depot.etat.value.erreurReseau })
            // The bundled edition 41 and its older news timestamp remain after the failure.
            assertEquals("41", App.instance.depot.edition.edition)
            assertEquals("2026-03-04T07:30:00+01:00", App.instance.depot.actu.value.actu.maj)
            vois(a, "Le classement des IA du 2 mars 2026")
            // Tirer pour rafraîchir, sur le classement : le message dit l'absence de réseau.
            Essai.clique(a, "Classement", exact = true); vois(a, "Exporter le classement")
            // A pull-to-refresh on the ranking list fails the same way. It shows the offline
            // message and leaves the edition unchanged.
            tire(a)
            vois(a, "Pas de réseau")
            assertEquals("41", App.instance.depot.edition.edition)
        } finally {
            site.arrete()
        }
    }

    @Test
    fun onboardingEnregistreLaTacheEtLaMachine() {
        neuf()
        // L'extra « montrer » remet l'accueil à faire ; il l'est déjà ici, pour que le premier rendu le montre.
        runBlocking { App.instance.reglages.tacheOuverture("general"); App.instance.reglages.maMachine(null, null); App.instance.reglages.onboarding(false) }
        val a = Essai.demarre("onboarding" to "montrer").get()
        vois(a, "Quelle IA choisir"); assertTrue(montre(a, "Écran 1 sur 3"))
        assertFalse(reglages().onboardingFait)
        Essai.clique(a, "Suivant"); vois(a, "Vous en faites quoi")
        Essai.clique(a, "Code", exact = true)
        // The choice is saved as soon as it is tapped, before onboarding finishes.
        assertTrue(Essai.attend { reglages().tacheOuverture == "code" })
        Essai.clique(a, "Suivant"); vois(a, "Et sur votre ordinateur")
        assertTrue(montre(a, "Écran 3 sur 3"))
        Essai.clique(a, "Carte graphique", exact = true)
        Essai.clique(a, "Carte 24 Go", exact = true)
        // Choosing the 24 GB card saves the tier "gpu-24" together with a memory figure of 22.0.
        // The zero delta asks for that exact value.
        assertTrue(Essai.attend { reglages().maMachinePalier == "gpu-24" })
        assertEquals(22.0, reglages().maMachineGo!!, 0.0)
        // The label uses a typographic apostrophe, and the substring match must use the same
        // character.
        Essai.clique(a, "C’est parti")
        assertTrue(Essai.attend { reglages().onboardingFait })
        vois(a, "Le classement des IA du")
        // Le classement s'ouvre sur la tâche choisie.
        Essai.clique(a, "Classement", exact = true); vois(a, "Qui écrit et corrige le mieux du code")
    }

    @Test
    fun extrasRouteEtFeuille() {
        neuf()
        // A route extra builds a whole back stack: the detail on top, the code ranking under it,
        // then home.
        val c = Essai.demarre("onboarding" to "fait", "route" to "classement:code/fiche:orage-4")
        val a = c.get()
        vois(a, "Pourquoi cette place")
        retour(a); vois(a, "Qui écrit et corrige le mieux du code")
        retour(a); vois(a, "Le classement des IA du")

        // Une feuille se pose dans son propre conteneur, au-dessus de l'accueil, et le retour la ferme.
        c.newIntent(Intent(a, MainActivity::class.java).putExtra("route", "nouveaux")); Essai.laisse(300)
        vois(a, "Suivre un éditeur")
        // `fenetres` lists the newest window first, so the sheet's text coming before the home
        // heading shows the sheet sits in its own window above home.
        assertTrue(Essai.textes(a).indexOfFirst { "Suivre un éditeur" in it } < Essai.textes(a).indexOfFirst { "Le classement des IA du" in it })
        retour(a)
        assertTrue(Essai.attend { !montre(a, "Suivre un éditeur") })
        vois(a, "Le classement des IA du")
    }

    @Test
    fun extrasMachineImageEtWidget() {
        neuf()
        // Without this the shadow widget manager reports pinning as unsupported.
        shadowOf(AppWidgetManager.getInstance(App.instance)).setRequestPinAppWidgetSupported(true)
        // Machine, image and widget extras are handled on the same launch.
        val c = Essai.demarre("onboarding" to "fait", "machine" to "mac-64", "image" to "orage-4", "widget" to "actu-grand")
        val a = c.get()
        assertTrue(Essai.attend { reglages().maMachinePalier == "mac-64" })
        // The "mac-64" tier is saved with a memory figure of 48.0.
        assertEquals(48.0, reglages().maMachineGo!!, 0.0)
        val png = File(a.cacheDir, "partage/empreinte-orage-4.png")
        // En-tête PNG : signature, puis largeur et hauteur de l'image (1080 × 1350).
        val b = java.nio.ByteBuffer.wrap(png.readBytes())
        assertEquals(0x89504E47.toInt(), b.getInt(0))
        assertEquals(1080 to 1350, b.getInt(16) to b.getInt(20))
        val gestion = a.getSystemService(AppWidgetManager::class.java)!!
        // Only the receiver named by "actu-grand" gets a widget id; the trio receiver gets none.
        assertEquals(1, gestion.getAppWidgetIds(ComponentName(a, RecepteurWidgetActuGrand::class.java)).size)
        assertEquals(0, gestion.getAppWidgetIds(ComponentName(a, RecepteurWidgetTrio::class.java)).size)

        // Un palier inconnu oublie la machine ; un modèle inconnu n'écrit pas d'image.
        c.newIntent(Intent(a, MainActivity::class.java).putExtra("machine", "inconnu").putExtra("image", "inconnu"))
        // An unknown tier clears both the tier and the memory figure instead of keeping the old
        // machine.
        assertTrue(Essai.attend { reglages().maMachinePalier == null })
        assertNull(reglages().maMachineGo)
        assertFalse(File(a.cacheDir, "partage/empreinte-inconnu.png").exists())
    }

    @Test
    fun extrasArticleEtAlerteOuvrentLeurCible() {
        neuf()
        val url = "https://numerama.example/ia/orage-4-tete"
        val c = Essai.demarre("onboarding" to "fait", "article" to url)
        val a = c.get()
        // Sur un téléphone, l'onglet Actu et l'article dans un onglet du navigateur.
        vois(a, "Un œil sur l'info")
        // On a phone-sized screen the article goes to an external activity whose data is the
        // article URL, while the app shows the news tab.
        assertEquals(url, shadowOf(a).nextStartedActivity?.dataString)

        c.newIntent(Intent(a, MainActivity::class.java).putExtra("alerte", "fiche:orage-4")); Essai.laisse(300)
        // An alert for a detail opens it over the ranking screen, so back lands on the ranking.
        vois(a, "Pourquoi cette place")
        retour(a); vois(a, "Exporter le classement")

        c.newIntent(Intent(a, MainActivity::class.java).putExtra("alerte", "classement:code")); Essai.laisse(300)
        vois(a, "Qui écrit et corrige le mieux du code")

        c.newIntent(Intent(a, MainActivity::class.java).putExtra("alerte", "nouveaux")); Essai.laisse(300)
        vois(a, "Suivre un éditeur")
        // Closing the "nouveaux" sheet returns to home.
        retour(a); vois(a, "Le classement des IA du")
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun surGrandEcranLArticleSOuvreDansLeVolet() {
        neuf()
        val a = Essai.demarre("onboarding" to "fait", "article" to "https://numerama.example/ia/orage-4-tete").get()
        vois(a, "L'article s'ouvre dans un navigateur")
        assertTrue(montre(a, "Lire sur Numerama"))
        // On a wide screen the article shows in the side pane, so no external activity is started.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
