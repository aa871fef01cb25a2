package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dortatec.app.logique.Comparer
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.Onglet
import com.dortatec.app.ui.composants.contourPointille
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

// One comparison item: a horizontally scrolling row with a tab and card per model,
// followed by a dashed placeholder to add a model while fewer than four are selected.
@Composable
private fun LazyItemScope.comparaisonItem(
    comparaison: Comparer.Comparaison?, ui: Ui, modeles: List<*>,
    ids: MutableState<List<String>>, choix: MutableState<Boolean>,
) {
    // Cards have fixed widths, so the row scrolls horizontally instead of shrinking them.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null comparaison or null cartes draws no cards, leaving at most the placeholder.
        comparaison?.cartes?.forEachIndexed { i, carte ->
            Column(Modifier.width(156.dp).padding(top = 22.dp), verticalArrangement = Arrangement.Top) {
                // The offset moves the tab 2.dp down without changing its measured size, so it
                // overlaps the card below.
                Onglet(carte.lettre, QI.hex(carte.couleur.vive),
                    Modifier.padding(start = 10.dp).offset(y = 2.dp), 22.dp)
                // Keyed on ui and carte, so the same click lambda is kept across recompositions
                // until either changes. It navigates to "fiche:" followed by the card id.
                Fiche(Modifier.fillMaxWidth(), onClick = remember(ui, carte) { { ui.nav.va("fiche:" + carte.id) } }) {
                    ContenuCarte(carte, modeles, i, ids)
                }
            }
        }
        // The placeholder depends on the selected ids, not on how many cards were built, so a
        // fifth model can only be added by another path. Tapping it only sets choix to true.
        if (ids.value.size < 4) {
            // Uses the same 22.dp top inset as the card columns, so its top lines up with theirs.
            Box(
                Modifier.padding(top = 22.dp).width(140.dp).height(196.dp)
                    .contourPointille(QI.encre)
                    .clickable { choix.value = true }
                    .semantics { contentDescription = "Ajouter un modèle à la comparaison" },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("+", style = Texte.chiffre(36))
                    Text("Ajouter un modèle", style = Texte.petit.copy(fontWeight = FontWeight.ExtraBold),
                        textAlign = TextAlign.Center)
                }
            }
        }
    }
}
