package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Un raccourci : un titre, une icône, les modèles liés, avec leur score,
 * un détail et une suite.
 */
@Serializable
data class Raccourci(
    val titre: String,
    val icone: String = "",
    val modeles: List<Lien> = emptyList(),
    val score: String = "",
    val detail: String = "",
    val suite: String = "",
)
