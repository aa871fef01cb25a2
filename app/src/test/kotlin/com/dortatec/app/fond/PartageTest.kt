package com.dortatec.app.fond

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dortatec.app.App
import com.dortatec.app.Essai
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

    /** Clique [t] dans n'importe quelle fenêtre (les menus ont la leur). */
    private fun clique(t: String) {
        val g = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val vues = g.getDeclaredField("mViews").apply { isAccessible = true }
            .get(g.getMethod("getInstance").invoke(null)) as List<View>
        fun racines(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { racines(v.getChildAt(it)) } else emptyList())
        fun tous(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tous(it) }
        var n: SemanticsNode? = vues.toList().flatMap { racines(it) }.flatMap { tous(it.semanticsOwner.unmergedRootSemanticsNode) }
            .last { x -> (x.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                x.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).contains(t) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
        Essai.laisse(300)
    }

    /** L'intention partagée, sortie du sélecteur du système. */
    private fun partagee(): Intent {
        val choix = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        return choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test fun csvTexteEtImage() {
        val a = Essai.demarre("onboarding" to "fait", "image" to "orage-4").get()
        // L'extra « image » écrit l'image de partage du modèle en PNG.
        val png = File(app.cacheDir, "partage/empreinte-orage-4.png")
        println("PARTAGE 5 " + System.currentTimeMillis())
        val o = png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(1080 to 1350, o.width to o.height)

        println("PARTAGE 1 " + System.currentTimeMillis())
        Essai.clique(a, "Classement", exact = true)
        clique("Plus d'options")
        println("PARTAGE 2 " + System.currentTimeMillis())
        clique("Exporter")
        println("PARTAGE 4 " + System.currentTimeMillis())
        val csv = partagee()
        assertEquals("text/csv", csv.type)
        val uri = csv.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.dortatec.app.fichiers", uri.authority)
        val lignes = File(app.cacheDir, uri.path!!).readLines()
        assertTrue(lignes[0].startsWith("rang;modele;editeur;score"))
        assertTrue(lignes[1], lignes[1].startsWith("1;Orage 4;Kestrel Labs;88.2"))

        clique("Plus d'options")
        println("PARTAGE 3 " + System.currentTimeMillis())
        clique("Partager")
        val texte = partagee()
        assertEquals("text/plain", texte.type)
        assertTrue(texte.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Le classement"))
    }
}
