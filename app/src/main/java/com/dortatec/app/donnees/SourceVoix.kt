package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Une source d'une voix : nom affiché, auteur éventuel, mention, lien et
 * date du relevé.
 */
@Serializable
data class SourceVoix(
    /** Nom court affiché. */
    val nom: String = "",
    /** Organisme éditeur, si distinct du nom. */
    val auteur: String? = null,
    val mention: String,
    val url: String,
    /** Date du relevé. */
    val releve: String,
)
