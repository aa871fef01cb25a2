/*
 * Holds one serializable record; decoding requires id, rang, nom and valeur, while absent keys
 * leave other properties at their defaults.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the key bornes_texte for bornesTexte, and property names for the
 * rest.
 */
@Serializable
data class LigneVoix(
    val id: String,
    val rang: Int,
    val nom: String,
    val page: String = "",
    val editeur: String? = null,
    val pays: String? = null,
    val valeur: Double,
    val texte: String? = null,
    @SerialName("bornes_texte") val bornesTexte: String? = null,
    val provisoire: Boolean? = null,
    val retire: Boolean? = null,
)
