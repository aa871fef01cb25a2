package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * La phrase de décision en accueil pour une page, avec ses familles.
 */
@Serializable
data class DecisionAccueil(
    val page: String = "",
    val phrase: String = "",
    val familles: List<FamilleDecision> = emptyList(),
)
