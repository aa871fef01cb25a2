/*
 * Holds one serializable record: a name, a URL, optional text fields, a numeric value and two
 * colour strings.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Only nom and url lack defaults, so decoding input without them fails.
 */
@Serializable
data class FicheTrio(
    val nom: String,
    val url: String,
    val origine: String = "",
    val onglet: String = "",
    val couleur: String = "#FFD84A",   // jaune doré par défaut
    val nouveau: Boolean = false,
    val score: String = "",
    val valeur: Double = 0.0,
    val bas: String = "",
    val haut: String = "",
    val d: String = "",
    val trous: String = "",
    val fond: String = "#6CC4FF",
)
