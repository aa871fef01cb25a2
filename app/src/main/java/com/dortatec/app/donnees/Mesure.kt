package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Une mesure individuelle d'un modèle sur un benchmark.
@Serializable
data class Mesure(
    val benchmark: String,
    val tache: String? = null,
    val etat: String? = null,
    @SerialName("score_publie") val scorePublie: Double? = null,
    val reflexion: String? = null,
    val date: String? = null,
    val source: String? = null,
    @SerialName("niveau_suggere") val niveauSuggere: Double? = null,
)
