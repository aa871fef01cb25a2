package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Un point de la carte interactive.
 */
@Serializable
data class PointCarte(
    val id: String,
    val nom: String,
    /** Site web du lieu — vide si non renseigné. */
    val url: String = "",
    /** Détail libre du lieu — vide si non renseigné. */
    val detail: String = "",
    val x: String,
    val y: String,
    val genre: String = "ferme",
    val grand: Boolean = false,
    /** Point de repère remarquable du territoire. */
    val repere: Boolean = false,
)
