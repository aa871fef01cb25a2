package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un accès possible à un assistant (où l'utiliser, gratuit ou payant). */
@Serializable
data class OuUtiliser(
    val assistant: String,
    @SerialName("assistant_id") val assistantId: String,
    val formule: String? = null,
    val gratuit: Boolean? = null,
    val prix: Double? = null,
    val devise: String? = null,
    @SerialName("a_partir") val aPartir: Boolean? = null,
    val acces: String? = null,
    val page: String? = null,
    @SerialName("page_abonnement") val pageAbonnement: String? = null,
    val verifie: String? = null,
)
