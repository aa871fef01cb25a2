/*
 * Serializable id and nom pair; decoding fails if either field is missing.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class ModeleLie(val id: String, val nom: String)
