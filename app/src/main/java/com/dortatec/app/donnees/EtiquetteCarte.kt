package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

// Étiquette = un texte posé sur la carte.
// px/py = position de l'étiquette.
@Serializable
data class EtiquetteCarte(
    val id: String,
    val nom: String,
    val url: String = "",
    val detail: String = "",
    val px: String,
    val py: String,
    val cote: String = "g"
)
