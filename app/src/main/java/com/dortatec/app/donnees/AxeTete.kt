/*
 * Serializable start-and-length pair; only score may be omitted when decoding, and it then becomes
 * null.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class AxeTete(val debut: Double, val longueur: Double, val score: Double? = null)
