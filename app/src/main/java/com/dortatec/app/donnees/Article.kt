package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un article d'actualité, avec son image (champ `image`, objet `{"320":…, "640":…}`) et son
 * résumé (`chapo_court`).
 */
@Serializable
data class Article(
    val media: String,
    val titre: String,
    val url: String,
    val date: String = "",
    val image: Map<String, String>? = null,
    @SerialName("chapo_court") val chapoCourt: String = "",
    val modeles: List<ModeleLie> = emptyList(),
) {
    /** Adresse absolue de la miniature (320 px, sinon 640 px). */
    val petite: String?
        get() = adresseSite(image?.get("320") ?: image?.get("640"))

    /** Adresse absolue de la version 640 px (sinon 320 px). */
    val grande: String?
        get() = adresseSite(image?.get("640") ?: image?.get("320"))

    /** Clé de l'article : son `url`. */
    val cle: String
        get() = url
}
