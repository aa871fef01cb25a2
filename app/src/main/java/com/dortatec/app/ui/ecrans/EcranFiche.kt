/*
 * Renders one model's detail screen in Compose and toggles that model's favourite flag. The screen
 * reads shared UI state from LocalUi (edition, models, settings, navigation, scroll states). It
 * shows a short "not found" list when the id is unknown. Otherwise it builds a keyed lazy list of
 * blocks. The detailed record loads asynchronously and feeds the local block and the measurements
 * section, which appear only once it has arrived. The star action launches basculerFavori in the
 * screen's coroutine scope; that function saves the toggle first, then announces it in a snackbar.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.dortatec.app.App
import com.dortatec.app.donnees.FicheComplete
import com.dortatec.app.donnees.Favoris
import com.dortatec.app.donnees.Modele
import com.dortatec.app.logique.Format
import com.dortatec.app.logique.Verdict
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.BlocCeQuilCoute
import com.dortatec.app.ui.composants.BlocOuUtiliser
import com.dortatec.app.ui.composants.BlocPotentiel
import com.dortatec.app.ui.composants.BlocSuivre
import com.dortatec.app.ui.composants.BoutonIcone
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.FicheAOnglet
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.LocalMessages
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * Suspends until the snackbar is dismissed or times out, because showSnackbar suspends for as long
 * as the message is shown.
 */
suspend fun basculerFavori(modele: Modele, messages: SnackbarHostState, favori: Boolean) {
    val reglages = App.instance.reglages
    reglages.basculeFavori(modele.id)
    // Dismiss any shown snackbar so this one isn't queued behind it.
    messages.currentSnackbarData?.dismiss()
    // favori is the state before toggling.
    messages.showSnackbar(Favoris.etoile(!favori).apresAppui)
}

/**
 * La fiche d'un modèle : son score et son verdict, ses places par tâche, puis les blocs de la
 * fiche (suivi, potentiel, « peut-il tourner chez vous », où l'utiliser, coût, articles).
 * [transparence] (route `fiche:<id>!`) ajoute les mesures publiées une à une.
 */
@Composable
fun EcranFiche(id: String, volet: Boolean, transparence: Boolean) {
    val ui = LocalUi.current
    val e = ui.edition
    val m = ui.modeles[id]
    // The scroll key is the same for both values of transparence, so the plain route and the "!"
    // route share one list position for a model.
    val defil = ui.defil.liste("fiche:$id")
    if (m == null) {
        EcranGrandeBarre("Modèle introuvable", defil, volet) {
            item { Paragraphe("Ce modèle ne figure pas dans cette édition.", Modifier.padding(16.dp), QI.encre2) }
        }
        return
    }
    // La fiche détaillée (mémoire, mesures), chargée à part ; null tant qu'elle manque.
    val detail by produceState<FicheComplete?>(null, id, e.edition) { value = App.instance.depot.fiche(id) }
    val messages = LocalMessages.current
    val portee = rememberCoroutineScope()
    val favori = m.id in ui.reglages.favoris
    val etoile = Favoris.etoile(favori)
    EcranGrandeBarre(m.nom, defil, volet, actions = {
        BoutonIcone("ui_favori", etoile.description, remplissage = if (etoile.pleine) QI.jaune else null) {
            // A scope from rememberCoroutineScope is cancelled when the screen leaves composition,
            // so a pending snackbar ends with it; the settings toggle runs before the first
            // suspension.
            portee.launch { basculerFavori(m, messages, favori) }
        }
    }) {
        item(key = "entete") {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A blank editor and a null country are dropped: editor "A" with country "B" gives
                // "A · B"; editor "" with country "B" gives "B"; with neither, no caption is
                // drawn.
                val origine = listOfNotNull(m.editeur.takeIf { it.isNotBlank() }, m.pays).joinToString(" · ")
                if (origine.isNotEmpty()) Text(origine, style = Texte.legende)
                // The score line appears only when the model has an overall score, and it shows
                // the low and high bounds beside it.
                m.general?.let { g ->
                    Text(
                        "Score ${Format.score(g.score)} (de ${Format.score(g.bas)} à ${Format.score(g.haut)})",
                        style = Texte.titre(18),
                    )
                }
                Verdict.lignes(m, e).forEach { Paragraphe(Format.typo(it)) }
                LienFleche("Pourquoi cette place") { ui.nav.va("pourquoi:$id") }
            }
        }
        // Les scores par tâche sont rangés dans l'ordre des tâches de l'édition.
        val parTache = e.ordreTaches.mapIndexedNotNull { i, t -> m.taches.getOrNull(i)?.let { t to it } }
        if (parTache.isNotEmpty()) item(key = "taches") {
            FicheAOnglet("Par tâche", QI.bleu, Modifier.padding(start = 16.dp, top = 22.dp, end = 16.dp)) {
                parTache.forEach { (t, s) ->
                    val nom = e.taches.firstOrNull { it.id == t }?.nom ?: t
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(nom, Modifier.weight(1f), style = Texte.corps)
                        // The rank suffix is added only when a rank exists.
                        Text(
                            Format.score(s.score) + (s.rang?.let { " · ${Verdict.ordinal(it)}" } ?: ""),
                            style = Texte.gras,
                        )
                    }
                }
            }
        }
        item(key = "suivre") { BlocSuivre(m) }
        item(key = "potentiel") { BlocPotentiel(m) }
        // Receives null while the detailed record is still loading.
        item(key = "local") { BlocLocal(m, detail) }
        item(key = "ou") { BlocOuUtiliser(m) }
        item(key = "cout") { BlocCeQuilCoute(m) }
        item(key = "articles") { BlocArticlesModele(m.articles) }
        // Stays empty until the detailed record arrives, or when the model has no measurements; in
        // either case the section is not emitted.
        val mesures = detail?.modele?.mesures.orEmpty()
        if (mesures.isNotEmpty()) item(key = "mesures") {
            // Without transparence the section is only a link, which opens this screen again
            // through the "!" route so that the full list is shown.
            if (!transparence) {
                LienFleche("Voir les ${mesures.size} mesures", Modifier.padding(16.dp)) { ui.nav.va("fiche:$id!") }
            } else {
                FicheAOnglet("Les mesures", QI.chrome, Modifier.padding(16.dp)) {
                    mesures.forEach { x ->
                        Column {
                            Text(x.benchmark, style = Texte.gras)
                            // Missing parts are skipped: a measurement with only a score and a
                            // date reads "score · date". A task id unknown to the edition is shown
                            // raw.
                            Text(
                                listOfNotNull(
                                    x.tache?.let { t -> e.taches.firstOrNull { it.id == t }?.nom ?: t },
                                    x.scorePublie?.let { Format.score(it) },
                                    x.reflexion,
                                    x.date?.let { Format.dateCourte(it) },
                                ).joinToString(" · "),
                                style = Texte.legende,
                            )
                            // Measurements whose source is missing or blank get no link.
                            x.source?.takeIf { it.isNotBlank() }?.let { s -> LienFleche("Source") { ui.actions.lien(s) } }
                        }
                    }
                }
            }
        }
    }
}
