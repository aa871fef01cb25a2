/*
 * Serializable explanation of a score; decoding fails without phrase, the only field lacking a
 * default.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AideScore(
    @SerialName("demarche_score")
    val demarcheScore: String = "",
    val libelle: String = "Ce que veut dire ce score",
    val phrase: String,
    val ancres: Map<String, String> = emptyMap(),
)
