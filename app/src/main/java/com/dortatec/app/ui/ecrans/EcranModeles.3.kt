package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.ui.theme.CaseCoche
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/** Segments du filtre (tous / ouverts / fermés) avec le nombre de modèles de chacun ; en mode étroit, libellé et nombre sur deux lignes. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ChoixPoids(nbPoids: Map<String, Int>, poids: MutableState<String>, etroit: Boolean) {
    // The keys must match the values poidsChoisi returns and the keys of nbPoids. List order sets
    // segment order, and itemShape(i, options.size) rounds only the outer corners of the first and
    // last segments.
    val options = listOf("tous" to "Tous", "ouverts" to "Ouverts", "fermes" to "Fermés")
    options.forEachIndexed { i, (cle, label) ->
        val selectionne = poidsChoisi(poids) == cle
        // A segment is selected only when the stored choice equals its key, so a value outside
        // these three selects none.
        SegmentedButton(selected = selectionne, onClick = { setPoidsChoisi(poids, cle) },
            shape = SegmentedButtonDefaults.itemShape(i, options.size),
            colors = SegmentedButtonDefaults.colors(
                activeContainerColor = QI.jaune, activeContentColor = QI.encre,
                activeBorderColor = QI.encre, inactiveContainerColor = QI.papier,
                inactiveContentColor = QI.encre, inactiveBorderColor = QI.encre),
            border = BorderStroke(1.5.dp, QI.encre),
            // Libellé et nombre de modèles annoncés ensemble.
            modifier = Modifier.semantics { contentDescription = "$label, ${nbPoids[cle]} modèles" },
            // Case à cocher seulement hors mode étroit.
            icon = {
                if (!etroit) CaseCoche(selectionne)
            },
            label = {
                if (etroit) {
                    // Libellé en haut, nombre en dessous.
                    Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        // Without wrapping, the label stays on one line in a narrow segment.
                        Text(label, style = Texte.gras.copy(fontSize = 13.sp), softWrap = false, maxLines = 1)
                        // A key missing from nbPoids shows as "null" here and in the line above.
                        Text(nbPoids[cle].toString(), style = Texte.legende.copy(fontSize = 12.sp), maxLines = 1)
                    }
                } else {
                    // Libellé et nombre sur une seule ligne.
                    Text("$label ${nbPoids[cle]}", style = Texte.gras.copy(fontSize = 13.sp), softWrap = false, maxLines = 1)
                }
            })
    }
}

internal fun getMenuSuivi(menuSuivi: MutableState<Boolean>) = menuSuivi.value

/**
 * Writing the state recomposes whatever reads it.
 */
internal fun setMenuSuivi(menuSuivi: MutableState<Boolean>, value: Boolean) { menuSuivi.value = value }
