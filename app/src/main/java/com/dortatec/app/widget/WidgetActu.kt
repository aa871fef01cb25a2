/*
 * Renders the news home-screen widget from the repository's `actu` state flow. `provideGlance`
 * takes the repository from the application singleton, then collects the flow inside
 * `provideContent`, so new articles redraw the widget while its session runs. `metAJour` asks
 * Glance to re-render every placed instance. The responsive size set decides how many articles
 * appear, and each article row carries its own launch intent.
 */
package com.dortatec.app.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.dortatec.app.App
import com.dortatec.app.MainActivity
import com.dortatec.app.R

/**
 * Widget d'Actu, aux trois tailles (petit, normal, grand) : les derniers articles du dépôt.
 * Un appui sur un article ouvre l'app sur cet article (extra `article`).
 */
object WidgetActu : GlanceAppWidget() {

    private val PETIT = DpSize(110.dp, 40.dp)
    private val NORMAL = DpSize(250.dp, 110.dp)
    private val GRAND = DpSize(250.dp, 250.dp)

    /**
     * In responsive mode Glance composes the content for each listed size that fits.
     * LocalSize.current is then exactly one of these three values, which lets the `when` below
     * match them by equality.
     */
    override val sizeMode = SizeMode.Responsive(setOf(PETIT, NORMAL, GRAND))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val depot = App.instance.depot
        provideContent {
            val etat by depot.actu.collectAsState()
            // Un article au petit format, trois au normal, six au grand.
            val nombre = when (LocalSize.current) { PETIT -> 1; NORMAL -> 3; else -> 6 }
            Column(GlanceModifier.fillMaxSize().background(ImageProvider(R.drawable.widget_fond)).padding(12.dp)) {
                // `take` caps the count without failing on a short list. Two articles at the large
                // size give two rows, and an empty list leaves only the padded background.
                for (a in etat.actu.articles.take(nombre)) {
                    // One intent per article. CLEAR_TOP removes any activities above an existing
                    // MainActivity in the task, and the extra passes the article URL under
                    // MainActivity's EXTRA_ARTICLE key.
                    val ouvre = Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(MainActivity.EXTRA_ARTICLE, a.url)
                    // The click target is the row holding both texts, so tapping either the source
                    // or the title opens the same article.
                    Column(GlanceModifier.fillMaxWidth().padding(vertical = 4.dp).clickable(actionStartActivity(ouvre))) {
                        // The shared widget inks defined in WidgetTrio.kt are used here. The
                        // source is kept to one line and the title to two.
                        Text(a.media, style = TextStyle(color = ENCRE2, fontSize = 11.sp), maxLines = 1)
                        Text(a.titre, style = TextStyle(color = ENCRE, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 2)
                    }
                }
            }
        }
    }

    /** Redessine les widgets d'Actu posés (après un rafraîchissement de l'actu). */
    suspend fun metAJour(ctx: Context) = updateAll(ctx)
}
