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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.Guide
import com.dortatec.app.donnees.Modele
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.localUi
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/** Ouvre un suivi d'après son identifiant (ou la liste s'il n'est pas trouvé). */
private fun carteSuivisLambda(m: Modele?, ui: Ui, id: String) {
    // Only a null model falls back to the list; the id itself is never checked, so any non-null
    // model leads to "fiche:" plus the id.
    ui.nav.va(if (m != null) "fiche:" + id else "suivis")
}

/**
 * Carte « Guide conseillé » : un guide à lire, avec un lien vers la liste de tous les guides.
 */
@Composable
private fun CarteGuideConseille(guide: Guide, nombre: Int, modifier: Modifier) {
    val ui = localUi.current
    CarteAujourdhui(titre = "Guide conseillé",
        couleur = QI.bleu,
        lien = "Tous les guides ($nombre)",
        modifier = modifier,
        surLien = { ui.nav.va("guides") }) {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClickLabel = "lire le guide",
                    role = Role.Button
                ) {
                    // The whole column opens this one guide ("guides:<id>"), while the card's link
                    // opens the full list ("guides").
                    ui.nav.va("guides:${guide.id}")
                }
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            IllustrationTheme(guide.theme.id, guide.theme.nom)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Tampon(guide.niveau.nom, QI.encre, rotation = 0f, fond = QI.menthe)
                // The narrow no-break space keeps the number and "min" on one line, e.g. a
                // 12-minute guide shows "<theme> · 12 min".
                Text(guide.theme.nom + " · " + guide.dureeMinutes + "\u202fmin", style = Texte.petit.copy(color = QI.encre2))
            }
            Text(Format.typo(guide.titre), style = Texte.titre(16).copy(lineHeight = 20.sp))
            // The summary stops at three lines and ends with an ellipsis.
            Text(Format.typo(guide.resume), style = Texte.petit, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}
