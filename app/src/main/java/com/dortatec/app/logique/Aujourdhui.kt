package com.dortatec.app.logique

import com.dortatec.app.donnees.EvenementCalendrier
import com.dortatec.app.donnees.Guide
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields

/**
 * Règles logiques de l’écran « Aujourd’hui » — pures, sans Android ni réseau.
 * L’heure courante est injectée.
 */
object Aujourdhui {

    /**
     * Every day computation goes through this zone, so "today" flips at Paris midnight whatever
     * the offset of the instant passed in.
     */
    val PARIS: ZoneId = ZoneId.of("Europe/Paris")

    /** Jour local de Paris (aaaa-mm-jj) pour un instant donné. */
    fun jour(maintenant: ZonedDateTime): String =
        maintenant.withZoneSameInstant(PARIS).toLocalDate().toString()

    /** Les [nombre] prochains retraits (date >= aujourd’hui), du plus proche au plus lointain. */
    fun prochainsRetraits(
        a: List<EvenementCalendrier>,
        maintenant: ZonedDateTime,
        nombre: Int = 2,
    ): List<EvenementCalendrier> {
        val j = jour(maintenant)
        // ISO yyyy-mm-dd strings compare in date order character by character. Same-day entries
        // are ordered by model name so the result does not depend on input order. A negative count
        // makes take throw.
        return a.filter { it.date >= j }.sortedWith(compareBy({ it.date }, { it.modele.nom })).take(nombre)
    }

    /** Prochain retrait d’un modèle donné. */
    fun retrait(id: String, a: List<EvenementCalendrier>, maintenant: ZonedDateTime): EvenementCalendrier? =
        prochainsRetraits(a.filter { it.modele.id == id }, maintenant, 1).firstOrNull()

    /** Nombre de jours de calendrier entre aujourd’hui et [date] (ISO aaaa-mm-jj). */
    fun joursAvant(date: String, maintenant: ZonedDateTime): Long? {
        // An unparsable date gives null instead of an exception.
        val cible = runCatching { LocalDate.parse(date) }.getOrNull() ?: return null
        val aujourdhui = maintenant.withZoneSameInstant(PARIS).toLocalDate()
        return ChronoUnit.DAYS.between(aujourdhui, cible)
    }

    /** Nombre de jours écoulés depuis [date] (ISO, l'heure éventuelle ignorée) ; null si elle manque. */
    fun joursSinceMAJ(date: String?, maintenant: ZonedDateTime): Long? =
        date?.let { joursAvant(it.take(10), maintenant) }?.let { -it }

    /** Libellé court « dans 3 jours » / « demain » / « aujourd’hui » d’une échéance. */
    fun echeance(date: String, maintenant: ZonedDateTime): String {
        // An unparsable date gives an empty label.
        val j = joursAvant(date, maintenant) ?: return ""
        return when {
            j < 0 -> "passé"
            j == 0L -> "aujourd’hui"
            j == 1L -> "demain"
            else -> "dans ${j}\u00a0jours"
        }
    }

    /** Guide conseillé : un guide “débutant” (à défaut, n’importe lequel) choisi de façon stable selon la semaine de l’année. */
    fun guideConseille(g: List<Guide>, maintenant: ZonedDateTime): Guide? {
        val debutants = g.filter { it.niveau.id == "debutant" }
        // Sorting by id makes the pick independent of list order.
        val liste = debutants.ifEmpty { g }.sortedBy { it.id }
        if (liste.isEmpty()) return null
        val semaine = maintenant.withZoneSameInstant(PARIS).toLocalDate().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        // Weeks run 1 to 53. With 3 guides, week 10 picks index 1, and the pick changes weekly.
        return liste[semaine % liste.size]
    }

    /** Adresse de l’illustration d’un thème de guide. */
    fun illustration(theme: String): String =
        "https://guides-illustres.example/guides/_illustrations/pochoir/theme-$theme.webp"

    /** Réglage tiré d’une ligne « modèle (réglage) », prêt pour un titre (initiale en majuscule). */
    fun reglage(ligne: String, modele: String): String {
        val t = ligne.trim()
        if (!t.lowercase().startsWith(modele.lowercase())) return t
        // Example: "Modèle X (mode rapide)" with model "modèle x" gives "Mode rapide". A line not
        // starting with the model comes back trimmed and unchanged.
        var reste = t.substring(modele.length).trim()
        if (reste.startsWith("(") && reste.endsWith(")")) reste = reste.substring(1, reste.length - 1)
        if (reste.isEmpty()) return "Réglage par défaut"
        return reste.replaceFirstChar { it.uppercase() }
    }
}
