/*
 * Serializable estimated price: an optional euro cost per 1000 questions plus display text.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Read from the JSON key eur_pour_1000_questions; absent fields keep null or empty.
 */
@Serializable
data class PrixEstime(
    @SerialName("eur_pour_1000_questions") val eurPour1000: Double? = null,
    val texte: String = "",
)
