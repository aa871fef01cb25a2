package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Un des premiers d'un classement de voix repris sur l'accueil. */
@Serializable
data class PremierVoix(
    val rang: Int,
    val nom: String,
    val editeur: String? = null,
    val texte: String,
    val bornes: String? = null,
    val page: String = "",
)
