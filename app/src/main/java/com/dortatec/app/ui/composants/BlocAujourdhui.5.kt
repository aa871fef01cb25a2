package com.dortatec.app.ui.composants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.EvenementCalendrier
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.logique.Aujourdhui
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import java.time.ZonedDateTime

@Composable
private fun CarteRetraits(retraits: List<EvenementCalendrier>, maintenant: ZonedDateTime, modifier: Modifier) {
    val ui = LocalUi.current
    CarteAujourdhui("Ce qui change bientôt", QI.orange, "Tout le calendrier des retraits", modifier, { ui.nav.va("cequichange") }) {
        retraits.forEachIndexed { i, e ->
            if (i > 0) Filet()
            val favori = e.modele.id in ui.reglages.favoris
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClickLabel = "ouvrir la fiche") {
                        // The model page needs the model in ui.modeles, so an unknown id falls
                        // back to the full withdrawal calendar.
                        if (e.modele.id in ui.modeles) ui.nav.va("fiche:${e.modele.id}") else ui.nav.va("cequichange")
                    }
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Tampon(Aujourdhui.echeance(e.date, maintenant), QI.encre, rotation = 0f, fond = QI.jaune)
                    if (favori) Tampon("Suivi", QI.encre, rotation = 0f, fond = QI.menthe)
                }
                Text(e.modele.nom, style = Texte.gras)
                val ou = if (e.type == "api") "quitte l'API ${e.ou.nom}" else "quitte ${e.ou.nom}"
                // With no replacement the sentence simply ends after the date.
                val suite = e.remplacePar?.let { ", remplacé par ${it.nom}" } ?: ""
                Text(
                    Format.typo("$ou le ${Format.dateLongue(e.date)}$suite."),
                    style = Texte.petit.copy(color = QI.encre2),
                )
            }
        }
    }
}

/** « Mes suivis » : les favoris et éditeurs surveillés. */
@Composable
private fun CarteSuivis(f: NouveautesFichier?, maintenant: ZonedDateTime, modifier: Modifier) {
    val ui = LocalUi.current
    val favoris = ui.reglages.favoris
    val editeurs = ui.reglages.editeursSuivis
    // Zero means nothing is followed, and the card then says everything is watched.
    val nb = favoris.size + editeurs.size
    CarteAujourdhui(
        "Mes suivis",
        QI.menthe,
        if (nb == 0) "Régler mes alertes" else "Mes suivis ($nb)",
        modifier,
        { ui.nav.va("suivis") },
    ) {
        val quoi = if (nb == 0) "nouveaux modèles et retraits : tout" else {
            (remember(favoris, editeurs) { ui.modeles.values.filter { it.id in favoris || it.editeurId in editeurs }.let { all ->
                buildString {
                    val n = favoris.size; val e = editeurs.size
                    // French plural rule here: "s" only above 1, so 1 gives "1 modèle" and 2 gives
                    // "2 modèles".
                    if (n > 0) append("$n modèle${if (n > 1) "s" else ""}")
                    // The " · " separator is added only when a model count already precedes it.
                    if (e > 0) { if (n > 0) append(" · "); append("$e éditeur${if (e > 1) "s" else ""}") }
                    val pourModele = all.count { it.modaliteGenerique }
                    // Counts, among the kept models, those with modaliteGenerique set; the part is
                    // left out when there are none.
                    if (pourModele > 0) append(" · $pourModele pour votre modèle")
                }
            } })
        }
        Text(quoi, style = Texte.gras)
        // Sums events over every imported entry. A null file or no imports gives 0, which shows
        // the empty message.
        val toutes = f?.importees?.values?.sumOf { it.evenements.size } ?: 0
        // A null or zero result is shown as "aujourd'hui".
        val jours = Aujourdhui.joursSinceMAJ(f?.dernierReleve, maintenant)
        Text(
            if (toutes == 0) "Rien de nouveau à lire pour vos suivis pour l'instant – vous verrez ici les nouveautés de la dernière mise à jour."
            else "La dernière mise à jour a apporté $toutes nouveauté${if (toutes>1) "s" else ""}" +
                if (jours != null && jours>0) " ($jours jour${if(jours>1) "s" else ""})" else " (aujourd'hui)" +
                ". Touchez pour tout lire.",
            style = Texte.petit.copy(color = QI.encre2),
        )
    }
}
