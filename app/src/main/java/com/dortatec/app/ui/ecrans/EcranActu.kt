package com.dortatec.app.ui.ecrans

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dortatec.app.App
import com.dortatec.app.donnees.Article
import com.dortatec.app.donnees.ReglesActu
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.articlesActu
import com.dortatec.app.ui.localUi
import com.dortatec.app.ui.composants.MARGE_BASSE
import com.dortatec.app.ui.composants.Rafraichissable
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

private fun couleurMedia(media: String) = Color(ReglesActu.couleur(media))
private fun texteMedia(media: String) = Color(ReglesActu.texte(media))

/**
 * Drops the text after the last space of the long date. If it has no space, the whole date is
 * kept.
 */
private fun voix(media: String, date: String, titre: String) =
    "$media, ${Format.dateLongue(date).substringBeforeLast(' ')} : $titre"

/** « mis à jour le … à 14 h 32 », ou vide si la date reste illisible. */
private fun majTexte(maj: String): String = runCatching {
    // Converted to the device's zone so the hour and minute shown are local. Any parse failure
    // falls through to the empty string. %02d pads minutes, so 9:05 reads "9 h 05".
    val l = OffsetDateTime.parse(maj).atZoneSameInstant(ZoneId.systemDefault())
    "mis à jour le ${Format.dateLongue(l.toLocalDate().toString()).substringBeforeLast(' ')} à ${l.hour} h " +
        "%02d".format(l.minute)
}.getOrDefault("")

/** Vrai si la mise à jour date de plus de 24 h ; faux si la date reste illisible. */
private fun majPerimee(maj: String): Boolean = runCatching {
    // toHours() truncates, so a gap of 24 h 59 min still counts as 24 and is not stale. A
    // timestamp in the future gives a negative count, also not stale.
    Duration.between(OffsetDateTime.parse(maj).toInstant(), Instant.now()).toHours() > 24
}.getOrDefault(false)

/** Ouvre un article : dans l'autre volet en mode deux volets, sinon par son lien. */
@Composable
private fun ouvreArticle(): (Article) -> Unit = with(localUi.current) {
    remember(this) { { a -> if (deuxVolets) nav.va("article:${a.cle}") else actions.lien(a.url) } }
}

/** Actualités : la liste des articles, filtrable par média. */
@Composable
fun EcranActu(selection: String?, mediaRoute: String? = null) {
    val ui = localUi.current
    val etat = App.instance.depot.actu.collectAsState()
    val tous = articlesActu()
    val media = ui.nav
    val filtre = media.filtreActu       // média choisi, null pour tous
    // A null filter keeps every article. The filter reruns only when the articles or the filter
    // change.
    val liste = remember(tous, filtre) { tous.filter { filtre == null || it.media == filtre } }
    val ouvre = ouvreArticle()

    val defil = ui.defil.liste("actu")
    // derivedStateOf recomposes only when this boolean flips, not on every scroll pixel.
    val sousLaBarre by remember { derivedStateOf { defil.firstVisibleItemIndex > 0 || defil.firstVisibleItemScrollOffset > 0 } }

    Rafraichissable {
        // Example: a 24 dp status bar gives 52 dp of top padding.
        val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 28.dp
        LazyColumn(
            Modifier.fillMaxSize().testTag("liste-actu"), defil,
            contentPadding = PaddingValues(top = top, bottom = MARGE_BASSE),
        ) { elementsListe(liste, etat, tous, media, selection, ouvre, this) }

        // Voile sous la barre d'état dès que la liste a défilé.
        AnimatedVisibility(sousLaBarre, enter = fadeIn(), exit = fadeOut()) {
            Box(
                Modifier.fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(Color.Black.copy(alpha = 0.5f))
            )
        }
    }
}
