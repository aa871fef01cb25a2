package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.Palier
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.theme.QI

// En-tête de la liste des modèles : résumé, choix du poids, filtre machine,
// tri, éditeur et puces des nouveaux et des modèles suivis.
@Composable
private fun LazyItemScope.EnteteModeles(
    liste: List<*>,
    e: Edition,
    utile: Double?,
    palier: Palier?,
    surMaMachine: MutableState<Boolean>,
    nbPoids: Map<String, Int>,
    poids: MutableState<String?>,
    tri: Tri,
    ui: Ui,
    editeurs: List<String>,
    editeur: MutableState<String?>,
    nouveaux: MutableState<Boolean>,
    favoris: MutableState<Boolean>,
) {
    Column {
        Paragraphe(
            "${Format.entier(liste.size)} modèles affichés sur les ${Format.entier(e.modeles.size)} du classement du ${Format.dateLongue(e.date)}.",
            Modifier.padding(horizontal = 16.dp),
            QI.encre2,
            13,
        )
        // Étroit si le panneau fait moins de 380 dp ou si le texte est agrandi.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val etroit = maxWidth < 380.dp || LocalDensity.current.fontScale >= 1.3f
            SingleChoiceSegmentedButtonRow(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                // The narrow flag is decided here and passed on, so the weight choices can shrink
                // their labels.
                ChoixPoids(nbPoids, poids, etroit)
            }
        }
        // The machine filter is offered only when a usable memory size is known. The label shows
        // the tier's short name, or the formatted size when there is no tier.
        if (utile != null) {
            Puce(
                "Seulement ceux qui tournent sur ma machine (${palier?.court ?: Format.go(utile)})",
                actif = surMaMachine.value,
                surClic = { surMaMachine.value = !surMaMachine.value },
                modifier = Modifier.padding(horizontal = 16.dp),
                lignes = 2,
            )
        }
        // Une seule range de puces : tri, éditeur, nouveaux, suivis.
        // Défilement horizontal.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Sort choices use the enum constant name as the key and its nom as the label. The
            // chosen key goes to the navigation state, not to local state.
            Menu(
                nom = "Tri : ${tri.nom}",
                actif = true,
                choix = Tri.entries.map { it.name to it.nom },
                surChoix = { ui.nav.triModeles = it },
            )
            // Each choice is a key and label pair. The "Tous" entry has a blank key, which ifBlank
            // turns into null so the editor filter is cleared. Any blank editor name would clear
            // it the same way.
            Menu(
                nom = editeur.value ?: "Éditeur",
                actif = editeur.value != null,
                choix = listOf("" to "Tous") + editeurs.map { it to it },
                surChoix = { editeur.value = it.ifBlank { null } },
            )
            Puce("Seulement les nouveaux", nouveaux.value, surClic = { nouveaux.value = !nouveaux.value })
            // The count of followed models appears only when there is at least one.
            Puce(
                if (ui.reglages.favoris.isEmpty()) {
                    "Seulement les modèles suivis"
                } else {
                    "Seulement les modèles suivis (${ui.reglages.favoris.size})"
                },
                favoris.value,
                surClic = { favoris.value = !favoris.value },
            )
        }
    }
}
