/*
 * Serializable four-text-field record; keys missing from the input decode as empty strings through
 * the defaults.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class AxePotentiel(
    val cle: String = "",
    val titre: String = "",
    val valeur: String = "",
    val phrase: String = "",
)
