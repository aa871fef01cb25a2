package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * L'analyse d'un nouveau modèle. Tous les champs sont facultatifs (`""` par défaut).
 * `@SerialName` aligne les noms Kotlin camelCase sur les clés JSON (ex. `ce_qu_il_fait`).
 */
@Serializable
data class AnalyseNouveau(
    @SerialName("ce_qu_il_fait") val ceQuIlFait: String = "",
    @SerialName("pour_qui") val pourQui: String = "",
    @SerialName("a_suivre") val aSuivre: String = "",
)
