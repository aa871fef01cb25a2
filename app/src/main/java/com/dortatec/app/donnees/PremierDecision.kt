/*
 * One ranked entry with a numeric score and its text form, decoded through kotlinx.serialization.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only auteur, ex_aequo and page may be missing from the input; they default to null or an empty
 * string.
 */
@Serializable
data class PremierDecision(
    val rang: Int,
    val nom: String,
    val auteur: String? = null,
    val score: Double,
    @SerialName("score_texte") val scoreTexte: String,
    @SerialName("ex_aequo") val exAequo: Boolean? = null,
    val page: String = "",
)
