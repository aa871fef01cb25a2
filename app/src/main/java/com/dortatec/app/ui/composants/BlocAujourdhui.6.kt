package com.dortatec.app.ui.composants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.logique.Aujourdhui
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import java.time.ZonedDateTime

@Composable
private fun CarteSuivis(
    favoris: Set<String>,
    editeurs: Set<String>,
    ui: Ui,
    nouveautes: NouveautesFichier?,
    maintenant: ZonedDateTime,
) {
    // Rien suivi encore : une invitation vers le triage, plutôt qu'un vide muet.
    if (favoris.isEmpty() && editeurs.isEmpty()) {
        Paragraphe(
            Format.typo("Suivez un modèle ou un éditeur : l'appli vous prévient quand son score sort de sa marge, quand il arrive dans un outil ou avant son retrait. Tout reste sur ce téléphone."),
            modifier = Modifier.padding(vertical = 6.dp),
            taille = 13,
        )
        BoutonPilule(
            "Choisir quoi suivre",
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            onClick = { ui.nav.va("nouveaux") },
        )
        return
    }
    // Liste bornée : un suivi trop chargé montre les trois premiers, le reste en chiffre.
    val liste = favoris.sortedBy { ui.modeles[it]?.general?.rang ?: Int.MAX_VALUE }
    liste.take(3).forEachIndexed { i, id ->
        if (i > 0) Filet()
        val modèle = ui.modeles[id]
        // Without the news file no withdrawal is looked up, so the withdrawal line stays hidden.
        val retrait = nouveautes?.let { Aujourdhui.retrait(id, it.calendrier.aVenir, maintenant) }
        Column(
            Modifier.fillMaxWidth()
                .clickable(role = Role.Button, onClickLabel = "ouvrir la fiche") {
                    ouvrirFiche(modèle, ui, id)
                }
                .padding(vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    modèle?.nom ?: nouveautes?.nouveaux?.find { it.id == id }?.nom ?: id,
                    modifier = Modifier.weight(1f),
                    style = Texte.gras,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                modèle?.general?.let { Text(Format.score(it.score), style = Texte.chiffre(17)) }
            }
            Text(
                modèle?.general?.let {
                    if (it.rang == null) "Pas encore classé" else "Rang ${it.rang}"
                } ?: "En attente de mesures",
                style = Texte.petit.copy(color = QI.encre2),
            )
            if (retrait != null) {
                Text(
                    Format.typo("Retrait le ${Format.dateLongue(retrait.date)}, ${Aujourdhui.echeance(retrait.date, maintenant)}"),
                    style = Texte.petit.copy(color = QI.sature, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
    if (favoris.size > 3) {
        // The count covers favourites beyond the first three: 4 gives "et 1 autre", 6 gives "et 3
        // autres".
        Text("et ${favoris.size - 3} autre${if (favoris.size > 4) "s" else ""}", style = Texte.petit.copy(color = QI.encre2))
    }
    if (editeurs.isNotEmpty()) {
        // The separator only appears when favourites are listed above the publishers.
        if (favoris.isNotEmpty()) Filet()
        Text(
            Format.typo("Éditeurs suivis : " + editeurs.sorted().joinToString(", ")),
            modifier = Modifier.padding(vertical = 6.dp),
            style = Texte.petit,
        )
    }
}
