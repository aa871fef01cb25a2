/*
 * Holds a site version record decoded with kotlinx.serialization; only edition is required, and
 * the snake_case JSON keys are mapped onto camelCase properties.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If a key other than edition is absent, decoding uses the default instead of failing: null for
 * the optional strings, an empty map for empreintes.
 */
@Serializable
data class VersionSite(
    val edition: String,
    @SerialName("mise_en_ligne") val miseEnLigne: String? = null,
    val commit: String? = null,
    @SerialName("edition_empreinte") val editionEmpreinte: String? = null,
    @SerialName("actu_maj") val actuMaj: String? = null,
    @SerialName("alertes_maj") val alertesMaj: String? = null,
    val empreintes: Map<String, String> = emptyMap(),
)
