/*
 * Serializable record of type, libelle and url, all required when decoding since none has a
 * default.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class LienFiche(val type: String, val libelle: String, val url: String)
