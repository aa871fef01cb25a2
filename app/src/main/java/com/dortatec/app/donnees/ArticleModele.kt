package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Un titre de la revue : son titre, son média, son lien, et au besoin sa date, son type et sa
 * photo d'accompagnement.
 */
@Serializable
data class ArticleModele(
    val titre: String,
    val media: String,
    val url: String,
    val date: String = "",
    val type: String = "",
    /** Photo d'accompagnement, ou rien. */
    val image: String? = null,
) {
    /** Adresse de la photo, prête à charger. */
    val photo: String? get() = adresseSite(image)

    /** Le type en clair : soulignés remplacés par des espaces, première lettre en majuscule. */
    val typeTexte: String
        get() = type.replace('_', ' ').replaceFirstChar { it.uppercase() }
}
