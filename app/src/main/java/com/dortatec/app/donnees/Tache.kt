package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Une tâche : identifiant, nom, libellé court (le nom par défaut) et couleur.
 */
@Serializable
data class Tache(
    val id: String,
    val nom: String,
    val court: String = nom,
    val couleur: String = "#FFF6E8",
)
