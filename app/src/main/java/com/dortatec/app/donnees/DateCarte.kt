package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Une date de carte, faite de deux textes obligatoires `l` et `x`.
 */
@Serializable
data class DateCarte(
    val l: String,
    val x: String,
)
