package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Glossaire : l'édition + la liste des termes. */
@Serializable
data class Glossaire(
    val edition: String = "",
    val termes: List<Terme> = emptyList()
)
