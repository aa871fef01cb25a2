package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortatec.app.logique.Format
import com.dortatec.app.logique.MoteurRecherche
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.localUi
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * Renders one search answer: an optional answer card, up to five result groups, then related
 * questions.
 */
@Composable
private fun ReponseQuestion(r: MoteurRecherche.Reponse, surQuestion: (String) -> Unit) {
    val ui = localUi.current
    Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Page de réponse à cette question, s'il y en a une
        val page = r.analyse?.takeIf { r.question || it.phrase != null }
        if (page != null) {
            Fiche(Modifier.fillMaxWidth(), 4.dp, 2.dp, QI.papier, surClic = { ouvre(ui, "https://appli.example${page.page}") }, descriptionAccessibilité = "ouvrir la réponse") {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("LA RÉPONSE DE L'ASSISTANT", style = Texte.titre(12).copy(color = QI.encre2))
                    Text(Format.typo(page.titre), style = Texte.titre(18))
                    page.phrase?.let { Paragraphe(Format.typo(it)) }
                    page.liens.forEach { lien ->
                        LienFleche(lien.n) { ouvre(ui, "https://appli.example${lien.u}") }
                    }
                }
            }
        }

        // Résultats groupés, sans les modèles
        r.groupes.filter { it.type != "modele" }.take(5).forEach { g ->
            Text(g.libelle, style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold), modifier = Modifier.padding(start = 8.dp, top = 4.dp))
            // "modele" groups are dropped before take(5), so they never use up one of the five
            // slots. Each group shows at most four results. Links starting with "http" open as
            // given; others are joined to the site host.
            g.resultats.take(4).forEach { res ->
                Column(Modifier.fillMaxWidth().clickable { ouvre(ui, if (res.u.startsWith("http")) res.u else "https://appli.example${res.u}") }.padding(horizontal = 8.dp, vertical = 6.dp)) {
                    Text(Format.typo(res.n), style = Texte.gras)
                    res.s?.let { Text(Format.typo(it), style = Texte.petit.copy(color = QI.encre2)) }
                }
            }
        }

        // Questions liées : un clic passe la question à surQuestion
        if (r.liees.isNotEmpty()) {
            Text("Questions liées", style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold), modifier = Modifier.padding(start = 8.dp, top = 4.dp))
            // surQuestion gets the raw question text; only the label goes through Format.typo.
            r.liees.forEach { q -> Box(Modifier.padding(horizontal = 8.dp)) { LienFleche(Format.typo(q)) { surQuestion(q) } } }
        }
    }
}
