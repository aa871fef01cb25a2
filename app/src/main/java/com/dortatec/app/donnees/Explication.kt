/*
 * Describes one explanation entry read from JSON; only `id` is required, and absent fields fall
 * back to their defaults.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `poidsGeneral` is read from the JSON key `poids_general` and stays null when that key is
 * missing.
 */
@Serializable
data class Explication(
    val id: String,
    val question: String = "",
    val clair: String = "",
    val aide: String = "",
    @SerialName("poids_general") val poidsGeneral: Double? = null,
    val benchmarks: List<BenchmarkExplique> = emptyList()
)
