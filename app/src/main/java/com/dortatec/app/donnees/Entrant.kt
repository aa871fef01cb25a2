package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Entrée de l'index. Seul `nom` est requis ; les champs absents prennent leurs défauts. */
@Serializable
data class Entrant(
    val nom: String,
    val url: String = "",
    val editeur: String = "",
    val date: String = "",
    val dateIso: String = "",
    val score: String = "",
    val rang: String = "",
    val d: String = "",
    val trous: String = "",
    val fond: String = "none",
    val tirets: String? = null
)
