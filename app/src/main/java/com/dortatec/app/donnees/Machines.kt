package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Les machines, rangées en paliers et en familles. */
@Serializable
data class Machines(
    val paliers: List<Palier> = emptyList(),
    val familles: List<Famille> = emptyList(),
)
