/*
 * Describes one ranking decoded with kotlinx.serialization; since every property has a default,
 * absent JSON keys yield empty strings, zero counts or empty lists.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName ties three camelCase properties to snake_case JSON keys.
 */
@Serializable
data class Classement(
    val edition: String = "",
    val date: String = "",
    val page: String = "",
    val classement: String = "",
    val question: String = "",
    val resume: String = "",
    @SerialName("modeles_classes") val modelesClasses: Int = 0,
    @SerialName("modeles_provisoires") val modelesProvisoires: Int = 0,
    @SerialName("meilleurs_compromis") val meilleursCompromis: List<String> = emptyList(),
    val modeles: List<LigneClassementJson> = emptyList(),
)
