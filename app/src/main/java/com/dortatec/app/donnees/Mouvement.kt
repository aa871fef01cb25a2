/*
 * Serializable record that requires tampon and texte when decoded; genre is optional and defaults
 * to an empty string.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class Mouvement(
    val tampon: String,
    val texte: String,
    val genre: String = "",
)
