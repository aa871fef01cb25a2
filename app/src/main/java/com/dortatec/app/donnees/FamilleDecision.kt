package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Une famille de modèles, avec sa source de reprise et ses premiers décisionnels. */
@Serializable
data class FamilleDecision(
    val id: String,
    val nom: String,
    val page: String = "",
    val banc: String = "",
    val unite: String = "",
    val source: SourceReprise,
    val premiers: List<PremierDecision> = emptyList(),
)
