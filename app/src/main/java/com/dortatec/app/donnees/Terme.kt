package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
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
    /** Abréviation ou forme courte, s'il y en a une. */
    val court: String? = null,
    /** Mot propre au site. */
    @SerialName("mot_cle") val motCle: Boolean = false,
    /** Mot repris du vocabulaire des sources. */
    @SerialName("source_terme") val sourceTerme: Boolean = false,
)
