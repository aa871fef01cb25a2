package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.ModeleLie
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.Tampon
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

@Composable
private fun PastillesModeles(modeles: List<ModeleLie>) {
    val ui = LocalUi.current
    // Ne lier que les modèles qu'on connaît : pas de lien mort. Max 3.
    val connus = modeles.filter { it.id in ui.modeles }.take(3)
    // With no known model, nothing is emitted, so there is no empty FlowRow and no stray spacing.
    if (connus.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The filter runs before take(3), so unknown ids do not use up a slot. For example, with
        // five models whose first two are unknown, the chips show models 3 to 5, in input order.
        connus.forEach { m ->
            Text(
                "${m.nom} →",
                style = Texte.gras.copy(fontSize = 13.sp, lineHeight = 17.sp),
                modifier = Modifier
                    .heightIn(min = 40.dp) // ≥ 40dp : pastille cliquable
                    .background(QI.papier, RoundedCornerShape(20.dp))
                    .border(1.5.dp, QI.encre, RoundedCornerShape(20.dp))
                    .clickable(role = Role.Button, onClickLabel = "ouvrir la fiche") {
                        // Only ids found in ui.modeles reach this route, because of the filter
                        // above.
                        ui.nav.va("fiche:${m.id}")
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}

// Tampon de date d'une actu : encre noire, inclinaison constante.
@Composable
private fun TamponDate(date: String) {
    Tampon(
        texte = Format.dateCourte(date),
        couleur = QI.encre,
        inclinaison = -3f,
        remplissage = QI.papier,
        taille = 11,
    )
}
