package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Un DOMAINE : son nom affiché, son image (`page`), une couleur facultative
 * (`couleur`) et ses propres `classements`.
 */
@Serializable
data class DomaineMedias(
    val id: String,
    val nom: String,
    /** Image de l'illustration (nom de fichier). */
    val page: String = "",
    /** Couleur facultative — null par défaut. */
    val couleur: String? = null,
    val classements: List<ClassementMedias> = emptyList()
)
