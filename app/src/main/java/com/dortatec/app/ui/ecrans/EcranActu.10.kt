package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.ArticleModele
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.Onglet
import com.dortatec.app.ui.composants.Photo
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

// Lists the articles about a model, each on a card that opens the article's link.
@Composable
fun BlocArticlesModele(articles: List<ArticleModele>) {
    val ui = LocalUi.current
    // Returning before any layout means an empty list shows neither heading nor count.
    if (articles.isEmpty()) return
    // distinct() keeps first-appearance order, which orders the outlets that ReglesActu.MEDIAS
    // doesn't list.
    val medias = articles.map { it.media }.distinct()
    Column(Modifier.padding(start = 16.dp, top = 28.dp, end = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Outlets from ReglesActu.MEDIAS come first, in that list's order, then any others in
        // order of first appearance, so the heading never depends on article order for known
        // outlets.
        Text(
            ("À lire sur " + com.dortatec.app.logique.Francais.liste(
                com.dortatec.app.donnees.ReglesActu.MEDIAS.filter { it in medias } +
                    medias.filter { it !in com.dortatec.app.donnees.ReglesActu.MEDIAS }
            )).uppercase(), style = Texte.titre(18),
            // En-tête sémantique : le lecteur d'écran annonce le changement de section
            modifier = Modifier.semantics { heading() },
        )
        // Only reached with at least one article, so the "s" is added from two onwards.
        Text(
            "${articles.size} article${if (articles.size > 1) "s" else ""} du groupe Humanoid " +
                "sur ce modèle", style = Texte.legende,
        )
        Spacer(Modifier.height(18.dp))
        articles.forEach { modele ->
            Column(Modifier.padding(bottom = 22.dp)) {
                // The 2 dp offset draws the tab over the card's top edge without changing the
                // layout's spacing.
                Onglet(modele.media, couleurMedia(modele.media),
                    Modifier.padding(start = 10.dp).offset(y = 2.dp), 22.dp, 11,
                    texteMedia(modele.media))
                Fiche(
                    Modifier.fillMaxWidth().semantics(mergeDescendants = true) { // média, date et titre lus d'un bloc
                        contentDescription = voix(modele.media, modele.date, modele.titre)
                    },
                    onClic = { ui.actions.lien(modele.url) },
                    donneeClic = "lire l'article",
                ) {
                    // At a font scale of 1.5 or more, photo and text stack one per row at full
                    // width and the caption gets up to three lines; at 1.3, they stay side by
                    // side.
                    val grand = LocalDensity.current.fontScale >= 1.5f
                    FlowRow(
                        Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        maxItemsInEachRow = if (grand) 1 else 2,
                    ) {
                        if (modele.photo != null) {
                            Photo(
                                modele.photo, modele.media,
                                (if (grand) Modifier.fillMaxWidth() else Modifier.width(112.dp))
                                    .aspectRatio(16f / 9f)
                                    .border(1.5.dp, QI.encre),
                                couleurMedia(modele.media), texteMedia(modele.media),
                            )
                        }
                        // weight(1f) takes the width left beside the 112 dp photo, or the whole
                        // row when there is no photo.
                        Column(
                            if (grand) Modifier.fillMaxWidth() else Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // type de texte et date, séparés par un point médian
                            Text(
                                listOfNotNull(modele.typeTexte.takeIf(String::isNotBlank),
                                    Format.dateLongue(modele.date).takeIf(String::isNotBlank))
                                    .joinToString(" · "),
                                maxLines = if (grand) 3 else 1,
                                overflow = TextOverflow.Ellipsis, style = Texte.legende,
                            )
                            Text(modele.titre, maxLines = 4, overflow = TextOverflow.Ellipsis,
                                style = Texte.gras.copy(
                                    fontSize = 15.sp, lineHeight = 20.sp))
                            // The credit appears only when a photo is shown.
                            if (modele.photo != null)
                                Text(Format.typo("Photo : ${modele.media}"), style = Texte.legende)
                        }
                    }
                }
            }
        }
    }
}
