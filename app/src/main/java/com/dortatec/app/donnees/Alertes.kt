/*
 * Serializable list of events; any missing key decodes to its default.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class Alertes(
    val version: Int = 1,
    val maj: String = "",
    val evenements: List<Evenement> = emptyList(),
)
