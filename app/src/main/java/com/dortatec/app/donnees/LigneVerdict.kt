package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Une ligne de synthese, avec son rang global. */
@Serializable
data class LigneVerdict(
    val genre: String = "",
    val rang: Int? = null,
    /** Rangs par tache. */
    val taches: List<RangTache> = emptyList(),
    val texte: String
)
