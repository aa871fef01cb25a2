package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Le détail d'une tâche : son score, l'intervalle [bas]–[haut] et sa couverture.
 *  [provisoire] signale un score provisoire ; [rang] est facultatif. */
@Serializable
data class DetailTache(
    val score: Double,
    val bas: Double,
    val haut: Double,
    val mesures: Int = 0,
    val couverture: Int = 0,
    val provisoire: Boolean = false,
    val rang: Int? = null,
)
