/*
 * Serializable record of nom and url; both have defaults, so input missing either key still
 * decodes.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class LienEssai(
    val nom: String = "",
    val url: String = "",
)
