package com.dortatec.app.logique

/**
 * Table des drapeaux en tracés SVG, couleurs à plat.
 *
 * Chaque couleur est codée en entier `0xAARRVVBB` (alpha opaque).
 */
internal object Drapeaux {

    /** Couleurs partagées entre entrées. */
    private const val couleurBleu: Long = 0xFF2F5FB3L
    /**
     * Despite its name, this fills the black bands of Allemagne and Émirats arabes unis. A change
     * recolours both flags.
     */
    private const val couleurBleuNuit: Long = 0xFF1A1026L
    /**
     * Used for the Allemagne band and for the stars and rings of Chine, Union européenne and
     * Espagne.
     */
    private const val couleurJaune: Long = 0xFFFFD84AL
    /**
     * This is the only red in the table: every stripe, cross, disc and side band described as red
     * uses it. Editing it recolours most flags at once.
     */
    private const val couleurOrange: Long = 0xFFFF6A3DL
    /**
     * Serves as the white background or band of many entries. The same tone also draws the Suisse
     * cross and the Hong Kong disc.
     */
    private const val couleurBlanc: Long = 0xFFFFF6E8L
    /**
     * Used only by Inde and Émirats arabes unis.
     */
    private const val couleurVert: Long = 0xFF8EF0B0L

    /**
     * Nom du pays → tracés SVG et leurs couleurs. Un nom composé « X et Y » a un drapeau si
     * X et Y figurent tous deux dans la table (voir [aDrapeau]).
     */
    val TABLE: Map<String, List<Pair<String, Long>>> = mapOf(
        // Bandes horizontales rouges et blanches, canton bleu.
        "États-Unis" to listOf(
            "M0 0h18v12H0z" to couleurBlanc,
            "M0 0h18v2.4H0zM0 4.8h18v2.4H0zM0 9.6h18V12H0z" to couleurOrange,
            "M0 0h8v7.2H0z" to couleurBleu,
        ),
        // Fond rouge, grande étoile jaune et petites étoiles simplifiées en carrés.
        "Chine" to listOf(
            "M0 0h18v12H0z" to couleurOrange,
            "M4 1.6l.9 2.6h2.7l-2.2 1.6.8 2.6L4 6.8 1.8 8.4l.8-2.6L.4 4.2h2.7z" to couleurJaune,
            "M8.5 2h1v1h-1zM9.8 4h1v1h-1zM9.8 6h1v1h-1z" to couleurJaune,
        ),
        // Trois bandes verticales bleu, blanc, rouge.
        "France" to listOf(
            "M0 0h6v12H0z" to couleurBleu,
            "M6 0h6v12H6z" to couleurBlanc,
            "M12 0h6v12h-6z" to couleurOrange,
        ),
        // Bandes latérales rouges, fond blanc et feuille d’érable simplifiée en losange.
        "Canada" to listOf(
            "M0 0h18v12H0z" to couleurBlanc,
            "M0 0h4.5v12H0zM13.5 0H18v12h-4.5z" to couleurOrange,
            "M9 2.5l2 3.5-2 3.5-2-3.5z" to couleurOrange,
        ),
        // Croix rouge sur fond bleu (simplifiée).
        "Royaume-Uni" to listOf(
            "M0 0h18v12H0z" to couleurBleu,
            "M7.5 0h3v12h-3zM0 4.5h18v3H0z" to couleurOrange,
        ),
        // Bandes horizontales noir, rouge et or.
        "Allemagne" to listOf(
            "M0 0h18v4H0z" to couleurBleuNuit,
            "M0 4h18v4H0z" to couleurOrange,
            "M0 8h18v4H0z" to couleurJaune,
        ),
        // Disque central yin-yang (simplifié en deux demi-disques), trigrammes omis.
        "Corée du Sud" to listOf(
            "M0 0h18v12H0z" to couleurBlanc,
            "M6 6a3 3 0 0 1 6 0z" to couleurOrange,
            "M6 6a3 3 0 0 0 6 0z" to couleurBleu,
        ),
        // Bandes bleues aux deux bords et étoile de David centrale.
        "Israël" to listOf(
            "M0 0h18v12H0z" to couleurBlanc,
            "M0 1.5h18V3H0zM0 9h18v1.5H0z" to couleurBleu,
            "M9 3.9l1.9 3.2H7.1zM9 8.1L7.1 4.9h3.8z" to couleurBleu,
        ),
        // Trois bandes horizontales vert, blanc, noir et un pan vertical rouge.
        "Émirats arabes unis" to listOf(
            "M0 0h18v4H0z" to couleurVert,
            "M0 4h18v4H0z" to couleurBlanc,
            "M0 8h18v4H0z" to couleurBleuNuit,
            "M0 0h4.5v12H0z" to couleurOrange,
        ),
        // Croix blanche sur fond rouge.
        "Suisse" to listOf(
            "M0 0h18v12H0z" to couleurOrange,
            "M7.5 3h3v6h-3zM6 4.5h6v3H6z" to couleurBlanc,
        ),
        // Anneau jaune sur fond bleu (cercle d’étoiles simplifié).
        "Union européenne" to listOf(
            "M0 0h18v12H0z" to couleurBleu,
            "M9 3a3 3 0 1 1 0 6a3 3 0 1 1 0 -6z" to couleurJaune,
            "M9 4.3a1.7 1.7 0 1 0 0 3.4a1.7 1.7 0 1 0 0 -3.4z" to couleurBleu,
        ),
        // Disque blanc au centre d’un fond rouge.
        "Hong Kong" to listOf(
            "M0 0h18v12H0z" to couleurOrange,
            "M9 3.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0 -5z" to couleurBlanc,
        ),
        // Deux bandes égales, rouge en haut et blanc en bas.
        "Singapour" to listOf(
            "M0 0h18v6H0z" to couleurOrange,
            "M0 6h18v6H0z" to couleurBlanc,
        ),
        // Disque rouge central sur fond blanc.
        "Japon" to listOf(
            "M0 0h18v12H0z" to couleurBlanc,
            "M9 3a3 3 0 1 1 0 6a3 3 0 1 1 0 -6z" to couleurOrange,
        ),
        // Trois bandes horizontales safran, blanc et vert.
        "Inde" to listOf(
            "M0 0h18v4H0z" to couleurOrange,
            "M0 4h18v4H0z" to couleurBlanc,
            "M0 8h18v4H0z" to couleurVert,
        ),
        // Trois bandes horizontales blanc, bleu et rouge.
        "Russie" to listOf(
            "M0 0h18v4H0z" to couleurBlanc,
            "M0 4h18v4H0z" to couleurBleu,
            "M0 8h18v4H0z" to couleurOrange,
        ),
        // Croix rouge dans le canton et étoile blanche sur fond bleu (simplifiées).
        "Australie" to listOf(
            "M0 0h18v12H0z" to couleurBleu,
            "M3 0h2v6H3zM0 2h8v2H0z" to couleurOrange,
            "M13 6.5l.7 1.6 1.8.2-1.3 1.2.4 1.7-1.6-.9-1.6.9.4-1.7-1.3-1.2 1.8-.2z" to couleurBlanc,
        ),
        // Bandes horizontales rouge, jaune et rouge.
        "Espagne" to listOf(
            "M0 0h18v12H0z" to couleurOrange,
            "M0 3h18v6H0z" to couleurJaune,
        ),
    )

    /** Parties d’un nom composé « X et Y », sans espaces autour. */
    fun parties(pays: String): List<String> = pays.split(" et ").map { it.trim() }

    /** Vrai si le pays a un drapeau dans la table, ou si ses deux parties « X et Y » en ont chacune un. */
    fun aDrapeau(pays: String): Boolean = pays in TABLE ||
        parties(pays).let { it.size == 2 && it.all(TABLE::containsKey) }
}
