package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Le fichier des médias, rangés domaine par domaine. */
@Serializable
data class MediasFichier(
    val version: Int = 1,
    val edition: String = "",
    val date: String = "",
    val obligation: String = "",
    val domaines: List<DomaineMedias> = emptyList(),
)
