/*
 * Checks the app's sharing paths under Robolectric with native graphics, on a fixed 411 by 891 dp
 * screen. The single test first starts the app with an "image" extra and reads back the PNG
 * written to the cache. It then makes two calls to Images.partageTexte: one with a file name and
 * MIME type, and one with plain text only. Each call must start a system chooser, and partagee
 * unwraps the intent inside it, so each check reads the chooser started by the call just before
 * it.
 */
package com.dortatec.app.fond

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.partage.Images
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Le partage : CSV et texte par le FileProvider, image d'un modèle en PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PartageTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    /** L'intention partagée, sortie du sélecteur du système. */
    private fun partagee(): Intent {
        // nextStartedActivity removes the oldest started activity from the queue, so each call
        // consumes one chooser; reading twice for one share would break the action check.
        val choix = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        return choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test fun csvTexteEtImage() {
        val a = Essai.demarre("onboarding" to "fait", "image" to "orage-4").get()
        // L'extra « image » écrit l'image de partage du modèle en PNG.
        val png = File(app.cacheDir, "partage/empreinte-orage-4.png")
        // Decoding the bytes proves the file is a readable PNG and not merely present; a decode
        // failure gives null and the size check then fails.
        val o = png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(1080 to 1350, o.width to o.height)

        // Le CSV part en fichier par le FileProvider, le lien en texte.
        Images.partageTexte(app, "rang;modele\n1;Orage 4\n", "quelle-ia-general-41.csv", "text/csv")
        val csv = partagee()
        assertEquals("text/csv", csv.type)
        val uri = csv.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.dortatec.app.fichiers", uri.authority)
        // File(parent, child) joins even a child with a leading slash, so the URI path is read as
        // a location under cacheDir.
        val lignes = File(app.cacheDir, uri.path!!).readLines()
        assertEquals(listOf("rang;modele", "1;Orage 4"), lignes)
        // Without the read-grant flag the receiving app could not open the content URI.
        assertTrue(csv.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        Images.partageTexte(app, "Le classement Général sur QUELLE IA : https://palmares.example/classement/")
        val texte = partagee()
        assertEquals("text/plain", texte.type)
        assertEquals("Le classement Général sur QUELLE IA : https://palmares.example/classement/", texte.getStringExtra(Intent.EXTRA_TEXT))
    }
}
