/*
 * Shows a round help button for the score and, when it is tapped, a bottom sheet that explains the
 * score. Its content comes from the help record of the current edition, read through LocalUi. A
 * remembered local flag links the two parts: the button sets it to true, the sheet's close
 * callback sets it to false, and the sheet is composed only while it is true.
 */
package com.dortatec.app.ui.composants

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

// Bouton « ? » rond qui ouvre l'explication du score. N'affiche rien sans aide disponible.
@Composable
fun AideScoreBouton(modifier: Modifier = Modifier, fond: Color = QI.papier) {
    val ui = LocalUi.current
    // When the edition has no score help, the function returns here, before any state is created
    // or anything is composed.
    val aide = ui.edition.aideScore ?: return
    // The flag survives recomposition, but it starts again at false whenever the button leaves and
    // re-enters composition.
    var ouvert by remember { mutableStateOf(false) }

    // Compact visuellement (22dp), cible tactile à 48dp (accessibilité).
    Box(
        modifier = modifier
            .size(48.dp)
            .clickable(onClickLabel = "ouvrir l'explication") { ouvert = true }
            .semantics(mergeDescendants = true) {
                // Merging descendants and using the label as the description makes screen readers
                // announce the help label rather than the bare "?" glyph.
                contentDescription = aide.libelle
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        // The inner circle sits at the centre of the larger touch box, so only the 22dp ring shows
        // while the whole 48dp area stays tappable.
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(fond, CircleShape)
                .border(1.8.dp, QI.encre, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "?",
                style = Texte.gras.copy(color = QI.encre, fontSize = 13.sp, lineHeight = 14.sp),
            )
        }
    }

    if (ouvert) {
        // Feuille d'explication, fermée en remettant l'état à faux.
        FeuilleEncre(surFermeture = { ouvert = false }) {
            // The bottom padding adds the navigation bar inset to 20dp, so the last item clears
            // the system bar. For example, a 24dp inset gives 44dp.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Titre de la feuille : le libellé, marqué comme en-tête.
                Text(
                    Format.typo(aide.libelle).uppercase(),
                    modifier = Modifier.semantics { heading() },
                    style = Texte.titre(18),
                )
                Paragraphe(Format.typo(aide.phrase), taille = 15)
                // A blank link, meaning empty or only whitespace, hides the pill, so lien is only
                // called with a non-blank target.
                if (aide.demarcheScore.isNotBlank()) {
                    // Lien vers la démarche liée au score.
                    BoutonPilule(
                        "${aide.libelle} ↗",
                        Modifier.fillMaxWidth(),
                    ) { ui.actions.lien(aide.demarcheScore) }
                }
            }
        }
    }
}
