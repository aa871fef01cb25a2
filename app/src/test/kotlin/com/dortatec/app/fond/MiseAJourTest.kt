/*
 * Exercises the in-app update against the test host. It covers the announcement, the
 * install-permission path, the checksum check on download, the installer launched through a
 * content URI, and the ignored version. The steps run in one test and depend on each other, each
 * reusing the announcement still shown from the step before. Before the test the UI is reset and
 * settings cleared. After it the site stops, and the update host and announcement are cleared.
 */
package com.dortatec.app.fond

import android.content.Intent
import android.provider.Settings
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.ui.verifierMaj
import androidx.compose.runtime.mutableStateOf
import com.dortatec.app.donnees.MiseAJour
import com.dortatec.app.donnees.magasin
import androidx.datastore.preferences.core.edit
import org.junit.Before
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** La mise à jour intégrée contre l'hôte d'essai : annonce, téléchargement vérifié, installeur, version ignorée. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MiseAJourTest {

    private val site = SiteEssai.demarre()
    /**
     * A getter, so the current Application is fetched at each use rather than captured when the
     * instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    // Les réglages vivent dans un DataStore unique au processus : chaque essai part de zéro.
    @Before fun prepare() {
        Essai.remetUi()
        runBlocking { app.magasin.edit { it.clear() } }
    }

    @After fun range() {
        site.arrete()
        MiseAJour.hoteTest = null
        // hoteTest and the announcement are set on MiseAJour itself, not on this instance, so they
        // outlive the test unless reset here.
        MiseAJour.masque()
    }

    /**
     * Finds the stub directory from either the module or the project root, whichever holds maj.
     */
    private fun stubs() = listOf(File("stubs"), File("../stubs")).first { File(it, "maj").isDirectory }

    private fun demarre() =
        Essai.demarre("onboarding" to "fait", "hote_essai" to site.adresse, "maj_hote" to site.adresseMaj).get()

    @Test fun annonceTelechargeVerifieInstalleIgnore() {
        val a = demarre()
        assertTrue(Essai.attend { Essai.montre(a, "La version 1.8.2 est disponible.") })
        val pm = shadowOf(app.packageManager)
        // Clears recorded activity starts, so the next read sees only what this test triggers.
        shadowOf(app).clearNextStartedActivities()

        // Sans le droit d'installer : l'écran du système qui l'accorde s'ouvre.
        pm.setCanRequestPackageInstalls(false)
        Essai.clique(a, "Mettre à jour", exact = true)
        assertTrue(Essai.attend { Essai.montre(a, "Autorisez QUELLE IA à installer des applis") })
        // nextStartedActivity pops the recorded intent, so later checks see only newer starts.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Un fichier dont l'empreinte ne correspond pas est refusé, effacé, jamais installé.
        pm.setCanRequestPackageInstalls(true)
        // The apk is replaced by a short text whose hash cannot match the published one.
        site.remplaces["/maj/appli-1354.apk"] = "pas le bon fichier"
        Essai.clique(a, "Mettre à jour", exact = true)
        assertTrue(Essai.attend { Essai.montre(a, "Le fichier reçu ne correspond pas à la version publiée") })
        // orEmpty also covers a missing maj directory, so both a deleted file and no directory
        // pass.
        assertTrue(File(app.cacheDir, "maj").listFiles().orEmpty().isEmpty())
        // null here means no installer intent was started.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        // Le bon fichier : SHA-256 vérifié, installeur lancé par le FileProvider.
        site.remplaces.clear()
        Essai.clique(a, "Mettre à jour", exact = true)
        // The download runs in the background. peek waits for the intent without popping it, so it
        // can be read next.
        assertTrue(Essai.attend { shadowOf(app).peekNextStartedActivity() != null })
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The content URI names the saved file, which differs from the file name served by the
        // site.
        assertEquals("content://com.dortatec.app.fichiers/maj/quelle-ia-1354.apk", i.data!!.toString())
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the file behind the content URI.
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Compares the served and saved files byte for byte.
        assertEquals(File(stubs(), "maj/appli-1354.apk").readBytes().toList(),
            File(app.cacheDir, "maj/quelle-ia-1354.apk").readBytes().toList())
        // The announcement stays on screen after the installer starts.
        assertTrue(Essai.montre(a, "La version 1.8.2 est disponible."))

        // Ignorer masque cette version ; une vérification forcée ne la repropose pas.
        Essai.clique(a, "Ignorer", exact = true)
        assertFalse(Essai.montre(a, "1.8.2"))
        // The ignored version is stored as the version code 1354, the same number as in the apk
        // name.
        assertEquals(1354, runBlocking { app.reglages.flux.first().majIgnoree })
        // Counts version.json requests so far, so the check below can tell whether the two forced
        // checks each fetched it.
        val lues = site.demandes.count { it == "/maj/version.json" }
        runBlocking { verifierMaj(app, a, mutableStateOf(true)) }
        assertEquals(MiseAJour.Etat.Rien, MiseAJour.etat.value)

        // Une version égale à l'installée n'est pas proposée.
        site.remplaces["/maj/version.json"] = File(stubs(), "maj/version.json").readText().replace("1354,", "1353,")
        runBlocking { verifierMaj(app, a, mutableStateOf(true)) }
        assertEquals(MiseAJour.Etat.Rien, MiseAJour.etat.value)
        // lues + 2 shows both forced checks fetched the file, so Rien comes from the ignore and
        // version rules, not from a skipped request.
        assertEquals(lues + 2, site.demandes.count { it == "/maj/version.json" })
    }
}
