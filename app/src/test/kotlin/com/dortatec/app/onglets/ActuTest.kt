/*
 * Exercises the news tab against a local test site that is started for each test and stopped after
 * it. Onglets.demarre opens the app on that site, and actu switches to the tab, waiting for the
 * site's headline so later checks never see the app's bundled news. site.pannes makes listed paths
 * fail, site.remplaces swaps a path's body, and site.demandes records every request path, which
 * lets tests count archive page fetches. The last test works on the photo cache directly, with
 * each file named by the SHA-1 of its URL.
 */
package com.dortatec.app.onglets

import android.content.Intent
import android.graphics.Bitmap
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.Essai.clique
import com.dortatec.app.Essai.montre
import com.dortatec.app.Essai.textes
import com.dortatec.app.ui.composants.Photos
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** L'onglet Actu : le fil par jour, les filtres, l'archive, l'article. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class ActuTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own site.
     */
    private val site = SiteEssai.demarre()

    @After fun fin() = site.arrete()

    private fun actu(a: android.app.Activity) {
        clique(a, "Actu", exact = true)
        // L'actu du site (la une du 10 mars), pas celle de l'appli.
        assert(Essai.attend(10000) { montre(a, "Nuée 12B reçoit son premier rang") }) { textes(a) }
    }

    @Test
    fun filParJourFiltreEtOngletPersonnalise() {
        val a = Onglets.demarre(site)
        actu(a)
        // La une, puis les jours ; chaque filtre compte ses articles.
        assertTrue(montre(a, "Nuée 12B reçoit son premier rang"))
        assertTrue(montre(a, "LUNDI 9 MARS") && montre(a, "MERCREDI 4 MARS"))
        // The filter row reads label then count: the whole feed has 9 articles, which equals the
        // three per-source counts 2, 4 and 3.
        assertEquals(listOf("Tout", "9", "Frandroid", "2", "Numerama", "4", "Clubic", "3"),
            textes(a).dropWhile { it != "Tout" }.take(8))

        // Numerama seul : sa première dépêche passe à la une ; un second appui rend tout.
        clique(a, "Numerama", exact = true)
        assertTrue(Essai.attend { !montre(a, "Nuée 12B reçoit son premier rang") })
        assertTrue(textes(a).dropWhile { it != "À LA UNE" }.any { "Classement du 9 mars : rien ne bouge en tête" in it })
        assertFalse(montre(a, "Hanfeng R2 entre dans le top 5"))
        clique(a, "Numerama", exact = true)
        assertTrue(Essai.attend { montre(a, "Hanfeng R2 entre dans le top 5") })

        // Écran étroit : l'article s'ouvre dans un onglet personnalisé.
        clique(a, "Hanfeng R2 entre dans le top 5")
        // On a narrow screen the article leaves the app through a VIEW intent, which
        // Onglets.lancee returns.
        val i = Onglets.lancee(a)!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://clubic.example/ia/hanfeng-r2-top5", i.dataString)
    }

    @Test
    fun archiveEnPanneRepriseEtFin() {
        // The first archive page fails, so scrolling to the end shows the loading error.
        site.pannes += "/app/v1/actu/page-1.json"
        val a = Onglets.demarre(site)
        actu(a)
        Onglets.defile(a)
        assertTrue(Essai.attend { montre(a, "La suite de l'actu n'a pas pu être chargée") })
        // Après l'échec, rien ne se redemande tout seul.
        val page1 = { site.demandes.count { it == "/app/v1/actu/page-1.json" } }
        val avant = page1()
        Onglets.defile(a, 2)
        assertEquals(avant, page1())

        site.pannes.clear()
        clique(a, "Réessayer", exact = true)
        Onglets.defile(a)
        assertTrue(Essai.attend { montre(a, "Vous êtes au début de l'archive de l'actu.") })
        assertTrue(montre(a, "Orage 4 mini, le petit qui coûte peu") && montre(a, "Pétrel 8B, une IA qui tient dans un portable"))
        // Page 2 is fetched exactly once before the archive's closing message shows.
        assertEquals(1, site.demandes.count { it == "/app/v1/actu/page-2.json" })
    }

    @Test
    fun filtreVideChargeLArchiveDuMedia() {
        // Un fil sans Frandroid : son filtre est vide, puis l'archive en apporte.
        val racine = listOf(File("stubs/site"), File("../stubs/site")).first { it.isDirectory }
        val fil = Json.parseToJsonElement(File(racine, "app/v1/actu.json").readText()).jsonObject
        // The copied feed keeps every field but drops one source's articles, so that source's
        // filter starts empty.
        site.remplaces["/app/v1/actu.json"] = JsonObject(fil + ("articles" to JsonArray(
            fil["articles"]!!.jsonArray.filter { it.jsonObject["media"]!!.jsonPrimitive.content != "Frandroid" }))).toString()
        site.pannes += "/app/v1/actu/page-1.json"
        val a = Onglets.demarre(site)
        actu(a)
        clique(a, "Frandroid", exact = true)
        assert(Essai.attend { montre(a, "Aucun article") }) { textes(a) }
        assertFalse(montre(a, "À LA UNE"))
        site.pannes.clear()
        clique(a, "Réessayer", exact = true)
        // After the retry, the archive page fills the empty filter with that source's articles
        // only; an article from another source stays hidden.
        assertTrue(Essai.attend { montre(a, "Orage 4 mini, le petit qui coûte peu") })
        assertFalse(montre(a, "Aucun article"))
        assertFalse(montre(a, "Lumen 3 Pro arrive en Europe"))
    }

    @Test
    @Config(qualifiers = "w900dp-h1200dp")
    fun articleDansLeVoletDeDetail() {
        val a = Onglets.demarre(site)
        actu(a)
        clique(a, "Hanfeng R2 entre dans le top 5")
        assertTrue(Essai.attend { montre(a, "Lire sur Clubic ↗") })
        assertNull(Onglets.lancee(a))
        clique(a, "Lire sur Clubic ↗")
        assertEquals("https://clubic.example/ia/hanfeng-r2-top5", Onglets.lancee(a)?.dataString)
    }

    @Test
    fun photosDuSeulDomaineOfficielEtFichierIlliblePasGarde() = runBlocking {
        val cache = File(App.instance.cacheDir, "photos").apply { mkdirs() }
        // Cache files are named by the lowercase hex SHA-1 of the URL, so the test can plant a
        // file where Photos.charge looks for it.
        fun fichier(url: String) = File(cache, MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })
        // A 4 by 4 PNG is enough to give a decodable image.
        fun enCache(url: String) = fichier(url).outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        enCache("https://editeur.example/p.png")
        assertNotNull(Photos.charge("https://editeur.example/p.png"))
        // Un hôte qui commence seulement par le nom du domaine officiel n'en est pas.
        enCache("https://editeur.example.autre.example/p.png")
        // This host only begins with the allowed domain name, so charge returns null even though a
        // cached file exists.
        assertNull(Photos.charge("https://editeur.example.autre.example/p.png"))
        // Un fichier illisible est jeté, pour qu'un appel suivant le retélécharge.
        val illisible = fichier("https://editeur.example/q.png").apply { writeText("pas une image") }
        assertNull(Photos.charge("https://editeur.example/q.png"))
        assertFalse(illisible.exists())
    }
}
