/*
 * Lets the user pick a machine tier and shows on a model sheet whether the model fits that
 * machine. EcranMachine reads the stored tier id and memory from ui.reglages and keeps the shown
 * family in saveable state. It lists the tiers of that family and saves a tap through
 * enregistrerMachine in a coroutine, and clears the choice through viderMachine. BlocLocal reads
 * the same two settings to ask Machines for a verdict, against the tier first and the hand-set
 * memory second, or shows a general sentence when neither exists. It then appends per-family
 * verdicts; both of its links navigate to "machine".
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.App
import com.dortatec.app.donnees.FicheComplete
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.Palier
import com.dortatec.app.logique.Format
import com.dortatec.app.logique.Francais
import com.dortatec.app.logique.Machines
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.BoutonPilule
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.EnTeteOnglet
import com.dortatec.app.ui.composants.EnTeteSection
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.FicheAOnglet
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.composants.Tampon
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import com.dortatec.app.ui.theme.pictoSite
import kotlinx.coroutines.launch

/**
 * Hands the tier's usable memory (utile) and its id to the settings in one call, so the memory and
 * the tier id are stored together.
 */
suspend fun enregistrerMachine(palier: Palier) {
    val reglages = App.instance.reglages
    reglages.maMachine(palier.utile, palier.id)
}

/**
 * Uses the same settings call as a save, with null for both memory and tier id.
 */
suspend fun viderMachine() {
    App.instance.reglages.maMachine(null, null)
}

/**
 * L'écran « Ma machine » : on choisit une famille, puis un palier de cette
 * famille. La machine retenue (ou la mémoire réglée à la main) sert au bloc
 * « Peut-il tourner chez vous ? » des fiches.
 */
@Composable
fun EcranMachine(volet: Boolean) {
    val ui = LocalUi.current
    val edition = ui.edition
    val portee = rememberCoroutineScope()
    // actuel is null when no tier id is stored, when the stored id matches none of the edition's
    // tiers, or when only a hand-set memory exists.
    val actuel = edition.machines.paliers.find { it.id == ui.reglages.maMachinePalier }
    // Initialised once and saved across recreation: the family of the current tier, else the first
    // family, else null when the edition lists none; later changes to the stored tier do not move
    // it.
    var familleChoisie by rememberSaveable {
        mutableStateOf(actuel?.famille ?: edition.machines.familles.firstOrNull()?.id)
    }
    EcranGrandeBarre("Ma machine", ui.defil.liste("machine"), volet) {
        item { EnTeteOnglet() }
        item {
            Fiche(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Row(
                    Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Médaillon de la machine actuelle (portable par défaut).
                    Box(
                        Modifier.size(44.dp)
                            .background(QI.tache("agents"), CircleShape)
                            .border(1.5.dp, QI.encre, CircleShape),
                        Alignment.Center,
                    ) {
                        // Without a current tier the medallion falls back to the "portable" icon.
                        Picto(pictoSite(actuel?.icone ?: "portable"), Modifier, 22.dp)
                    }
                    Column(Modifier.weight(1f)) {
                        // reglee can be set without a matching tier, which is why the title tests
                        // the tier first and the hand-set memory second.
                        val reglee = ui.reglages.maMachineGo
                        Text(
                            when {
                                actuel != null -> actuel.nom
                                reglee != null -> "Mémoire réglée à la main"
                                else -> "Aucune machine choisie"
                            },
                            style = Texte.gras,
                        )
                        // The subtitle depends only on the stored memory, so it shows the figure
                        // for a tier choice and for a hand-set value alike; with nothing stored it
                        // explains that sheets cover every family.
                        Text(
                            reglee?.let { "${Francais.nombreCourt(it, 1)} Go utiles" }
                                ?: "Sans machine choisie, les fiches passent en revue toutes les familles de machines.",
                            style = Texte.legende,
                        )
                    }
                    // The "Réglée" stamp also follows the memory rather than the tier, so it
                    // appears in both cases.
                    if (ui.reglages.maMachineGo != null) Tampon("Réglée", QI.encre, rotation = -4f, fond = QI.menthe)
                }
            }
        }
        item {
            Text(
                "FAMILLE",
                Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp).semantics { heading() },
                style = Texte.titre(16),
            )
            FlowRow(
                Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip only changes the filter of the tier list below; nothing is saved until a
                // tier row is tapped.
                edition.machines.familles.forEach { famille ->
                    Puce(famille.court, familleChoisie == famille.id) { familleChoisie = famille.id }
                }
            }
        }
        item { EnTeteSection("Choisir votre palier") }
        // Rows are keyed by tier id so Compose keeps each row tied to its tier when a family
        // change replaces the filtered list.
        items(edition.machines.paliers.filter { it.famille == familleChoisie }, key = { it.id }) { palier ->
            val choisi = palier.id == ui.reglages.maMachinePalier
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .selectable(selected = choisi, role = Role.RadioButton) {
                        // enregistrerMachine suspends, so it runs in the remembered scope; the
                        // highlight moves once ui.reglages exposes the new id on recomposition.
                        portee.launch { enregistrerMachine(palier) }
                    }
                    .then(if (choisi) Modifier.background(QI.survol) else Modifier)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(40.dp)
                        .background(if (choisi) QI.jaune else QI.papier, CircleShape)
                        .border(1.5.dp, QI.encre, CircleShape),
                    Alignment.Center,
                ) {
                    // On the selected row the check mark replaces the tier's own icon.
                    if (choisi) Picto("ui_coche", Modifier, 20.dp, trait = 2.8f)
                    else Picto(pictoSite(palier.icone), Modifier, 20.dp)
                }
                Column(Modifier.weight(1f)) {
                    Text(palier.nom, style = Texte.corps.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold))
                    // Shows usable memory against nominal memory, for example utile 11.5 and
                    // nominal 16 read as the short form of 11.5 "Go utiles sur" the raw 16 "Go".
                    Text(
                        "${Francais.nombreCourt(palier.utile, 1)} Go utiles sur ${Francais.brut(palier.nominal)} Go",
                        style = Texte.legende.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
        // The forget button is tied to stored memory, not to finding a tier, so a hand-set value
        // can be cleared too.
        if (ui.reglages.maMachineGo != null) {
            item {
                BoutonPilule(
                    "Oublier ma machine",
                    Modifier.padding(16.dp),
                    false,
                    surClic = { portee.launch { viderMachine() } },
                )
            }
        }
    }
}

