package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * État minimal du modèle de suivi, sérialisable pour être conservé d'une exécution à la suivante.
 */
@Serializable
data class EtatModeleSuivi(
  val s: List<Double>? = null,
  val r: Int? = null,
  val o: List<String> = emptyList(),
  val a: List<String> = emptyList(),
)
