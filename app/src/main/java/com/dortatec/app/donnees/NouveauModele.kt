/*
 * Describes one entry for kotlinx.serialization, with the snake_case JSON keys date_sortie,
 * date_entree and edition_entree mapped to camelCase properties.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and nom are required when decoding; any other key that is absent takes the default
 * shown, such as null, an empty string, or "attente" for statut.
 */
@Serializable
data class NouveauModele(
    val id: String,
    val nom: String,
    val editeur: String? = null,
    val pays: String? = null,
    @SerialName("date_sortie") val dateSortie: String? = null,
    @SerialName("date_entree") val dateEntree: String = "",
    @SerialName("edition_entree") val editionEntree: String = "",
    val statut: String = "attente",
    val score: Double? = null,
    val rang: Int? = null,
    val phrase: String = "",
    val analyse: AnalyseNouveau? = null,
    val annonce: String? = null,
    val fiche: String = ""
)
