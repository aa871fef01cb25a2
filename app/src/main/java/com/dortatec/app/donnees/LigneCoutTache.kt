package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Une ligne de cout par tache. */
@Serializable
data class LigneCoutTache(
    val nom: String,
    val url: String = "",
    @SerialName("cout_tache_usd") val coutTacheUsd: Double? = null,
    val texte: String = ""
)
