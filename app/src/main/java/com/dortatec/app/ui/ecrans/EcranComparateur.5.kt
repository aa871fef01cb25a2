package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.Modele
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.FeuilleEncre
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import kotlin.math.round

@Composable
private fun ChoixModeleLigne(m: Modele, choisi: (String) -> Unit) {
    // clickable comes before padding, so the padded area is tappable too.
    Row(
        Modifier.fillMaxWidth().clickable { choisi(m.id) }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(modeleReduit(m), style = Texte.corpsMedium, modifier = Modifier.weight(1f), maxLines = 1)
        // round() sends ties to the even integer, so 72.5 shows as 72 and 73.5 as 74.
        Text("IDX ${round(scoreIdx(m)).toInt()}", style = Texte.chiffreS, color = idxCouleurs(m).fond)
    }
    MetriquesOverline()
}

// Bottom sheet to search for a model that is not already excluded and pick it (at most 40 results).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChoixModele(exclus: Set<String>, ferme: () -> Unit, choisi: (String) -> Unit) {
    val ui = LocalUi.current
    var q by rememberSaveable { mutableStateOf("") }
    val edition = ui.edition.edition
    // Recomputed only when the query or the edition changes, because the model list comes from the
    // current edition.
    val resultats = remember(q, edition) {
        // Filtering before take(40) means all 40 results can be picked; taking first could leave
        // fewer once excluded ids are dropped.
        chercheModeles(ui.edition.modeles, q).filter { it.id !in exclus }.take(40)
    }
    // Opens fully expanded, with no half-height stop.
    FeuilleEncre(onDismiss = ferme, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text("AJOUTER UN MODÈLE", style = Texte.titre(18))
            OutlinedTextField(
                value = q, onValueChange = { q = it }, singleLine = true,
                textStyle = Texte.corps.copy(fontSize = 16.sp), modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                placeholder = { Text("Rechercher") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = QI.encre, unfocusedBorderColor = QI.encre, cursorColor = QI.encre),
            )
            val bas = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            // The navigation bar inset is added, so a 48dp bar gives 64dp of bottom padding.
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp + bas), modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp)) {
                // Keying by id keeps row state tied to the model as results change; ids must be
                // unique here, since duplicate keys make LazyColumn throw.
                items(resultats, key = { it.id }) { m ->
                    ChoixModeleLigne(m, choisi)
                }
            }
        }
    }
}
