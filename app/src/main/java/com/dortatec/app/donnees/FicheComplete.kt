package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/// Fiche complete d'un modele.
@Serializable
data class FicheComplete(
    val edition: String = "",
    val date: String = "",
    val modele: DetailModele,
)
