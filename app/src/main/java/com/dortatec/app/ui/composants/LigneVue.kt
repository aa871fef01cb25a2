package com.dortatec.app.ui.composants

/**
 * Une ligne, **pré-formatée pour l'affichage** : cette structure n'est qu'un contenant
 * d'affichage, sans logique de calcul.
 *
 * • [bas] / [haut] = les bornes de l'intervalle autour de [score] ;
 * • [detail] : `null` par défaut.
 */
data class LigneVue(
    val id: String,
    val nom: String,
    val editeur: String,
    val pays: String?,
    val rang: Int?,
    val score: Double,
    val bas: Double,
    val haut: Double,
    val provisoire: Boolean,
    val nouveau: Boolean,
    val couverture: Int,
    val d: String,
    val trous: String,
    val ouvert: Boolean?,
    val exAequo: Boolean = false,
    val detail: String? = null,
)
