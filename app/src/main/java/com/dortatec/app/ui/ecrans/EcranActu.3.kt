package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dortatec.app.App
import com.dortatec.app.ui.composants.BoutonPilule
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

// Pied de la liste d'actu : charge la page suivante d'articles plus anciens et
// affiche l'état correspondant (chargement, erreur ou fin de l'archive).
@Composable
private fun PiedSuiteActu(media: String) {
    val depot = App.instance.depot
    val etat by depot.suite.collectAsState()

    // Demande automatique de la page suivante à chaque fois que la liste s'agrandit,
    // jusqu'à épuiser l'archive.
    LaunchedEffect(etat.articles.size, media, etat.pageSuivante, etat.enCours) {
        // The guard stops a second request while one is in flight. An error also halts the
        // automatic loop, so after a failure only the Réessayer button asks again. A null
        // pageSuivante means the archive is exhausted.
        if (!etat.erreur && !etat.enCours && etat.pageSuivante != null) {
            depot.demandeSuiteActu(media)
        }
    }
    // The minimum height keeps the footer the same size in every state, including the near-empty
    // one between pages.
    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 8.dp)
        .testTag("suite-actu"), contentAlignment = Alignment.CenterStart) {
        // enCours is tested before erreur, so a retry in flight shows the spinner even if erreur
        // is also true.
        if (etat.enCours) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(Modifier.size(18.dp), color = QI.encre, strokeWidth = 2.dp)
                Text("Articles plus anciens…", style = Texte.legende.copy(color = QI.encre2))
            }
        } else if (etat.erreur) {
            // Échec de la page suivante (ex. hors ligne) : message et bouton Réessayer.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Text("La suite de l'actu n'a pas pu être chargée. Êtes-vous hors ligne\u202f?",
                    style = Texte.legende.copy(color = QI.encre2))
                BoutonPilule("Réessayer") { depot.demandeSuiteActu(media) }
            }
        } else if (etat.pageSuivante == null) {
            Text("Vous êtes au début de l'archive de l'actu.",
                style = Texte.legende.copy(color = QI.encre2))
        } else {
            // Entre deux pages : prochaine demandée automatiquement par l'effet ci-dessus.
            Spacer(Modifier.height(1.dp))
        }
    }
}
