package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fiche détaillée d'un modèle.
 */
@Serializable
data class DetailModele(
    val id: String,
    val nom: String,
    val liens: List<LienFiche> = emptyList(),

    // Badges de liste.
    val acces: String? = null,
    val licence: String? = null,
    val local: Local? = null,

    @SerialName("hebergeable_ue")
    val hebergeableUe: Boolean? = null,

    @SerialName("contexte_jetons")
    val contexteJetons: Long? = null,

    val entrees: List<String> = emptyList(),

    @SerialName("niveaux_reflexion")
    val niveauxReflexion: List<String> = emptyList(),

    @SerialName("harnais_mesures")
    val harnaisMesures: List<String> = emptyList(),

    val general: DetailGeneral? = null,

    // Scores par tâche, indexés par identifiant de tâche.
    val taches: Map<String, DetailTache> = emptyMap(),

    val mesures: List<Mesure> = emptyList(),
)
