package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Rang associé à une tâche. */
@Serializable
data class RangTache(
    val tache: String = "",
    val rang: Int? = null
)
