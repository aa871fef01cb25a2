/*
 * Builds the "find my model" screen: a checklist of questions from a Trouver built on the current
 * edition, and below it a recommendation once a task is answered. Answers live in one Reponses
 * value. Chip taps replace it through avec or the local sans helper, and remember(reponses) then
 * recomputes the result. A list saver keeps the value across recreation as four strings, with an
 * empty string standing for null. For a question that has families, a second state, famille, picks
 * which family's tiers are unfolded, apart from the answer itself. The result appears as a title,
 * one card per recommendation, an optional remark and the rule text.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.logique.Format
import com.dortatec.app.logique.Francais
import com.dortatec.app.logique.Trouver
import com.dortatec.app.partage.Images
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.BoutonIcone
import com.dortatec.app.ui.composants.BoutonPilule
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.EmpreinteModele
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.Onglet
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.composants.Tampon
import com.dortatec.app.ui.composants.Trait
import com.dortatec.app.ui.composants.TitreQI
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * Trouver mon modèle : questions à cocher, puis une recommandation avec
 * score et le « pourquoi » textuel.
 */

/** Les réponses, sans celle de la question donnée. */
private fun Trouver.Reponses.sans(question: String): Trouver.Reponses = when (question) {
    "tache" -> copy(tache = null)
    "poids" -> copy(poids = null)
    "budget" -> copy(budget = null)
    "memoire" -> copy(memoire = null)
    else -> this
}

/**
 * Sauvegarde des réponses : quatre chaînes dans un ordre fixe, vide = null.
 */
private val saverReponses = listSaver<Trouver.Reponses, Any>(
    save = { r -> listOf(r.tache ?: "", r.budget ?: "", r.poids ?: "", r.memoire ?: "") },
    restore = { l ->
        Trouver.Reponses(
            tache = (l[0] as String).ifEmpty { null },
            budget = (l[1] as String).ifEmpty { null },
            poids = (l[2] as String).ifEmpty { null },
            memoire = (l[3] as String).ifEmpty { null },
        )
    },
)

/**
 * The lambda given to EcranGrandeBarre declares its rows through item calls, each with a distinct
 * key where one is given, so the keys for questions, recommendations, "titre", "remarque", "regle"
 * and "attente" must not collide.
 */
