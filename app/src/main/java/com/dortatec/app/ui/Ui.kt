package com.dortatec.app.ui

import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.EtatEdition
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.Reglages

/**
 * Contexte d'affichage immuable lu par les blocs. Regroupe l'état
 * courant (edition, reglages, nav, defil), les dérivés (large,
 * deuxVolets, modeles : index par id calculé une fois) et les
 * actions (actions).
 */
class Ui(
    val etat: EtatEdition,
    val reglages: Reglages,
    val nav: Navigateur,
    val defil: EtatsDefilement,
    val large: Boolean,
    val deuxVolets: Boolean,
    val actions: Actions
) {
    val edition: Edition get() = etat.edition
    /**
     * Built once per Ui on first read. With duplicate ids, associateBy keeps the last model.
     */
    val modeles: Map<String, Modele> by lazy { edition.modeles.associateBy { it.id } }
}
