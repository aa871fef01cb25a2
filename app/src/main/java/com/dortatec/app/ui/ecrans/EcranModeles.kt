package com.dortatec.app.ui.ecrans

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.dortatec.app.donnees.Favoris
import com.dortatec.app.donnees.Modele
import com.dortatec.app.logique.Empreinte
import com.dortatec.app.logique.Francais
import com.dortatec.app.ui.composants.LigneVue
import com.dortatec.app.ui.composants.Rafraichissable
import com.dortatec.app.ui.localUi

/** Construit la ligne de liste d'un modele (score, intervalle, trace des taches, couverture). */
fun ligneModele(m: Modele, detail: String? = null): LigneVue {
    val t = Empreinte.trace(m.taches.map { it?.score })
    val g = m.general
    // A model without a general score gets 50.0 for score, low and high, and is marked historical
    // when it has no rank.
    return LigneVue(
        id = m.id, nom = m.nom, editeur = m.editeur, pays = m.pays, rang = g?.rang,
        score = g?.score ?: 50.0, bas = g?.bas ?: 50.0, haut = g?.haut ?: 50.0,
        historique = g?.rang == null, nouveau = m.nouveau, couverture = m.couverture,
        trace = t.d, trous = t.trous, ouvert = m.ouvert, detail = detail,
    )
}

/**
 * Liste des modeles notes de l'edition, filtree (poids, favoris, machine, nouveaux, editeur)
 * et triee par score, date de sortie ou nom.
 */
@Composable
fun EcranModeles(selection: String) {
    val ui = localUi.current
    val edition = ui.edition
    val nomEdition = edition.edition
    // An unknown or stale sort name makes valueOf throw, so it falls back to sorting by score.
    val tri = runCatching { Tri.valueOf(ui.nav.triModeles) }.getOrDefault(Tri.Score)
    val poids = rememberSaveable { mutableStateOf("tous") }
    val favoris = rememberSaveable { mutableStateOf(false) }
    val nouveaux = rememberSaveable { mutableStateOf(false) }
    val editeur = rememberSaveable { mutableStateOf<String?>(null) }
    // Editeurs non vides, du plus represente au moins represente.
    val editeurs = remember(nomEdition) {
        edition.modeles.groupingBy { it.editeur }.eachCount()
            .entries.sortedByDescending { it.value }.map { it.key }.filter { it.isNotBlank() }
    }
    val surMaMachine = rememberSaveable { mutableStateOf(false) }
    val palier = edition.machines.paliers.find { it.id == ui.reglages.maMachinePalier }
    val utile = ui.reglages.maMachineGo

    // Nombre de modeles notes pour chaque filtre de poids.
    val avecScore = remember(nomEdition) { edition.modeles.filter { it.general != null } }
    // The counts use only scored models and ignore the other filters, so they stay the same when
    // favourites, publisher or "new" change.
    val nbPoids = remember(avecScore) { mapOf(
        "tous" to avecScore.size,
        "ouverts" to avecScore.count { it.ouvert == true },
        "fermes" to avecScore.count { it.ouvert == false },
    ) }

    val favorisSet = ui.reglages.favoris
    // favorisSet is a key so the list is recomputed when favourites change.
    val liste = remember(
        nomEdition,
        tri,
        poids.value,
        favoris.value,
        nouveaux.value,
        editeur.value,
        favorisSet,
        surMaMachine.value,
        utile,
    ) {
        val p = poids.value
        val f = favoris.value
        val n = nouveaux.value
        val e = editeur.value
        val filtres = edition.modeles
            .filter { it.general != null }
            .filter {
                // Any weight value other than the three known ones hides every model.
                when (p) {
                    "tous" -> true
                    "ouverts" -> it.ouvert == true
                    "fermes" -> it.ouvert == false
                    else -> false
                }
            }
            .filter { Favoris.garde(it.id, ui.reglages.favoris, f) }
            .filter { correspondMaMachine(utile, surMaMachine, it) }
            .filter { !n || it.nouveau }
            .filter { e == null || it.editeur == e }
        when (tri) {
            // Non-historical models come first (false sorts before true), then by descending
            // score. A missing score counts as 0.
            Tri.Score -> filtres.sortedWith(
                compareBy({ it.general?.historique == true }, { -(it.general?.score ?: 0.0) })
            )
            // A missing release date sorts as an empty string, so those models come last.
            Tri.Recents -> filtres.sortedByDescending { it.dateSortie ?: "" }
            Tri.Nom -> filtres.sortedWith(java.util.Comparator { a, b -> Francais.ordreFrancais.compare(a.nom, b.nom) })
        }
    }

    Rafraichissable { contenuEcran(ui, liste, edition, poids, nbPoids, utile, palier, surMaMachine, tri, editeur, editeurs, nouveaux, favoris, selection, this) }
}
