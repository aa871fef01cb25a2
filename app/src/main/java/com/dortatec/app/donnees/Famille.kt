package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Only id and nom are required; court can default to nom because nom is declared first.
 */
@Serializable
data class Famille(
    val id: String,
    val nom: String,
    // libellé court — égal à `nom` si absent du JSON
    val court: String = nom,
    // icône de la famille — vide si absente du JSON
    val icone: String = ""
)
