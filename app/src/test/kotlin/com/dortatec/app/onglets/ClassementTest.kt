/*
 * Drives the ranking tab against the test site under Robolectric: the current/historical toggle,
 * the open-weights view, opening a model sheet from a row, and the CSV export. Each test gets a
 * fresh test site from the field initializer, and the @After method stops it. Every screen step is
 * a click followed by a polling wait through Essai.attend, because the UI updates some time after
 * each click.
 */
package com.dortatec.app.onglets

import android.content.Intent
import android.net.Uri
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.Essai.clique
import com.dortatec.app.Essai.montre
import com.dortatec.app.Essai.textes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** L'onglet Classement, sur le classement du site d'essai. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class ClassementTest {
    private val site = SiteEssai.demarre()

    @After fun fin() = site.arrete()

    @Test
    fun vuesActuelsEtFiche() {
        val a = Onglets.demarre(site)
        clique(a, "Classement", exact = true)
        // Kotlin's assert takes a lazy message here, so a wait that fails prints every text that
        // was on screen at the time.
        assert(Essai.attend { montre(a, "Rang 1, ex æquo. Orage 4") }) { textes(a) }
        // Les ex aequo sous leur bandeau ; l'historique Lumen 2 n'est pas « actuel ».
        assertTrue(montre(a, "EX ÆQUO · RANG 1"))
        assertFalse(montre(a, "Lumen 2"))
        // The "Actuels" chip is a toggle: the first click shows the historical model and the
        // second hides it again, so both clicks are needed in this order.
        clique(a, "Actuels", exact = true)
        assertTrue(Essai.attend { montre(a, "Lumen 2") })
        clique(a, "Actuels", exact = true)
        assertTrue(Essai.attend { !montre(a, "Lumen 2") })

        // La vue « Ouverts » : plus de modèle fermé.
        clique(a, "Ouverts", exact = true)
        // The trailing comma makes the label match only the closed model's own row and not a
        // longer model name that begins with the same words.
        assertTrue(Essai.attend { montre(a, "Pétrel 8B") && !montre(a, "Orage 4,") })

        // Une ligne ouvre la fiche du modèle.
        clique(a, "Brume Large 2")
        assertTrue(Essai.attend { montre(a, "Pourquoi cette place") && montre(a, "Brumaire · France") })
    }

    @Test
    fun exportCsv() {
        val a = Onglets.demarre(site)
        clique(a, "Classement", exact = true)
        Essai.attend { montre(a, "Orage 4 mini") }
        // L'export CSV passe par le FileProvider.
        clique(a, "Exporter le classement")
        // lancee unwraps the share chooser, so this is the share intent itself; the !! fails the
        // test if no activity was started.
        val csv = Onglets.lancee(a)!!
        assertEquals("text/csv", csv.type)
        val uri = csv.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The authority must be the package name followed by ".fichiers", which is the
        // FileProvider authority the export goes through.
        assertEquals("content://${a.packageName}.fichiers", "${uri.scheme}://${uri.authority}")
        // Reads the exported file directly from the cache's "partage" directory, taking the URI's
        // last segment as the file name.
        val lignes = java.io.File(a.cacheDir, "partage/${uri.lastPathSegment}").readLines()
        assertTrue(lignes[0].startsWith("rang;modele;editeur;score"))
        assertTrue(lignes[1].startsWith("1;Orage 4;Kestrel Labs;88.2"))
        // The file must end with a comment line starting with "#" that names the source and its
        // edition, after the header line and the data rows.
        assertTrue(lignes.last().startsWith("# Source : QUELLE IA, édition du 9 mars 2026"))
        assertTrue(uri.path!!.endsWith("quelle-ia-général-42.csv"))
    }
}
