package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Un palier = une GRANDEUR nominale + la cote d'UTILITÉ en cette grandeur.
 * Le nominal n'a de sens qu'AU SEIN de sa [famille].
 */
@Serializable
data class Palier(
    val id: String,
    /** Unité commune au sein de laquelle les valeurs nominales sont comparables. */
    val famille: String,
    val nom: String,
    /** Nom court lisible ; vaut [nom] par défaut en son absence. */
    val court: String = nom,
    /** Forme accordée au déterminant ; vide par défaut. */
    val article: String = "",
    /** Quantité nominale. */
    val nominal: Double,
    /** Utilité aux yeux de l'utilisateur à cette quantité. */
    val utile: Double,
    /** Code Material Symbols de l'icône du palier ; vide = pas d'icône propre. */
    val icone: String = "",
)
