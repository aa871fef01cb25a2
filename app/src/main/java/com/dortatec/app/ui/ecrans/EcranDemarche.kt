/*
 * Two Compose screens that explain the scoring method: a five-step walkthrough whose text takes
 * its figures from the current edition's summary, and a glossary that loads asynchronously and
 * filters as the user searches. Both screens read shared UI context from LocalUi, which supplies
 * the edition, the per-screen list scroll state, link actions and navigation. Both render as lazy
 * items inside EcranGrandeBarre. The glossary list is recomputed from two inputs: the loaded term
 * set, which reloads when the edition changes, and a search query that is kept across recreation.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortatec.app.App
import com.dortatec.app.donnees.Glossaire
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.AttenteCitation
import com.dortatec.app.ui.composants.BoutonPilule
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.FicheAOnglet
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * La démarche en cinq étapes : objectif, collecte, appariement, calcul, marge.
 */
@Composable
fun EcranDemarche(volet: Boolean) {
    val ui = LocalUi.current
    val e = ui.edition
    val d = e.bilan
    val date = Format.dateLongue(e.date)
    // Uses a generic wording when repere is empty or only whitespace, so the collection sentence
    // still reads naturally.
    val sources = e.accueil.repere.ifBlank { "sources publiques" }

    // Each Triple holds a title, a tab colour and a body text, and their order sets the displayed
    // numbering. Titles also serve as lazy-item keys, so they must stay distinct.
    val etapes = listOf(
        Triple("L'objectif", QI.jaune, "Chaque test public, ou benchmark, ne regarde qu'un aspect d'un modèle : le code, les maths, ou les votes de gens qui comparent deux réponses. Le score de QUELLE IA réunit toutes ces mesures en une seule note, avec sa marge d'erreur. Le site ne fait passer aucun test lui-même : il rassemble les classements publiés, les relie entre eux et les explique."),
        Triple("La collecte", QI.menthe, "Chaque lundi, le site relève les classements publiés par ses sources ($sources). Le classement du $date en tire ${Format.entier(d.mesuresLues)} mesures, issues de ${d.benchmarks} tests."),
        Triple("L'appariement", QI.tache("raisonnement"), "Chaque classement écrit le nom des modèles à sa façon. Le site les fait correspondre, et sépare les réglages d'un même modèle (niveau de réflexion, harnais). Le calcul garde ${Format.entier(d.mesuresRetenues)} mesures, celles du meilleur réglage de chaque modèle sur chaque test."),
        Triple("Le calcul", QI.tache("francais"), "Tous les tests sont ramenés à la même échelle : 50, c'est GPT-4o de novembre 2024 ; 100, le meilleur modèle au lancement du site. Un test que le modèle n'a pas passé ne compte pas pour zéro : le score ne s'appuie que sur ceux qu'il a passés. Un test que tous les bons modèles réussissent compte moins ; un test abandonné ne compte plus."),
        Triple("La marge", QI.bleu, "Chaque score a une marge d'erreur, plus large quand le modèle a passé peu de tests. Quand les marges de deux modèles se chevauchent, on ne peut pas dire lequel est devant : ils sont ex æquo, trop proches pour être départagés. ${d.modelesClasses} modèles sont classés ; les autres, trop peu testés, ont un score provisoire, sans rang."),
    )

    // The scroll state is looked up under the key "demarche", so each screen keeps its own
    // position.
    EcranGrandeBarre("La démarche", ui.defil.liste("demarche"), volet) {
        item {
            Paragraphe(
                "Comment naît un score, en cinq étapes. La méthode est publique, et les chiffres viennent du classement du $date.",
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp), QI.encre2,
            )
        }
        // The index gives a 1-based number (i = 0 shows "1 · L'objectif") and alternates the card
        // tilt: even indices lean -0.6, odd ones 0.5.
        etapes.forEachIndexed { i, (titre, couleur, texte) ->
            item(titre) {
                FicheAOnglet(
                    "${i + 1} · $titre", couleur,
                    Modifier.padding(start = 16.dp, top = 26.dp, end = 16.dp),
                    inclinaison = if (i % 2 == 0) -0.6f else 0.5f,
                ) {
                    // Body text goes through Format.typo before display, the same step applied to
                    // glossary definitions.
                    Paragraphe(Format.typo(texte), taille = 14)
                }
            }
        }
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BoutonPilule("Lire la démarche complète ↗", Modifier.fillMaxWidth()) {
                    // Opens the full method page through the shared link action rather than
                    // navigating inside the app.
                    ui.actions.lien("https://site-scores.example/demarche/")
                }
                // Switches to the in-app glossary screen by its route name.
                BoutonPilule("Le glossaire", Modifier.fillMaxWidth()) { ui.nav.va("glossaire") }
                Paragraphe(
                    "QUELLE IA est édité par Atelier Exemple, conçu et tenu par Jean Dupont. " +
                        "Vous pouvez reprendre ces chiffres librement en citant « QUELLE IA, site-scores.example » et la date du classement.",
                    couleur = QI.encre2, taille = 13,
                )
            }
        }
    }
}

