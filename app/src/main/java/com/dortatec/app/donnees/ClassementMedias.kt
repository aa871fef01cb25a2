package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Un classement média.
 */
@Serializable
data class ClassementMedias(
    val id: String,
    val nom: String,
    val court: String = "",
    val page: String = "",
    val couleur: String? = null,
    val question: String = "",
    val resume: String = "",
    val aide: String = "",
    val sources: List<SourceMedias> = emptyList(),
    val modeles: List<LigneMedias> = emptyList()
)
