package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.Article
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.Onglet
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.articlesActu
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.theme.Texte
import java.time.LocalDate

// Article shown as a headline card; a click opens its link.
@Composable
private fun LazyItemScope.ArticleItem(a: Article, ui: Ui) {
    CarteUne(a, Modifier.padding(start = 16.dp, top = 30.dp, end = 16.dp)) {
        ui.actions.lien(a.url)
    }
}
// --- L'actu de l'IA, prévisualisée sur l'accueil. ---

@Composable
fun BlocActuAccueil() {
    val ui = LocalUi.current
    val apercu = articlesActu().take(3)
    // Only the first ten characters are parsed, so an ISO date with a time suffix still reads as a
    // date. A malformed value gives null instead of throwing.
    val premiere = apercu.firstOrNull()?.date?.let { runCatching { LocalDate.parse(it.take(10)) }
        .getOrNull() }
    // Hidden when the newest article is older than seven days or has no readable date.
    val recent = premiere?.isBefore(LocalDate.now().minusDays(7)) == false
    // Returning before anything is emitted means the block takes no space on the home screen when
    // hidden.
    if (apercu.isEmpty() || !recent) return

    val ouvre = ouvreArticle()
    Column(Modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The heading semantics let screen readers jump straight to this section.
        Text(
            "L'ACTU DE L'IA",
            style = Texte.titre(18),
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .semantics { heading() },
        )
        Text(
            "Frandroid, Numerama et Clubic",
            style = Texte.legende,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        apercu.forEach { a -> CarteListe(a, Modifier.padding(horizontal = 16.dp)) { ouvre(a) } }
        // Cards preview at most three articles; this opens the Actu tab with the full list.
        LienFleche(
            "Toute l'actu",
            Modifier.padding(horizontal = 16.dp),
        ) { ui.nav.onglet(Onglet.Actu) }
    }
}
