package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Le calendrier des retraits à venir. */
@Serializable
data class Calendrier(
    @SerialName("a_venir") val aVenir: List<EvenementCalendrier> = emptyList(),
)
