package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un guide : contenu, niveau, thème et sources associées. */
@Serializable
data class Guide(
    val id: String,
    val titre: String,
    val description: String = "",
    val resume: String = "",
    val url: String = "",
    val markdown: String = "",
    val niveau: Libelle,
    val theme: Libelle,
    @SerialName("duree_minutes") val dureeMinutes: Int = 0,
    val systemes: List<String> = emptyList(),
    val publie: String = "",
    val relu: String = "",
    @SerialName("a_relire") val aRelire: Boolean = false,
    @SerialName("disponibilite_france") val disponibiliteFrance: DisponibiliteFrance? = null,
    val sources: List<SourceGuide> = emptyList(),
    val suite: List<String> = emptyList(),
)
