package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contenu d'un fichier de voix : édition / releve / page / methode / hors du score, puis
 * les listes d'accueil et de domaines. Chaque champ absent prend une valeur vide.
 */
@Serializable
data class VoixFichier(
    val edition: String = "",
    val releve: String = "",
    val page: String = "",
    val methode: String = "",
    @SerialName("hors_du_score") val horsDuScore: String = "",
    val accueil: List<VoixAccueil> = emptyList(),
    val domaines: List<DomaineVoix> = emptyList()
)
