/*
 * Serializable record of id, nom and optional editeur; input without editeur decodes with null.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class ModeleCalendrier(
    val id: String,
    val nom: String,
    val editeur: String? = null,
)
