package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * "D'autres 'Quelle IA ?' à la place" : un autre modèle proposé,
 * lu tel quel depuis le JSON.
 */
@Serializable
data class AussiModele(
    val id: String = "",
    val nom: String,
    val url: String = "",
    val score: String = "",
    val valeur: Double? = null
)
