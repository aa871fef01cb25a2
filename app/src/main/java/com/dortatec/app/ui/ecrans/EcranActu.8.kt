package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortatec.app.ui.articlesActu
import com.dortatec.app.ui.composants.BoutonPilule
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.localUi
import com.dortatec.app.ui.theme.QI

// ---------- Écran — Actu ----------

@Composable
fun EcranArticle(cle: String) {
    val ui = localUi.current
    // The article is looked up by key in the current actu list. If several share the key, the
    // first one wins, and a key that is no longer listed gives null.
    val article = articlesActu().firstOrNull { it.cle == cle }
    // Article absent de l'actu courante : simple message centré.
    if (article == null) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Paragraphe("Cet article ne figure plus dans l'actu de l'appli.")
        }
        // Return early so the list below only ever composes with a non-null article.
        return
    }
    // The top padding is the status bar inset plus 24.dp, so the back header starts below the
    // status bar.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 24.dp,
            bottom = 100.dp,
        ),
    ) {
        item { EnTeteRetour("Actu") }
        item { CarteArticle(article) { ui.actions.ouvrirArticle(article.cle) } }
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BoutonPilule("Lire sur ${article.media} ↗", modifier = Modifier.fillMaxWidth()) { ui.actions.lien(article.url) }
                Paragraphe(
                    "L'article s'ouvre dans un navigateur, sans quitter l'appli. Le bouton retour vous ramène ici.",
                    couleur = QI.encre2, taille = 13,
                )
            }
        }
    }
}
