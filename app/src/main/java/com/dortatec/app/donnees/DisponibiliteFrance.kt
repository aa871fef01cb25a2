package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Disponibilité en France : un [etat] obligatoire, avec en option une [note],
 *  une [source] et [lu]. */
@Serializable
data class DisponibiliteFrance(
    val etat: String,
    val note: String? = null,
    val source: String? = null,
    val lu: String? = null,
)
