package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

// Score d'une tache avec ses bornes basse et haute ; provisoire, rang et groupe sont facultatifs.
@Serializable
data class ScoreTache(
    val score: Double,
    val bas: Double,
    val haut: Double,
    val provisoire: Boolean = false,
    val rang: Int? = null,
    val groupe: Int? = null,
)
