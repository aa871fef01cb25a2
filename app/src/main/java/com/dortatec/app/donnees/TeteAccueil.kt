/*
 * Holds a serializable header record: a required label, optional texts, an optional shared axis,
 * and lists of rows and other entries.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except etiquette has a default, so decoding tolerates missing keys; autresTitre maps
 * to the JSON key "autres_titre".
 */
@Serializable
data class TeteAccueil(
    val etiquette: String,
    val note: String = "",
    val legende: String = "",
    val commun: AxeTete? = null,
    val modeles: List<LigneTete> = emptyList(),
    @SerialName("autres_titre") val autresTitre: String = "",
    val autres: List<AutreTete> = emptyList(),
    val derriere: List<LigneTete> = emptyList(),
)
