package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Les liens d'accès d'un modèle : téléchargement, versions allégées, Ollama, essai, OpenRouter, API. */
@Serializable
data class Liens(
    val telecharger: String? = null,
    val allegees: String? = null,
    val ollama: String? = null,
    val essayer: String? = null,
    @SerialName("essayer_nom") val essayerNom: String = "",
    val openrouter: String? = null,
    val api: String? = null,
)
