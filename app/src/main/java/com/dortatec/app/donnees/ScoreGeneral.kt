package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

// Score general avec ses bornes basse et haute ; rang, provisoire et historique sont facultatifs.
@Serializable
data class ScoreGeneral(
    val score: Double,
    val bas: Double,
    val haut: Double,
    val rang: Int? = null,
    val provisoire: Boolean = false,
    val historique: Boolean = false,
)
