package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.Palier
import com.dortatec.app.logique.Machines
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.BoutonIcone
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.MARGE_BASSE
import com.dortatec.app.ui.composants.Paragraphe

// Lecture et écriture des états de l'écran.

private fun lirePoids(poids: MutableState<String>) = poids.value

private fun ecrirePoids(poids: MutableState<String>, v: String) { poids.value = v }

private fun lireFavoris(favoris: MutableState<Boolean>) = favoris.value

private fun ecrireFavoris(favoris: MutableState<Boolean>, v: Boolean) { favoris.value = v }

private fun lireNouveaux(nouveaux: MutableState<Boolean>) = nouveaux.value

private fun ecrireNouveaux(nouveaux: MutableState<Boolean>, v: Boolean) { nouveaux.value = v }

private fun lireEditeur(editeur: MutableState<String>) = editeur.value

private fun ecrireEditeur(editeur: MutableState<String>, v: String) { editeur.value = v }

private fun lireSurMaMachine(surMaMachine: MutableState<Boolean>) = surMaMachine.value

private fun ecrireSurMaMachine(surMaMachine: MutableState<Boolean>, v: Boolean) { surMaMachine.value = v }

/** Le modèle passe-t-il le filtre « sur ma machine » ? Vrai si le filtre est coupé ou si le
 *  poids utile manque ; sinon le calcul est délégué à [Machines]. */
private fun tientSurMaMachine(utile: Double?, surMaMachine: MutableState<Boolean>, m: Modele): Boolean =
    !lireSurMaMachine(surMaMachine) || utile == null || Machines.tientSur(m, utile)

/** Contenu de l'écran des modèles : la barre, les filtres, puis la liste. */
@Composable
internal fun BoxScope.ecranModelesContenu(
    ui: Ui, liste: List<Modele>, e: Edition, poids: MutableState<String>, nbPoids: Map<String, Int>,
    utile: Double?, palier: Palier, surMaMachine: MutableState<Boolean>, tri: Tri,
    editeur: MutableState<String>, editeurs: List<String>,
    nouveaux: MutableState<Boolean>, favoris: MutableState<Boolean>,
    selection: String,
) {
    EcranGrandeBarre(
        titre = "Modèles",
        etat = ui.defil.liste("modeles"),
        rafraichissable = true,
        actionPrincipale = { BoutonIcone(
            "ui_loupe",
            description = "Rechercher un modèle",
            action = { ui.nav.va("recherche") }) },
        marges = PaddingValues(bottom = MARGE_BASSE),
    ) {
        // Les filtres, en tête de la liste.
        item(key = "filtres") {
            ecranModelesLigne(liste, e, utile, palier, surMaMachine, nbPoids, poids, tri, ui, editeurs,
                editeur, nouveaux, favoris)
        }
        // Shown only when no model passes. The filter row above still renders, so a filter can be
        // removed from here.
        if (liste.isEmpty()) item(key = "vide") {
            // With the favourites filter on, an empty list means nothing is followed yet, so the
            // hint explains how to follow a model instead of pointing at the filters.
            val message =
                if (lireFavoris(favoris)) "Vous ne suivez encore aucun modèle. Touchez l'étoile en haut d'une fiche, ou appuyez longuement sur une ligne, pour en suivre un."
                else "Aucun modèle ne correspond à ces filtres. Retirez-en un pour en voir plus."
            Paragraphe(message = message, modifier = Modifier.padding(16.dp))
        }
        // Keys must be unique across the whole lazy list, so model ids must not repeat and must
        // not equal "filtres" or "vide". Compose throws on a duplicate key. Id keys also keep each
        // row's state when a filter or sort reorders the list.
        items(liste, key = { it.id }) { m ->
            // Appui sur la ligne : la fiche.
            val appui = { ui.nav.va("modele/${m.id}") }
            // A row is highlighted only when its id equals selection.
            LigneConnecteur(m, selectionne = m.id == selection, onClic = appui)
        }
    }
}
