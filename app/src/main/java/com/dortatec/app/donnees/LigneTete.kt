/*
 * Defines one ranked entry that kotlinx.serialization can decode and encode.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, nom, rang, score, valeur, bas, haut and axe are required in input; other keys fall back
 * to defaults, and poidsOuverts reads "poids_ouverts".
 */
@Serializable
data class LigneTete(
    val id: String,
    val nom: String,
    val page: String = "",
    val editeur: String? = null,
    val origine: String = "",
    val rang: Int,
    val nouveau: Boolean = false,
    @SerialName("poids_ouverts") val poidsOuverts: Boolean = false,
    val prix: String? = null,
    val score: String,
    val valeur: Double,
    val bas: String,
    val haut: String,
    val axe: AxeTete,
    @SerialName("d") val d: String = "",
    val trous: String = "",
    val fond: String = "none",
    val tirets: String? = null
)