/**
 * Le bloc « Peut-il tourner chez vous ? » d'une fiche. Avec un palier choisi
 * ou une mémoire réglée à la main, on affiche le verdict et sa phrase ; sinon
 * une phrase générale et un bouton pour indiquer sa machine. Suit, s'il y en a,
 * le verdict de chaque famille de machines.
 */
@Composable
fun BlocLocal(m: Modele, d: FicheComplete?) {
    val ui = LocalUi.current
    val edition = ui.edition
    // Same lookup as the machine screen: null when no id is stored or the id matches no tier.
    val palier = edition.machines.paliers.find { it.id == ui.reglages.maMachinePalier }
    val reglee = ui.reglages.maMachineGo
    // A found tier takes priority over a hand-set memory; with neither, verdict stays null and the
    // general branch below is used.
    val verdict = when {
        palier != null -> Machines.verdict(m, palier)
        reglee != null -> Machines.verdict(m, reglee)
        else -> null
    }
    // Per-family verdicts are computed on every composition, whether or not a machine is chosen.
    val familles = Machines.parFamille(m, edition.machines.familles, edition.machines.paliers)
    FicheAOnglet(
        titre = "Peut-il tourner chez vous\u202f?",
        couleur = QI.tache("agents"),
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 22.dp),
    ) {
        if (verdict != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.background(couleurVerdict(verdict))
                        .border(2.dp, QI.encre)
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(verdict.libelle, style = Texte.gras.copy(fontSize = 13.sp))
                }
                // reglee!! is only reached when palier is null, and a non-null verdict with a null
                // palier can only come from the reglee branch, so the assertion holds there.
                Text(palier?.court ?: "${Francais.nombreCourt(reglee!!, 1)} Go utiles", style = Texte.legende)
            }
            Paragraphe(Format.typo(verdict.phrase), Modifier.padding(top = 8.dp), taille = 13)
            LienFleche("Changer de machine", Modifier.padding(top = 2.dp)) { ui.nav.va("machine") }
        } else {
            // Pour un modèle ouvert, le verdict à mémoire illimitée n'est pas repris.
            val phrase = Machines.phraseFiche(m, edition.machines.paliers)
                ?: Machines.verdict(m, 1e9).phrase.takeUnless { m.ouvert == true }
                ?: "L'éditeur ne communique pas la taille du modèle."
            Paragraphe(Format.typo(phrase), taille = 13)
            BoutonPilule(
                "Indiquer ma machine", Modifier.padding(top = 4.dp), false,
                picto = "ui_pc", surClic = { ui.nav.va("machine") },
            )
        }
        if (familles.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            for (f in familles) {
                // mergeDescendants gives screen readers a single "name : verdict" description per
                // row instead of separate texts.
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp).semantics(mergeDescendants = true) {
                        contentDescription = "${f.nom} : ${f.verdict}"
                    },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A family entry without a family object falls back to the "nvidia" icon.
                    Picto(pictoSite(f.famille?.icone ?: "nvidia"), Modifier, 18.dp)
                    // The family flagged retenue is set in extra bold to stand out among the
                    // others.
                    Text(f.nom, style = Texte.petit.copy(fontWeight = if (f.retenue) FontWeight.ExtraBold else FontWeight.SemiBold), modifier = Modifier.weight(1f))
                    Box(
                        Modifier.background(if (f.ok) QI.menthe else QI.tache("agents"))
                            .border(1.5.dp, QI.encre)
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    ) { Text(f.verdict, style = Texte.petit.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold)) }
                }
            }
        }
    }
}

/**
 * Only TIENT and TROP_JUSTE get their own colour; every other state falls to kraftFonce.
 */
private fun couleurVerdict(v: Machines.Verdict): Color = when (v.etat) {
    Machines.Etat.TIENT -> QI.menthe
    Machines.Etat.TROP_JUSTE -> QI.tache("agents")
    else -> QI.kraftFonce
}
