/*
 * Serializable record in which only id and nom must appear in decoded input; every other field has
 * a default.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class ModeleUsage(
    val id: String,
    val nom: String,
    val rang: Int? = null,
    val score: String = "",
    val nouveau: Boolean = false,
    val essayer: LienEssai? = null,
    val machine: String? = null,
)
