package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

// A puce that opens a dropdown list of choices and reports the id of the chosen one.
@Composable
private fun Menu(nom: String, actif: Boolean, choix: List<Pair<String, String>>, surChoix: (String) -> Unit) {
    // Kept across recomposition only; a recreated screen starts closed.
    var ouvert by remember { mutableStateOf(false) }
    // The Box anchors the dropdown, so it opens beside the puce.
    Box {
        Puce(nom, actif = actif, deroulant = true) { ouvert = true }
        DropdownMenu(
            expanded = ouvert,
            onDismissRequest = { ouvert = false },
            containerColor = QI.papier,
        ) {
            // Items report their id, not the label, then close the menu; an empty list opens an
            // empty menu.
            choix.forEach { (id, libelle) ->
                DropdownMenuItem(
                    text = { Text(libelle, style = Texte.corps) },
                    onClick = {
                        surChoix(id)
                        ouvert = false
                    },
                )
            }
        }
    }
}
