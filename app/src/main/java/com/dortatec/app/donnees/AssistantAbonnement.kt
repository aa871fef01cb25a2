package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Un assistant auquel on peut s'abonner : son identifiant, son nom, et au besoin sa couverture,
 * sa page et sa date de vérification.
 */
@Serializable
data class AssistantAbonnement(
    val id: String,
    val nom: String = "",
    val france: String? = null,
    /** La page qui publie ce travail, ou rien. */
    val page: String? = null,
    /** Date de vérification, si elle est connue. */
    val verifie: String? = null,
)
