package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Les chiffres de l'édition : mesures lues et retenues, tests, modèles classés. */
@Serializable
data class Bilan(
    @SerialName("mesures_lues") val mesuresLues: Int = 0,
    val benchmarks: Int = 0,
    @SerialName("mesures_retenues") val mesuresRetenues: Int = 0,
    @SerialName("modeles_classes") val modelesClasses: Int = 0,
)
