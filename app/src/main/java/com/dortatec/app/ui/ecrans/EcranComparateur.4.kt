package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.Modele
import com.dortatec.app.logique.Comparer
import com.dortatec.app.ui.composants.AideScoreBouton
import com.dortatec.app.ui.composants.BoutonIcone
import com.dortatec.app.ui.composants.EmpreinteModele
import com.dortatec.app.ui.composants.Tampon
import com.dortatec.app.ui.composants.Trait
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * Contenu de la fiche d'une carte du comparateur : empreinte du modèle, bouton
 * de retrait, nom, origine, score, marge et rang.
 */
@Composable
private fun BoxScope.ContenuCarte(
    carte: Comparer.Carte,
    modeles: List<Modele>,
    i: Int,
    ids: MutableState<List<String>>,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fingerprint is taken from modeles by position i, not from carte, so modeles must
            // line up with the cards by index; an i outside modeles throws
            // IndexOutOfBoundsException.
            EmpreinteModele(modeles[i], taille = 44.dp)
            Spacer(Modifier.weight(1f))
            // Assigning a new list to the state triggers recomposition; List minus removes only
            // the first matching id, so a duplicated id leaves a card behind.
            BoutonIcone(
                "ui_fermer",
                "Retirer ${carte.nom}",
                onClick = { ids.value = ids.value - carte.id },
            )
        }
        Text(carte.nom, style = Texte.gras)
        Text(
            carte.origine,
            style = Texte.legende,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                carte.score ?: "En attente",
                modifier = Modifier.weight(1f),
                style = Texte.chiffre(24),
            )
            // The help button appears only beside a real score, never beside the waiting text.
            if (carte.score != null) {
                AideScoreBouton()
            }
        }
        // A missing margin or rank is simply not drawn.
        carte.marge?.let { marge ->
            Text(marge, style = Texte.legende)
        }
        carte.rang?.let { rang ->
            // Un rang provisoire est tamponné en pointillé plutôt qu'écrit en gras.
            if (carte.provisoire) {
                Tampon(rang, QI.encre, rotation = -3f, trait = Trait.Pointille)
            } else {
                Text(rang, style = Texte.petit.copy(fontWeight = FontWeight.Bold))
            }
        }
    }
}
