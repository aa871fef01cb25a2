package com.dortatec.app.logique

/**
 * Marge de la note d'un modèle.
 *
 * `score` est la note centrale, `bas` et `haut` bornent l'intervalle.
 * `provisoire` signale une note encore provisoire.
 */
data class Marge(
    val score: Double,
    val bas: Double,
    val haut: Double,
    val provisoire: Boolean,
) {
    /** Vrai si la marge de cette note recouvre celle de [autre]. */
    fun recouvre(autre: Marge): Boolean = !(autre.haut < bas || haut < autre.bas)
}
