/*
 * Holds one decoded record as an immutable, serializable value; two of its properties are read
 * from snake_case keys through SerialName.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and nom have no default, so decoding fails when either key is absent, while every other
 * property falls back to its default when its key is missing.
 */
@Serializable
data class LigneMedias(
    val id: String,
    val nom: String,
    val editeur: String? = null,
    val rang: Int? = null,
    val provisoire: Boolean = false,
    val groupe: Int? = null,
    val score: Double = 0.0,
    val texte: String = "",
    val bas: Double? = null,
    val haut: Double? = null,
    val votes: Int? = null,
    @SerialName("poids_ouverts") val poidsOuverts: Boolean? = null,
    val son: Boolean? = null,
    @SerialName("date_sortie") val dateSortie: String? = null,
    val fiche: String = "",
)
