package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un classement de voix : sa description, sa source et ses modèles. */
@Serializable
data class ClassementVoix(
    val id: String,
    val nom: String,
    val langue: String = "",
    val francais: Boolean = false,
    val unite: String? = null,
    val sens: String? = null,
    @SerialName("ce_qui_est_mesure") val ceQuiEstMesure: String? = null,
    val source: SourceVoix,
    @SerialName("releve_texte") val releveTexte: String = "",
    val modeles: List<LigneVoix> = emptyList()
)
