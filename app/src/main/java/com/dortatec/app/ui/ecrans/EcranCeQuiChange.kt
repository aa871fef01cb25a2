/*
 * Loads the news file through produceState, reloading whenever ui.edition.edition changes. The
 * first section is read directly from the edition's home data. While the file is missing, the list
 * ends on a waiting item. Once it is loaded, Aujourdhui.prochainsRetraits picks the withdrawals to
 * show against a time captured once. Each withdrawal becomes a card, tappable only for models
 * present in ui.modeles, and a link to the site page closes the list.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime

import com.dortatec.app.App
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.logique.Aujourdhui
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.EnTeteSection
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Tampon
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * Ce qui change : ce qui a bougé dans cette édition, puis le calendrier des retraits à venir,
 * du plus proche au plus lointain, tiré du fichier des nouveautés.
 */
@Composable
fun EcranCeQuiChange(volet: Boolean) {
    val ui = LocalUi.current
    // The state starts at null. The producer re-runs on each new edition and sets the value to
    // whatever depot.nouveautes() returns.
    val fichier by produceState<NouveautesFichier?>(null, ui.edition.edition) {
        value = App.instance.depot.nouveautes()
    }
    // The current time is remembered once, so due-date labels and the selection stay stable across
    // recompositions.
    val maintenant = remember { ZonedDateTime.now() }
    EcranGrandeBarre("Ce qui change", ui.defil.liste("cequichange"), volet) {
        // A null bouge list is treated as empty, and then the whole section is left out.
        val bouge = ui.edition.accueil.bouge.orEmpty()
        if (bouge.isNotEmpty()) {
            item(key = "bouge-titre") { EnTeteSection("Dans cette édition") }
            // Each key joins the stamp and the text. Every pair must be unique in the list,
            // because LazyColumn rejects duplicate keys.
            items(bouge, key = { "b-" + it.tampon + it.texte }) { mv ->
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Tampon(mv.tampon, QI.encre, rotation = 0f, fond = QI.jaune)
                    Paragraphe(Format.typo(mv.texte), taille = 13)
                }
            }
        }
        item(key = "retraits-titre") { EnTeteSection("Les retraits à venir") }
        val f = fichier
        // The early return stops adding items. While loading, neither the cards nor the site link
        // appear.
        if (f == null) {
            item(key = "attente") { CalendrierProchaineConnexion() }
            return@EcranGrandeBarre
        }
        // The limit is the list's own size, so every upcoming withdrawal the helper keeps is
        // shown.
        val retraits = Aujourdhui.prochainsRetraits(f.calendrier.aVenir, maintenant, f.calendrier.aVenir.size)
        // With no withdrawals only the placeholder is added. The items call then adds nothing, and
        // the site link still follows.
        if (retraits.isEmpty()) item(key = "aucun") { AucunRetraitAVenir() }
        items(retraits, key = { it.cle }) { e ->
            val connu = e.modele.id in ui.modeles
            // For models not in ui.modeles, onClick is null. Fiche then adds no click handling, so
            // descriptionClic goes unused.
            Fiche(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
                onClick = if (connu) ({ ui.nav.va("fiche:${e.modele.id}") }) else null,
                descriptionClic = "ouvrir la fiche",
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The first stamp shows the delay until the event, computed from its date
                        // and the remembered time.
                        Tampon(Aujourdhui.echeance(e.date, maintenant), QI.encre, rotation = 0f, fond = QI.jaune)
                        if (e.modele.id in ui.reglages.favoris) Tampon("Suivi", QI.encre, rotation = 0f, fond = QI.menthe)
                    }
                    // The publisher is appended as " · X" only when it is non-null.
                    Text(e.modele.nom + (e.modele.editeur?.let { " · $it" } ?: ""), style = Texte.gras)
                    // Type "api" produces "quitte l'API X". Any other type produces "quitte X".
                    val ou = if (e.type == "api") "quitte l'API ${e.ou.nom}" else "quitte ${e.ou.nom}"
                    // The replacement clause is added only when remplacePar is set.
                    val suite = e.remplacePar?.let { ", remplacé par ${it.nom}" } ?: ""
                    Text(Format.typo("$ou le ${Format.dateLongue(e.date)}$suite."), style = Texte.petit.copy(color = QI.encre2))
                    if (e.phrase.isNotBlank()) Paragraphe(Format.typo(e.phrase), taille = 13)
                    // The note and the source link appear only when non-null and non-blank.
                    e.note?.takeIf { it.isNotBlank() }?.let { Paragraphe(Format.typo(it), couleur = QI.encre2, taille = 12) }
                    e.source?.takeIf { it.isNotBlank() }?.let { s -> LienFleche("Source") { ui.actions.lien(s) } }
                }
            }
        }
        item(key = "site") {
            // The closing link opens f.pages.ceQuiChange through ui.actions.lien.
            LienFleche("Ce qui change, sur le site", Modifier.padding(16.dp)) { ui.actions.lien(f.pages.ceQuiChange) }
        }
    }
}
