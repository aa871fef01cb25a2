package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Un DOMAINE : son nom affiché, son titre, son image (`page`) et ses propres
 * `classements`.
 */
@Serializable
data class DomaineVoix(
    val id: String,
    val nom: String,
    val titre: String = "",
    /** Image de l'illustration (nom de fichier). */
    val page: String = "",
    val classements: List<ClassementVoix> = emptyList()
)
