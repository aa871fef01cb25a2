/*
 * Checks how Depot picks its data when it is built. With no cache it uses the embedded edition and
 * news. A cache with a higher edition and a later news timestamp wins. An older edition, or news
 * with the same timestamp, leaves the embedded data in place. Each new Depot(app) reads the cache
 * directory again, so the test rewrites the files and then builds a fresh Depot.
 */
package com.dortatec.app.regles

import com.dortatec.app.App
import com.dortatec.app.donnees.Depot
import com.dortatec.app.donnees.Provenance
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Le dépôt au démarrage : l'embarqué, puis un cache plus récent qui l'emporte (et un plus ancien qui ne l'emporte pas). */
@RunWith(RobolectricTestRunner::class)
class DepotTest {

    @Test
    fun editionEmbarqueeEtCache() {
        // The app's own depot was built before this test wrote any cache, so it shows the embedded
        // data.
        val app = App.instance
        val depot = app.depot
        assertEquals("41", depot.edition.edition)
        assertEquals(Provenance.Embarquee, depot.etat.value.provenance)
        assertEquals(8, depot.edition.modeles.size)
        assertEquals("2026-03-04T07:30:00+01:00", depot.actu.value.actu.maj)
        assertEquals(Provenance.Embarquee, depot.actu.value.provenance)

        // The cache directory is "cache-site" under filesDir, created here if it is missing.
        val dossier = File(app.filesDir, "cache-site").apply { mkdirs() }
        val brut = depot.lisAsset("secours/edition.json")!!
        val actu = depot.lisAsset("secours/actu.json")!!
        // Derives the cache files from the embedded assets by replacing only the first match of
        // the edition number and of the news timestamp, so the rest of the JSON stays valid.
        fun ecris(edition: String, maj: String) {
            File(dossier, "edition.json").writeText(brut.replaceFirst("\"edition\":\"41\"", "\"edition\":\"$edition\""))
            File(dossier, "actu.json").writeText(actu.replaceFirst("2026-03-04T07:30:00+01:00", maj))
        }

        ecris("42", "2026-03-05T07:30:00+01:00")
        Depot(app).let {
            assertEquals("42", it.edition.edition)
            assertEquals(Provenance.Cache, it.etat.value.provenance)
            assertEquals(Provenance.Cache, it.actu.value.provenance)
            assertEquals("2026-03-05T07:30:00+01:00", it.actu.value.actu.maj)
        }

        // Plus ancien : l'embarqué reste ; une actu de même date aussi.
        ecris("40", "2026-03-04T07:30:00+01:00")
        Depot(app).let {
            assertEquals("41", it.edition.edition)
            assertEquals(Provenance.Embarquee, it.etat.value.provenance)
            assertEquals(Provenance.Embarquee, it.actu.value.provenance)
        }
    }
}
