package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Une entrée du classement.
 */
@Serializable
data class LigneClassementJson(
    val rang: Int? = null,
    val modele: String,
    val editeur: String = "",
    val score: Double,
    @SerialName("marge_basse") val margeBasse: Double,
    @SerialName("marge_haute") val margeHaute: Double,
    /** Couverture, en pourcentage. */
    @SerialName("couverture_pourcent") val couverture: Int = 0,
    val etat: String = "",
    val poids: String = "",
    @SerialName("prix_entree_eur") val prixEntree: Double? = null,
    @SerialName("prix_sortie_eur") val prixSortie: Double? = null,
    @SerialName("prix_mixte_eur") val prixMixte: Double? = null,
    val machine: String? = null,
    val fiche: String = "",
) {
    /** Dernier segment de [fiche], sans les barres finales. */
    val id: String get() = fiche.trimEnd('/').substringAfterLast('/')
}
