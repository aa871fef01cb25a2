package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Prix par l'API, en euros par million de jetons, en entrée et en sortie. */
@Serializable
data class Prix(
    val entree: Double? = null,
    val sortie: Double? = null,
)
