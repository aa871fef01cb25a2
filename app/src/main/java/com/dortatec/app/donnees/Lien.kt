/*
 * Holds a serializable name and URL pair; both fields are required, with no defaults.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class Lien(val nom: String, val url: String)
