package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

// Un usage particulier d'un mot, avec ses tournures modèles.
@Serializable
data class Usage(
    val id: String = "",
    val vue: String = "",
    val titre: String,
    val note: String = "",
    val page: String = "",
    val egalite: String? = null,
    val modeles: List<ModeleUsage> = emptyList()
)
