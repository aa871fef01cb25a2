/*
 * Holds a kotlinx-serializable record: an optional string under JSON key releve_outils, two string
 * maps, and EtatModeleSuivi values by key.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding JSON that omits any key still succeeds.
 */
@Serializable
data class EtatSuivi(
    @SerialName("releve_outils") val releveOutils: String? = null,
    val outils: Map<String, String> = emptyMap(),
    val assistants: Map<String, String> = emptyMap(),
    val modeles: Map<String, EtatModeleSuivi> = emptyMap(),
)
