/*
 * Builds the home screen from ui.edition.accueil inside EcranGrandeBarre. The scroll state comes
 * from ui.defil under a key that depends on partie. Each block becomes a lazy item with a fixed
 * key. Optional blocks are skipped when their data is null or empty, so the list only contains
 * what the edition provides.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.BlocAujourdhui
import com.dortatec.app.ui.composants.BlocDecisionAccueil
import com.dortatec.app.ui.composants.BlocVoixAccueil
import com.dortatec.app.ui.composants.BoutonIcone
import com.dortatec.app.ui.composants.CarteModeles
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.GroupeTete
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.theme.QI

/**
 * L'accueil : le bloc « Aujourd'hui », les têtes de classe et l'actu (partie 1), puis la carte
 * des modèles, les modèles de décision et la voix (partie 2). En un volet, [partie] est null et
 * tout se suit ; en deux volets, `accueil:1` tient la liste et `accueil:2` le détail.
 */
@Composable
fun EcranAccueil(partie: Int?) {
    val ui = LocalUi.current
    val a = ui.edition.accueil
    // Les clés que l'onglet fait remonter au re-toucher : « accueil » en un volet, « accueil1 » en deux.
    val cle = if (partie == null) "accueil" else "accueil$partie"
    // Part 2 is always titled "Repères". Otherwise the edition title is used, with "Accueil" when
    // it is blank.
    val titre = if (partie == 2) "Repères" else a.titre.ifBlank { "Accueil" }
    // Part 2 is laid out as a pane: no status-bar padding and no back button. The settings button
    // shows everywhere except there.
    EcranGrandeBarre(titre, ui.defil.liste(cle), volet = partie == 2, actions = {
        if (partie != 2) BoutonIcone("ui_reglages", "Réglages") { ui.nav.va("reglages") }
    }) {
        if (partie != 2) {
            // The phrase item exists when either text is non-blank. Blank parts are dropped before
            // joining with a space, so "A" and "" give "A".
            if (a.phrase.isNotBlank() || a.repere.isNotBlank()) item(key = "phrase") {
                Paragraphe(
                    Format.typo(listOf(a.phrase, a.repere).filter { it.isNotBlank() }.joinToString(" ")),
                    Modifier.padding(horizontal = 16.dp), QI.encre2,
                )
            }
            item(key = "aujourdhui") { BlocAujourdhui(Modifier.fillMaxWidth().padding(16.dp)) }
            // The tete, carte and decision blocks are added only when their value is non-null.
            a.tete?.let { t -> item(key = "tete") { GroupeTete(t, Modifier.padding(16.dp)) } }
            item(key = "actu") { BlocActuAccueil() }
        }
        if (partie != 1) {
            a.carte?.let { c -> item(key = "carte") { CarteModeles(c, Modifier.fillMaxWidth().padding(16.dp)) } }
            a.decision?.let { d -> item(key = "decision") { BlocDecisionAccueil(d, Modifier.padding(16.dp)) } }
            if (a.voix.isNotEmpty()) item(key = "voix") { BlocVoixAccueil(a.voix, Modifier.padding(16.dp)) }
        }
    }
}
