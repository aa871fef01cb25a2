package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Un terme ou une abréviation avec sa définition, un exemple et un lien facultatifs.
 */
@Serializable
data class Terme(
    val id: String,
    val nom: String,
    val definition: String,
    val exemple: String = "",
    val url: String = "",
)
