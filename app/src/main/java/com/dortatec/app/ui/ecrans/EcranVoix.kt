/*
 * Shows ranked voice models for two domains, transcription and speech synthesis, as a scrolling
 * list. The voice file is loaded asynchronously from the app's repository. The chip pair picks a
 * domain id, and that id is looked up in the file. When the lookup fails, a fallback block built
 * from the edition's home-screen data replaces the tables and footer. Otherwise each ranking of
 * the domain becomes one list item drawn by TableauVoix, followed by a footer with the file's
 * off-score note and method link.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dortatec.app.App
import com.dortatec.app.donnees.ClassementVoix
import com.dortatec.app.donnees.SourceReprise
import com.dortatec.app.donnees.VoixFichier
import com.dortatec.app.ui.composants.BlocVoixAccueil
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.LigneClassee
import com.dortatec.app.ui.composants.LigneSource
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.composants.Tampon
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * La voix : les classements des modèles de transcription et de synthèse
 * vocale, lus dans le fichier fourni par le dépôt.
 */
@Composable
fun EcranVoix(domaine: String?, volet: Boolean) {
    val ui = LocalUi.current
    val e = ui.edition
    val edition = e.edition
    // Starts as null and reloads whenever the edition changes, so until the first load completes
    // the lookup below finds nothing and the fallback block is shown.
    val fichier by produceState<VoixFichier?>(null, edition) {
        value = App.instance.depot.voix()
    }
    // The domaine argument only seeds the first value; after that, rememberSaveable keeps the
    // user's chip choice across recreation. The ids "transcription" and "synthese" must match the
    // domain ids in the file and in the home data.
    var choisi by rememberSaveable { mutableStateOf(domaine ?: "transcription") }
    val defil = ui.defil.liste("voix")

    EcranGrandeBarre(titre = "La voix", etat = defil, volet = volet) {
        item(key = "chapo") {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Paragraphe(
                    "Transcription et synthèse vocale, le français en tête. Chaque " +
                        "tableau vient d'une seule source, dans son unité.",
                    couleur = QI.encre2,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Puce("Transcription", active = choisi == "transcription") {
                        choisi = "transcription"
                    }
                    Puce("Synthèse vocale", active = choisi == "synthese") {
                        choisi = "synthese"
                    }
                }
            }
        }
        // Null both while the file is still loading and when the file has no domain with the
        // chosen id.
        val voixDomaine = fichier?.domaines?.firstOrNull { it.id == choisi }
        if (voixDomaine == null) {
            // Sans ce domaine dans le fichier, repli sur le tableau de l'accueil.
            val brut = e.accueil.voix.firstOrNull { it.id == choisi }
            item(key = "secours") {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (brut != null) BlocVoixAccueil(listOf(brut))
                    Paragraphe(
                        "Les tableaux complets s'afficheront à la prochaine connexion.",
                        couleur = QI.encre2,
                        taille = 12,
                    )
                }
            }
            // Ends the list builder here, so neither the tables nor the footer are emitted, and
            // the footer's non-null assertions are never reached without a file.
            return@EcranGrandeBarre
        }
        for (classement in voixDomaine.classements) {
            // The ranking id is the item key, so it should differ from the other ranking ids and
            // from the fixed keys "chapo", "secours" and "pied".
            item(key = classement.id) { TableauVoix(classement) }
        }
        item(key = "pied") {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This point is reached only after a domain was found inside fichier, so the file
                // is non-null here.
                Paragraphe(fichier!!.horsDuScore, couleur = QI.encre2, taille = 12)
                // The method link is omitted when the file gives no method address or only
                // whitespace.
                if (fichier!!.methode.isNotBlank()) {
                    LienFleche("Comment ces classements sont faits") {
                        ui.actions.lien(fichier!!.methode)
                    }
                }
            }
        }
    }
}

/**
 * Draws one ranking: a heading with an optional French badge, an optional line describing the
 * measure, a bordered card with one row per model, and the ranking's source below.
 */
@Composable
private fun TableauVoix(c: ClassementVoix) {
    val ui = LocalUi.current
    Column(
        Modifier.padding(start = 16.dp, end = 16.dp, top = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                c.nom,
                modifier = Modifier.weight(1f).semantics { heading() },
                style = Texte.titre(17),
            )
            if (c.francais) {
                Tampon("Français", QI.encre, bordure = 0.dp, fond = QI.jaune)
            }
        }
        // With mesure "taux d'erreur" and sens "plus bas est meilleur", this renders "Taux
        // d'erreur (plus bas est meilleur)."; without sens, it renders just "Taux d'erreur.".
        c.ceQuiEstMesure?.let { mesure ->
            Text(
                "${mesure.replaceFirstChar { it.uppercase() }}" +
                    (c.sens?.let { " ($it)" } ?: "") + ".",
                style = Texte.petit.copy(color = QI.encre2),
            )
        }
        Fiche(Modifier.fillMaxWidth(), bordure = 1.5.dp) {
            Column {
                c.modeles.forEachIndexed { i, m ->
                    if (i > 0) {
                        Box(Modifier.fillMaxWidth().height(1.dp)
                            .background(QI.encre.copy(alpha = 0.15f)))
                    }
                    // The null flags count as false because of the == true checks; editeur null
                    // with provisoire true gives "Éditeur inconnu · provisoire".
                    val sous = listOfNotNull(
                        m.editeur ?: "Éditeur inconnu",
                        "provisoire".takeIf { m.provisoire == true },
                        "retiré".takeIf { m.retire == true },
                    ).joinToString(" · ")
                    // The accessibility description repeats the visible fields in one sentence.
                    // For rank 2 with no publisher, text "5,1 %" and bounds "4,8–5,4", it reads
                    // "Rang 2, Nom, éditeur inconnu, 5,1 %, intervalle de 4,8–5,4". A null texte
                    // leaves an empty value.
                    LigneClassee(
                        rang = m.rang,
                        nom = m.nom,
                        detail = sous,
                        valeur = m.texte.orEmpty(),
                        sous = m.bornesTexte,
                        description = "Rang ${m.rang}, ${m.nom}, " +
                            "${m.editeur ?: "éditeur inconnu"}, ${m.texte.orEmpty()}" +
                            (m.bornesTexte?.let { ", intervalle de $it" } ?: ""),
                        surClic = { ui.actions.lien(m.page) },
                    )
                }
            }
        }
        // La source citée sous chaque tableau : mention, relevé, version relevée, lien.
        LigneSource(
            SourceReprise(
                mention = c.source.mention,
                releve = c.source.releve,
                releveTexte = c.releveTexte,
                url = c.source.url,
            ),
        )
    }
}