@Composable
fun EcranTrouver(volet: Boolean) {
    // ui supplies the edition, scroll states, navigation and actions. The Trouver below is rebuilt
    // only when ui.edition.edition changes, so a new edition object with the same value reuses the
    // old one.
    val ui = LocalUi.current
    // Recalculé seulement quand l'édition change.
    val t = remember(ui.edition.edition) { Trouver(ui.edition) }

    // The saver writes tache, budget, poids, memoire in that fixed order and turns empty strings
    // back into null. An answer whose value is itself an empty string would therefore come back as
    // no answer.
    var reponses by rememberSaveable(stateSaver = saverReponses) {
        mutableStateOf(Trouver.Reponses())
    }
    // Famille dépliée choisie par l'utilisateur ; sinon celle déduite de la
    // réponse fait foi.
    var famille by rememberSaveable { mutableStateOf<String?>(null) }

    // Couleur d'onglet par question, dans l'ordre des questions.
    val couleurs = listOf(
        QI.jaune,
        QI.menthe,
        QI.tache("raisonnement"),
        QI.tache("francais"),
    )

    // Keyed on reponses alone. While tache is null the result stays null, even if budget, poids or
    // memoire are already set.
    val resultat = remember(reponses) {
        if (reponses.tache != null) t.recommander(reponses) else null
    }

    // The scroll state is fetched from ui.defil under the key "trouver".
    val etat = ui.defil.liste("trouver")
    EcranGrandeBarre(
        titre = "Trouver mon modèle",
        etat = etat,
        volet = volet,
        actions = {
            BoutonIcone("ui_partager", "Partager ce résultat") {
                // The shared text embeds t.urlTrouver(reponses), so it reflects the current
                // answers, even when no result is shown yet.
                Images.partageTexte(
                    ui.actions.contexte,
                    "Mon modèle d'IA, trouvé avec QUELLE IA : ${t.urlTrouver(reponses)}",
                )
            }
        },
    ) {
        // En-tête de la checklist.
        item {
            // Zero vertical padding keeps the "Ma checklist" tab tight against the first question
            // below.
            Column(Modifier.padding(horizontal = 16.dp, vertical = 0.dp)) {
                Onglet("Ma checklist", QI.jaune)
            }
        }

        // One row per question, keyed by question.id. Tab colours cycle through the four entries
        // with i % 4: the fifth question (i = 4) gets QI.jaune again.
        t.questions.forEachIndexed { i, question ->
            item(key = question.id) {
                Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 22.dp)) {
                    // The tab shows a 1-based number, e.g. "1 · " followed by the short label for
                    // i = 0. Its 2 dp downward offset lets it overlap the top edge of the card.
                    Onglet(
                        texte = "${i + 1} · ${question.court}",
                        couleur = couleurs[i % couleurs.size],
                        modifier = Modifier.padding(start = 12.dp).offset(y = 2.dp),
                    )
                    Fiche(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                Format.typo(question.titre),
                                style = Texte.gras.copy(fontSize = 16.sp),
                                modifier = Modifier.semantics {
                                    // Marking the title as a heading lets screen-reader users jump
                                    // from question to question.
                                    heading()
                                },
                            )
                            Text(
                                question.aide,
                                style = Texte.legende.copy(fontWeight = FontWeight.SemiBold, lineHeight = 17.sp),
                            )
                            val familles = question.familles
                            // This branch reads and compares reponses.memoire directly, while its
                            // writes go through question.id. It therefore handles the question
                            // whose answer is stored in memoire.
                            if (familles != null) {
                                // Question à familles : en ligne, puis les
                                // familles repliées sur leurs paliers, puis
                                // « je ne sais pas ».
                                val enLigne = question.choix.first { it.v == "en-ligne" }
                                // first throws if no choice has the value "en-ligne", whereas the
                                // "inconnue" choice may be absent and is then not shown.
                                val inconnue = question.choix.firstOrNull { it.v == "inconnue" }
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Unlike the plain chips, tapping "en-ligne" again does not
                                    // clear it; it stores the same value again.
                                    Puce(
                                        texte = enLigne.n,
                                        active = reponses.memoire == "en-ligne",
                                    ) {
                                        // Clearing famille lets the unfolded family fall back to
                                        // the one that contains the answer, so a family opened
                                        // earlier no longer stays open.
                                        famille = null
                                        reponses = reponses.avec(question.id, "en-ligne")
                                    }
                                    // Family chips only open a family and never change the answer.
                                    // A chip is active if the user opened that family, or, when
                                    // none is open, if one of its tiers is the current answer.
                                    for (f in familles) {
                                        Puce(
                                            texte = f.n,
                                            active = (famille == f.id) ||
                                                (famille == null && f.paliers.any { it.v == reponses.memoire }),
                                            menu = true,
                                        ) { famille = f.id }
                                    }
                                    inconnue?.let { no ->
                                        Puce(
                                            texte = no.n,
                                            active = reponses.memoire == no.v,
                                        ) {
                                            // Same reset as for "en-ligne": choosing "inconnue"
                                            // closes any family the user had opened.
                                            famille = null
                                            reponses = reponses.avec(question.id, no.v)
                                        }
                                    }
                                }
                                // Famille dépliée : sa légende et ses paliers.
                                val sous = familles.firstOrNull { it.id == famille }
                                    ?: familles.firstOrNull { f ->
                                        f.paliers.any { it.v == reponses.memoire }
                                    }
                                // sous is the family the user opened, or else the family
                                // containing the current answer. With neither, for instance after
                                // "en-ligne", no tiers are shown.
                                if (sous != null) {
                                    // Shows the legend of the unfolded family above its tier
                                    // chips.
                                    Text(sous.k, style = Texte.legende)
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        for (p in sous.paliers) {
                                            Puce(
                                                texte = p.n,
                                                active = reponses.memoire == p.v,
                                            ) {
                                                // Picking a tier keeps famille as it is, and tapping
                                                // the same tier again keeps the answer rather than
                                                // removing it.
                                                reponses = reponses.avec(question.id, p.v)
                                            }
                                        }
                                    }
                                }
                            } else {
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    for (choix in question.choix) {
                                        // Exactly one chip is active per plain question: the one
                                        // whose value equals the stored answer.
                                        Puce(
                                            texte = choix.n,
                                            active = reponses.get(question.id) == choix.v,
                                        ) {
                                            // Re-taper une réponse la retire.
                                            val actuelle = reponses.get(question.id) == choix.v
                                            // A second tap on the active chip goes through sans,
                                            // which clears only tache, poids, budget or memoire.
                                            // For any other id, sans returns the answers
                                            // unchanged. Example: budget set to a value, same chip
                                            // tapped again, budget becomes null.
                                            reponses = if (actuelle) reponses.sans(question.id)
                                                else reponses.avec(question.id, choix.v)
                                        }
                                    }
                                }
                            }
                            // A bold detail line appears only when the question has an answer and
                            // detailChoix returns something non-null for it.
                            reponses.get(question.id)?.let { choisi ->
                                t.detailChoix(reponses, question.id, choisi)
                            }?.let { detail ->
                                Text(
                                    Format.typo(detail),
                                    style = Texte.petit.copy(fontWeight = FontWeight.Bold),
                                )
                            }
                        }
                    }
                }
            }
        }

        // The result section exists only when resultat is non-null, which requires a task answer.
        if (resultat != null) {
            // Résultat : titre, recommandations, remarque et règle.
            item(key = "titre") {
                // The heading semantics on the result title let screen readers reach it directly
                // after the questions.
                TitreQI(
                    resultat.titre,
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 30.dp).semantics { heading() },
                    taille = 26,
                )
            }

            for (reco in resultat.recos) {
                // The key combines role and model id, so the same model can appear twice under
                // different roles without a key clash.
                item(key = "reco-${reco.role}-${reco.modele.id}") {
                    val m = reco.modele
                    // The links are looked up each time this row is composed; they are not
                    // remembered.
                    val liens = t.liensReco(m)
                    Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 26.dp)) {
                        // The tab colour of a recommendation comes from its own couleur value
                        // through QI.hex, not from the question colour list.
                        val couleurOnglet = QI.hex(reco.couleur)
                        Onglet(reco.etiquette, couleurOnglet,
                            modifier = Modifier.padding(start = 12.dp).offset(y = 2.dp))
                        // The whole card is clickable and navigates to the route "fiche:" followed
                        // by the model id.
                        Fiche(
                            Modifier.fillMaxWidth(),
                            onClick = { ui.nav.va("fiche:${m.id}") },
                            descriptionClic = "ouvrir la fiche",
                        ) {
                            Column(
                                Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    EmpreinteModele(m, taille = 56.dp)
                                    // Weight 1f gives the name column the remaining width, so the
                                    // score column stays pinned at the end of the row.
                                    Column(Modifier.weight(1f)) {
                                        Text(m.nom, style = Texte.gras.copy(fontSize = 16.sp))
                                        Text(m.editeur, style = Texte.legende)
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        // The score goes through Francais.nombre before display,
                                        // not through toString.
                                        Text(
                                            text = Francais.nombre(reco.score),
                                            style = Texte.chiffre(26),
                                        )
                                        // The tilted, dotted "Provisoire" stamp appears under the
                                        // score only when the recommendation is flagged
                                        // provisional.
                                        if (reco.provisoire) {
                                            Tampon(
                                                texte = "Provisoire",
                                                couleur = QI.encre,
                                                rotation = -4f,
                                                trait = Trait.Pointille,
                                            )
                                        }
                                    }
                                }
                                // The reason text is passed through Format.typo, like the question
                                // titles and the detail lines.
                                Paragraphe(Format.typo(reco.pourquoi), taille = 13)
                                // Liens de la recommandation : téléchargement
                                // et/ou essai en ligne.
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Each button is shown only if its URL is non-null. With both
                                    // present, weight 1f splits the row in half.
                                    liens.telecharger?.let { url ->
                                        BoutonPilule(
                                            "Télécharger ↗",
                                            modifier = Modifier.weight(1f),
                                            surClic = { ui.actions.lien(url) },
                                        )
                                    }
                                    // The "try online" button is filled only when there is no
                                    // download button, so a lone "try online" button stands out,
                                    // while beside a download button it stays unfilled.
                                    liens.essayer?.let { url ->
                                        BoutonPilule(
                                            "Essayer en ligne ↗",
                                            plein = liens.telecharger == null,
                                            modifier = Modifier.weight(1f),
                                            surClic = { ui.actions.lien(url) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The remark row is added only when the result carries one.
            resultat.remarque?.let { remarque ->
                item(key = "remarque") {
                    Paragraphe(Format.typo(remarque), Modifier.padding(16.dp), QI.encre2, taille = 13)
                }
            }
            // The rule text is shown after every result, whatever the answers are.
            item(key = "regle") {
                Paragraphe(
                    t.regleComplete(),
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    QI.encre2,
                    taille = 12,
                )
            }
        } else {
            // État vide, tant qu'aucune tâche n'est choisie.
            item(key = "attente") {
                // Placeholder shown as long as no task is chosen, even if other questions are
                // already answered.
                Paragraphe(
                    "Réponds aux questions pour obtenir une recommandation.",
                    Modifier.padding(16.dp),
                    QI.encre2,
                    taille = 13,
                )
            }
        }
    }
}
