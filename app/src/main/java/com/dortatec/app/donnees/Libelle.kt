package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Un libellé identifié par son id. */
@Serializable
data class Libelle(val id: String, val nom: String)
