package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Les adresses des pages du site qui recensent les nouveaux modèles et ce qui change.
 */
@Serializable
data class PagesNouveautes(
    val nouveaux: String = "https://site-appli.example/nouveaux-modeles/",
    @SerialName("ce_qui_change")
    val ceQuiChange: String = "https://site-appli.example/ce-qui-change/",
)
