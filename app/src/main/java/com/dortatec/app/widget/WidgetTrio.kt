/*
 * Draws the home-screen widget showing the current edition's top three, and defines the two fixed
 * inks both widgets use. The content collects the repository's `etat` flow, so a new edition
 * redraws the widget while its Glance session runs, and `metAJour` re-renders every placed
 * instance. The whole widget is a single click target that opens MainActivity without extras. No
 * size mode is declared, so Glance's default applies.
 */
package com.dortatec.app.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dortatec.app.App
import com.dortatec.app.MainActivity
import com.dortatec.app.R
import com.dortatec.app.logique.Format

/** Encres des widgets, sur le fond kraft de `widget_fond`. */
internal val ENCRE = ColorProvider(Color(0xFF1A1026))
/**
 * Fixed colours rather than theme-dependent providers, so the text keeps these values on the kraft
 * background whatever the system theme.
 */
internal val ENCRE2 = ColorProvider(Color(0xFF4A3950))

/** Widget « trio » : les trois premiers du classement de l'édition ; un appui ouvre l'app. */
object WidgetTrio : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val depot = App.instance.depot
        provideContent {
            // Suit l'édition du dépôt : une nouvelle édition redessine le widget.
            val etat by depot.etat.collectAsState()
            // Read inside the composition so the header and the rows follow each new `etat` value.
            val edition = etat.edition
            Column(
                GlanceModifier.fillMaxSize()
                    .background(ImageProvider(R.drawable.widget_fond))
                    .padding(12.dp)
                    .clickable(actionStartActivity(Intent(context, MainActivity::class.java))),
            ) {
                Text("Classement du ${Format.dateLongue(edition.date)}", style = TextStyle(color = ENCRE2, fontSize = 12.sp))
                // Rows are numbered from the index: entry 0 prints "1. ", then its name, two
                // spaces and its score. A shorter trio simply shows fewer rows, and each row is
                // cut to one line.
                edition.accueil.trio.forEachIndexed { i, t ->
                    Text(
                        "${i + 1}. ${t.nom}  ${t.score}",
                        style = TextStyle(color = ENCRE, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                        maxLines = 1,
                    )
                }
            }
        }
    }

    /** Redessine les widgets trio posés (après une nouvelle édition). */
    suspend fun metAJour(ctx: Context) = updateAll(ctx)
}
