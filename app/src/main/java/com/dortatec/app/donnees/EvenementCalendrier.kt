/*
 * Serializable calendar event linking a model to a place on a date, with an optional replacement
 * model.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized field remplace_par maps to remplacePar; type defaults to "api".
 */
@Serializable
data class EvenementCalendrier(
    val date: String,
    val type: String = "api",
    val modele: ModeleCalendrier,
    val ou: LieuCalendrier,
    @SerialName("remplace_par") val remplacePar: ModeleLie? = null,
    val phrase: String = "",
    val note: String? = null,
    val source: String? = null,
) {
    /**
     * Key joins model id, place name and date with "|", so m1, Lyon and d give "m1|Lyon|d".
     */
    val cle: String get() = "${modele.id}|${ou.nom}|$date"
}
