package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Une source pour une reprise presse : mention affichée, lien, date du
 * relevé et, au besoin, le texte du relevé et l'indication de reprise.
 */
@Serializable
data class SourceReprise(
    val mention: String,
    val url: String,
    /** Date du relevé de l'article. */
    val releve: String,
    @SerialName("releve_texte") val releveTexte: String? = null,
    val repris: Boolean? = null,
)
