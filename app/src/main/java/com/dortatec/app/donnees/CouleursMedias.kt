/*
 * Maps a media name to its background and text colours, falling back to a neutral tint for null or
 * unlisted names.
 */
package com.dortatec.app.donnees

object CouleursMedias {

    /**
     * Colours are ARGB values with full opacity in the top byte.
     */
    private const val BLANC = 0xFFFFFFFF
    private const val ENCRE = 0xFF1A1026

    val FRANDROID = CouleurMedia(fond = 0xFF415EFF, texte = BLANC)
    val NUMERAMA = CouleurMedia(fond = 0xFFEE4A26, texte = ENCRE)
    val CLUBIC = CouleurMedia(fond = 0xFFFF0032, texte = ENCRE)
    val AUTRE = CouleurMedia(fond = 0xFFF1E4CF, texte = ENCRE)

    /**
     * Lookup is exact and case-sensitive, so "frandroid" gets AUTRE.
     */
    val TOUS: Map<String, CouleurMedia> = mapOf(
        "Frandroid" to FRANDROID,
        "Numerama" to NUMERAMA,
        "Clubic" to CLUBIC
    )

    /** Un média inconnu prend la teinte [AUTRE]. */
    fun de(media: String?): CouleurMedia = TOUS[media] ?: AUTRE
}