/** Le glossaire, filtré par la recherche sur le nom et la définition. */
@Composable
fun EcranGlossaire(volet: Boolean) {
    val ui = LocalUi.current
    val edition = ui.edition.edition

    // Starts as null and reruns whenever the edition changes. The null value is what triggers the
    // loading indicator further down.
    val glossaire by produceState<Glossaire?>(null, edition) {
        value = App.instance.depot.glossaire()
    }
    // The query survives configuration changes and process recreation.
    var q by rememberSaveable { mutableStateOf("") }
    // Recomputed only when the glossary or the query changes. For example, a query of "  ELO "
    // becomes "elo" and keeps every term whose name or definition contains it, ignoring case. A
    // blank query keeps every term, and while the glossary is still null the list is empty.
    val termes = remember(glossaire, q) {
        val needle = q.trim().lowercase()
        glossaire?.termes.orEmpty().filter {
            needle.isEmpty()
                ||  it.nom.lowercase().contains(needle)
                ||  it.definition.lowercase().contains(needle)
        }
    }

    EcranGrandeBarre("Glossaire", ui.defil.liste("glossaire"), volet) {
        item {
            OutlinedTextField(
                value = q, onValueChange = { q = it },
                placeholder = { Text("Un mot, une abréviation…", color = QI.encre2, fontSize = 16.sp) },
                leadingIcon = { Icon(Icons.Filled.Search, "Chercher", tint = QI.encre2) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = QI.papier,
                    unfocusedContainerColor = QI.papier,
                    focusedBorderColor = QI.encre, unfocusedBorderColor = QI.encre,
                    cursorColor = QI.encre,
                ),
                textStyle = Texte.corps.copy(fontSize = 16.sp),
            )
        }

        // Shown only while loading; once terms arrive, a search with no match simply shows no
        // rows.
        if (glossaire == null) item { AttenteCitation(Modifier.padding(vertical = 24.dp)) }

        // Items are keyed by term id, so ids must be unique within the filtered list, or the lazy
        // list rejects the duplicate key.
        items(termes, key = { it.id }) { t ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                    .clickable {
                        // Tapping a term opens its entry on the web glossary, anchored by the same
                        // id.
                        ui.actions.lien("https://site-scores.example/demarche/glossaire.html#${t.id}")
                    },
            ) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(t.nom, style = Texte.donneLigne, color = QI.encre)
                    // The short form is optional; its spacer is added only alongside it so the row
                    // has no stray gap.
                    if (t.court != null) {
                        Spacer(Modifier.width(8.dp))
                        Text(t.court, style = Texte.etiquette, color = QI.gris2)
                    }
                    // At most one badge appears: motCle wins, and the sources badge shows only
                    // when motCle is false.
                    if (t.motCle) {
                        Spacer(Modifier.width(8.dp))
                        Text("mot du site", style = Texte.etiquette, color = QI.orange)
                    } else if (t.sourceTerme) {
                        Spacer(Modifier.width(8.dp))
                        Text("vocabulaire des sources", style = Texte.etiquette, color = QI.encre2)
                    }
                }
                // Definitions are typeset like the method texts, beneath the name row.
                Text(Format.typo(t.definition), style = Texte.corpsFin, color = QI.encre2)
            }
        }
    }
}
