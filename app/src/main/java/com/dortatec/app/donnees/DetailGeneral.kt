package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modèle de données — serialisation Kotlin.
 * Annotations @SerialName pour mapper snake_case JSON → camelCase Kotlin.
 */
@Serializable
data class DetailGeneral(
    val score: Double,
    val bas: Double,
    val haut: Double,
    val mesures: Int = 0,
    @SerialName("poids_couvert")  val poidsCouvert: Int = 0,
    val sources: Int = 0,
    val provisoire: Boolean = false,
    val rang: Int? = null,
    val groupe: Int? = null,
)
