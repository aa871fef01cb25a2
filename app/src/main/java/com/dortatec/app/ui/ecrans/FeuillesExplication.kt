package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dortatec.app.logique.Format
import com.dortatec.app.logique.Verdict
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.FeuilleEncre
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/** Pourquoi ce modèle est à cette place : les lignes de son verdict, puis ce que mesure le score général. */
@Composable
fun FeuillePourquoi(id: String) {
    val ui = LocalUi.current
    val e = ui.edition
    val m = ui.modeles[id]
    FeuilleExplication(m?.nom ?: id, "Pourquoi cette place\u202f?") {
        if (m == null) {
            Paragraphe("Ce modèle ne figure pas dans cette édition.", couleur = QI.encre2)
            return@FeuilleExplication
        }
        Verdict.lignes(m, e).forEach { Paragraphe(Format.typo(it)) }
        e.explications.firstOrNull { it.id == "general" }?.let { x ->
            if (x.clair.isNotBlank()) Paragraphe(Format.typo(x.clair), couleur = QI.encre2, taille = 13)
        }
        LienFleche("Ouvrir la fiche") { ui.nav.va("fiche:$id") }
    }
}

/** Ce que mesure une tâche (ou le classement général) : sa question, puis son explication. */
@Composable
fun FeuilleTache(vue: String) {
    val ui = LocalUi.current
    val e = ui.edition
    val tache = e.taches.firstOrNull { it.id == vue }
    val x = e.explications.firstOrNull { it.id == vue }
    FeuilleExplication(tache?.nom ?: if (vue == "general") "Classement général" else vue, x?.question?.takeIf { it.isNotBlank() }) {
        if (x == null || (x.clair.isBlank() && x.aide.isBlank())) {
            Paragraphe("L'explication de ce classement s'affichera à la prochaine connexion.", couleur = QI.encre2)
        } else {
            if (x.clair.isNotBlank()) Paragraphe(Format.typo(x.clair))
            if (x.aide.isNotBlank()) Paragraphe(Format.typo(x.aide), couleur = QI.encre2, taille = 13)
        }
        LienFleche("Voir le classement") { ui.nav.classement(vue) }
    }
}

/** Le cadre des deux feuilles : un titre, une question facultative, puis le contenu qui défile. */
@Composable
private fun FeuilleExplication(titre: String, question: String?, contenu: @Composable ColumnScope.() -> Unit) {
    val ui = LocalUi.current
    FeuilleEncre(surFermeture = { ui.nav.ferme() }) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(titre, Modifier.semantics { heading() }, style = Texte.titre(22))
            if (question != null) Text(Format.typo(question), style = Texte.gras)
            contenu()
        }
    }
}
