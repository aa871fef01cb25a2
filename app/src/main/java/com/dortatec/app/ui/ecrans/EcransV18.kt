/*
 * Composable placeholder and fixed texts for lazy lists. They are extensions on LazyItemScope, so
 * they can only be called inside a lazy list item block. Most of them emit one Paragraphe with 16
 * dp padding, saying content will appear at the next connection or that nothing is scheduled. The
 * Guides entry instead draws a Fiche card whose content comes from a private helper. They share no
 * state and can be called in any order.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortatec.app.logique.Format
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/* ───────── Messages d'attente « à la prochaine connexion » et textes fixes des listes ───────── */

@Composable
fun LazyItemScope.ModelesProchaineConnexion() {
    Paragraphe("Les nouveaux modèles s'afficheront à la prochaine connexion.", Modifier.padding(16.dp))
}

@Composable
fun LazyItemScope.CalendrierProchaineConnexion() {
    Paragraphe("Le calendrier s'affichera à la prochaine connexion.", Modifier.padding(16.dp))
}

@Composable
fun LazyItemScope.AucunRetraitAVenir() {
    Paragraphe("Aucun retrait daté à venir.", Modifier.padding(16.dp))
}

@Composable
fun LazyItemScope.ToutResteSurTelephone() {
    // Size 13, secondary ink colour and tighter vertical padding make this note read as a footnote
    // rather than a status message.
    Paragraphe(
        Format.typo("Tout reste sur ce téléphone : ORBITE ne sait pas ce que vous suivez. L'appli compare elle-même les fichiers publics du site d'une version à l'autre."),
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        couleur = QI.encre2,
        taille = 13
    )
}

@Composable
fun LazyItemScope.ClassementsProchaineConnexion() {
    Paragraphe(
        "Les classements d'images et de vidéo s'afficheront à la prochaine connexion.",
        Modifier.padding(16.dp)
    )
}

@Composable
fun LazyItemScope.FicheGuides() {
    // Fiche d'attente tant que la rubrique Guides n'est pas publiée.
    Fiche(Modifier.fillMaxWidth().padding(16.dp), 4.dp) {
        GuidesContenu()
    }
}

/**
 * The BoxScope receiver ties this helper to Fiche's content lambda, the only place it is called.
 */
@Composable
private fun BoxScope.GuidesContenu() {
    // Column stacks the title above the paragraph with 8 dp between them, inset 14 dp inside the
    // card.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("La rubrique Guides arrive bientôt sur orbite.example", style = Texte.titre(16))
        Paragraphe(Format.typo("Les guides s'afficheront ici dès leur publication, lisibles même sans connexion. Déjà publiés, ils s'afficheront à la prochaine connexion."), taille = 13)
    }
}

@Composable
fun LazyItemScope.GuideProchaineConnexion() {
    Paragraphe("Ce guide s'affichera à la prochaine connexion.", Modifier.padding(16.dp))
}
