package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Une graduation : ses deux valeurs obligatoires, sous forme de texte.
 * @param l valeur sérialisée sous la clé "l"
 * @param y valeur sérialisée sous la clé "y"
 */
@Serializable
data class Graduation(val l: String, val y: String)
