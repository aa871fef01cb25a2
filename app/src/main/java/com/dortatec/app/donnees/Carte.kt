package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** La carte du paysage. */
@Serializable
data class Carte(
    val points: List<PointCarte> = emptyList(),
    val fermee: String = "",
    val ouverte: String = "",
    val graduations: List<Graduation> = emptyList(),
    val dates: List<DateCarte> = emptyList(),
    val etiquettes: List<EtiquetteCarte> = emptyList(),
    val resume: String = "",
    val sousTitre: String = ""
)
