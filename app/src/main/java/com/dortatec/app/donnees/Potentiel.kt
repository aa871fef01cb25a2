package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Potentiel estimé d'un modèle : son palier, ses axes, ses premières utilisations et la page de méthode. */
@Serializable
data class Potentiel(
    @SerialName("palier_nom") val palierNom: String = "",
    val axes: List<AxePotentiel> = emptyList(),
    val premieres: List<String> = emptyList(),
    val page: String = "",
)
