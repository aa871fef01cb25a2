package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Le bloc du coût par tâche : mention et lien de la source, relevé facultatif avec son texte
 * (`releve_texte`), note et lignes de coût.
 */
@Serializable
data class CoutTache(
    val mention: String = "Source : Artificial Analysis",
    val lien: String = "https://artificialanalysis.ai/",
    val releve: String? = null,
    @SerialName("releve_texte") val releveTexte: String? = null,
    val note: String = "",
    val lignes: List<LigneCoutTache> = emptyList(),
)
