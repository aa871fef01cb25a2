package com.dortatec.app.donnees

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Règles pures de l’onglet Actu. Sans Android, sans réseau : testables une par une. */
object ReglesActu {

    /**
     * Indexed by monthValue - 1, since monthValue runs from 1 to 12.
     */
    private val MOIS = listOf("janvier", "f\u00e9vrier", "mars", "avril", "mai", "juin",
        "juillet", "ao\u00fbt", "septembre", "octobre", "novembre", "d\u00e9cembre")

    /** Médias de l’onglet Actu. */
    val MEDIAS = listOf("Frandroid", "Numerama", "Clubic")

    /** Libellé de jour d’un article : « Aujourd’hui », « Hier », ou « Vendredi 12 juin » (suivi de
     *  l’année si elle diffère de celle de [aujourdhui]). [iso] est une date, avec ou sans l’heure.
     *  [aujourdhui] est un paramètre, par défaut la date du jour. */
    fun jour(iso: String, aujourdhui: LocalDate = LocalDate.now()): String {
        // take(10) keeps only the yyyy-MM-dd part, dropping any time. Shorter or malformed input
        // gives "Date inconnue" instead of throwing.
        val d = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() ?: return "Date inconnue"
        return when (d) {
            // Only today and the day before get a relative label; future dates fall through to the
            // full label.
            aujourdhui -> "Aujourd'hui"
            aujourdhui.minusDays(1) -> "Hier"
            else -> {
                val nomJour = d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.FRENCH)
                    .replaceFirstChar { it.uppercase() }
                // The first of the month is written "1er"; every other day is a plain number.
                val jour = if (d.dayOfMonth == 1) "1er" else d.dayOfMonth.toString()
                // The year is shown only when it differs from the year of aujourdhui.
                val annee = if (d.year != aujourdhui.year) " ${d.year}" else ""
                "$nomJour $jour ${MOIS[d.monthValue - 1]}$annee"
            }
        }
    }

    /** Articles regroupés par jour, le plus récent en tête. La liste garde l’ordre qu’on lui donne
     *  pour les articles à l’intérieur d’un même jour. */
    fun parJour(articles: List<Article>, aujourdhui: LocalDate = LocalDate.now())
            : List<Pair<String, List<Article>>> =
        articles.groupBy { it.date.take(10) }
            .entries.sortedByDescending { it.key }
            .map { jour(it.key, aujourdhui) to it.value }

    /** Nombre d’articles jamais ouverts parmi ceux affichés. [vus] null : on ne compte rien. */
    fun nouveaux(articles: List<Article>, vus: Set<String>?): Int =
        vus?.let { v -> articles.count { it.cle !in v } } ?: 0

    /** Libellé de la pastille : rien à zéro, « 9+ » au-delà de neuf. */
    fun pastille(n: Int): String? = when {
        // Zero and negative counts both hide the badge.
        n <= 0 -> null
        // Counts of 10 and above all show "9+", so the badge never exceeds two characters.
        n > 9 -> "9+"
        else -> n.toString()
    }

    /** Couleurs (ARGB) d’un média, par son nom court. Déléguées à [CouleursMedias]. */
    fun couleur(media: String): Long = CouleursMedias.de(media).fond
    fun texte(media: String): Long = CouleursMedias.de(media).texte
}
