package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortatec.app.logique.Comparer
import com.dortatec.app.partage.Images
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.BoutonIcone

// Helpers that read and write the comparison's id list and choice flag,
// and the action bar button that shares the comparison.
private fun readIds(ids: MutableState<List<String>>): List<String> = ids.value

private fun writeIds(ids: MutableState<List<String>>, list: List<String>) { ids.value = list }

private fun readChoix(choix: MutableState<Boolean>): Boolean = choix.value

private fun writeChoix(choix: MutableState<Boolean>, valeur: Boolean) { choix.value = valeur }

// Share button shown in the action bar only once at least one id is selected.
@Composable
private fun RowScope.ActionsBarre(
    ui: Ui, c: Comparer.Comparaison?, ids: MutableState<List<String>>,
) {
    if (readIds(ids).isNotEmpty()) {
        // The ids are read again on click, so the link uses the list current at that moment.
        BoutonIcone("ui_partager", "Partager la comparaison") {
            // With no comparison or an empty summary the text would start with a space; trim drops
            // it, so only the link is shared.
            Images.partageTexte(
                ui.actions.contexte,
                "${c?.resume.orEmpty()} ${Comparer.url(readIds(ids))}".trim(),
            )
        }
    }
}
