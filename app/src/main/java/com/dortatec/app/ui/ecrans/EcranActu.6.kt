package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.Article
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.theme.QI

/**
 * Carte d'un article dans la liste : fond « survol » quand elle est sélectionnée,
 * description vocale fusionnée (média, date, titre) pour l'accessibilité.
 */
@Composable
fun CarteListe(
    a: Article,
    modifier: Modifier = Modifier,
    selectionnee: Boolean = false,
    surClic: () -> Unit,
) {
    // Grands caractères système : la carte adapte sa mise en page.
    val grand = LocalDensity.current.fontScale >= 1.5f
    // Merging descendants makes the whole card a single accessibility item.
    Fiche(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // The spoken description always includes the date, so screen-reader users still
                // hear it when large text hides it on screen.
                contentDescription = voix(a.media, a.date, a.titre)
            },
        ombre = 1.5.dp,
        fond = if (selectionnee) QI.survol else QI.papier,
        surClic = surClic,
        descriptionClic = "lire l'article",
    ) {
        Column {
            Text(text = a.media)
            Text(text = a.titre)
            // From a font scale of 1.5 upward, such as 150% system text, the date is not shown,
            // leaving room for media and title.
            if (!grand) Text(text = a.date)
        }
    }
}
