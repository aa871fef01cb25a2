package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Une hypothèse de prix : nombre de questions, jetons lus et écrits par
 * question, page et nature associées.
 */
@Serializable
data class HypothesePrix(
    val questions: Int = 1000,
    @SerialName("jetons_lus_par_question") val jetonsLus: Int? = null,
    @SerialName("jetons_ecrits_par_question") val jetonsEcrits: Int? = null,
    val page: String = "",
    val nature: String = "",
)
