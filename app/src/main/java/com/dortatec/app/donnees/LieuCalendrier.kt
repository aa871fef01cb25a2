package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Le lieu d'un retrait : l'API ou l'assistant qui cesse de servir le modèle. */
@Serializable
data class LieuCalendrier(val nom: String)
