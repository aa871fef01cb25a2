package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Une autre tête qui a répondu à la même recherche, lue telle quelle
 * depuis le JSON. `page` = lien vers cette autre tête.
 */
@Serializable
data class AutreTete(
    val id: String,
    val nom: String,
    // Optionnel : chaîne vide si absent du JSON.
    val page: String = "",
    val score: String,
    val valeur: Double? = null,
)
