package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.Article
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.Onglet
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Photo
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.Texte

// --------------------------------------------------------------------------------------------
// Carte UNE : vignette — onglet média + article dans un cadre (relevé encre) + date tamponnée
//   + titre d'article + extrait d'article.
// --------------------------------------------------------------------------------------------
@Composable
fun CarteUne(
    a: Article,
    modifier: Modifier = Modifier,
    selectionnee: Boolean = false,
    surClic: () -> Unit,
) {
    // The media colour is computed once and shared by the tab and the photo so both match.
    val couleur = couleurMedia(a.media)
    // The whole card, tab included, is tilted slightly. The 2 dp downward offset on the tab makes
    // it overlap the top edge of the card.
    Column(modifier.rotate(-0.35f), Arrangement.Top, Alignment.Start) {
        Onglet(
            a.media,
            couleur,
            Modifier.padding(start = 14.dp).offset(y = 2.dp),
            26.dp,
            12,
            texteMedia(a.media),
        )
        Fiche(
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                // Merging descendants makes a screen reader announce the card as one node, using
                // the spoken text built from media, date and title instead of each child text.
                contentDescription = voix(a.media, a.date, a.titre)
            },
            5.dp,
            fond = if (selectionnee) QI.survol else QI.papier,
            surClic = surClic,
            role = "lire l'article",
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Photo(
                    a.grande,
                    a.media,
                    Modifier.fillMaxWidth().aspectRatio(16 / 9f),
                    couleur,
                    texteMedia(a.media),
                )
                Box(Modifier.fillMaxWidth().height(2.dp).background(QI.encre))
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        TamponDate(a.date)
                        Text(Format.typo("Article et photo : ${a.media}"), style = Texte.legende)
                    }
                    Text(
                        a.titre,
                        style = Texte.titre(22).copy(lineHeight = 26.sp),
                        maxLines = 5,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank short standfirst is skipped entirely, so spacedBy adds no empty 8 dp
                    // gap.
                    if (a.chapoCourt.isNotBlank()) Paragraphe(a.chapoCourt, couleur = QI.encre2, taille = 14)
                    PastillesModeles(a.modeles)
                    // Appel à l'action : « Lire sur <média> » suivi d'une icône de lien.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Lire sur ${a.media}", style = Texte.gras.copy(textDecoration = TextDecoration.Underline))
                        Picto("ui_lien", taille = 16.dp)
                    }
                }
            }
        }
    }
}
