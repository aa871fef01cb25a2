package com.dortatec.app.logique

import com.dortatec.app.donnees.Article
import com.dortatec.app.donnees.EtatModeleSuivi
import com.dortatec.app.donnees.EvenementCalendrier
import com.dortatec.app.donnees.ModeleLie
import com.dortatec.app.donnees.NouveauModele
import com.dortatec.app.donnees.NouveautesFichier
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

/**
 * Cœur de la surveillance : compare deux « instantanés » et décide quoi notifier.
 *
 * La première comparaison (sans instantané encore stocké) ne produit rien, elle ne fait
 * que mémoriser l'état.
 */
object ReglesSuivi {

    /** Les cinq réglages des notifications. */
    @Serializable
    data class Reglages(
        val nouveaux: String = "aucun",      // "aucun" | "suivis" | sinon tous
        val score: Boolean = false,
        val outils: Boolean = false,
        val articles: Boolean = false,
        val retraits: Boolean = false,
    ) {
        val actif: Boolean get() = nouveaux != "aucun" || score || outils || articles || retraits
        val litActu: Boolean get() = articles
    }

    /** Ce dont on se souvient d'une veille à l'autre. */
    @Serializable
    data class Instantane(
        val modeles: Map<String, EtatModeleSuivi> = emptyMap(),
        val nouveauxVus: Set<String> = emptySet(),
        val articlesVus: Set<String> = emptySet(),
    )

    data class Alerte(val cle: String, val genre: String, val modele: String?, val texte: String)

    const val JOURS_AVANT_RETRAIT = 3

    /**
     * Table modèle→nom, consultée en priorité pour nommer un modèle suivi. Lue depuis
     * plusieurs fils : volatile suffit, la table est remplacée d'un bloc.
     */
    @Volatile
    var nomsConnus: Map<String, String> = emptyMap()

    /**
     * Compare l'état précédent à l'actu d'aujourd'hui et renvoie les nouveautés, plus le
     * nouvel état à mémoriser. [avant] null = aucune veille encore : mémorise sans rien
     * notifier, pour ne pas signaler tous les existants d'un coup.
     */
    fun compare(
        avant: Instantane?,
        n: NouveautesFichier,
        actu: List<Article>,
        suivis: Set<String>,
        editeurs: Set<String>,
        r: Reglages,
    ): Pair<List<Alerte>, Instantane> {
        // Only followed models present in the file are stored. A newly followed model has no
        // earlier state, so it triggers nothing until the following comparison.
        val etats = suivis.mapNotNull { id -> n.suivi.modeles[id]?.let { id to it } }.toMap()
        // Previously seen ids come first, then today's ones, moved to the end even if seen before.
        // takeLast(600) drops the oldest, so today's ids stay and the memory never exceeds 600.
        val ids = n.nouveaux.map { it.id }
        val nouveauxVus = ((avant?.nouveauxVus ?: emptySet()) - ids.toSet() + ids)
            .toList().takeLast(600).toSet()
        val urls = actu.map { it.url }
        val articlesVus = ((avant?.articlesVus ?: emptySet()) - urls.toSet() + urls)
            .toList().takeLast(600).toSet()
        val apres = Instantane(etats, nouveauxVus, articlesVus)
        // The snapshot is returned even on the first run, so the next comparison has something to
        // compare against.
        if (avant == null) return emptyList<Alerte>() to apres

        val alertes = mutableListOf<Alerte>()
        // Nom d'un modèle : d'abord parmi les nouveaux modèles, sinon parmi les modèles
        // cités dans l'actu, sinon l'identifiant brut.
        fun nomDe(id: String): String = n.nouveaux.firstOrNull { it.id == id }?.nom
            ?: actu.flatMap { it.modeles }.firstOrNull { it.id == id }?.nom
            ?: id

        for ((id, b) in apres.modeles) {
            val a = avant.modeles[id] ?: continue // pas encore suivi à la veille précédente : rien à comparer
            val nom = nomsConnus[id] ?: nomDe(id)

            if (r.score) {
                val sa = a.s
                val sb = b.s
                // s is read as three values: score, then the low and high bounds of its margin.
                // Anything else is ignored.
                if (sa != null && sb != null && sa.size == 3 && sb.size == 3) {
                    // The alert fires only when the new score leaves the previous margin. For
                    // example, a margin of 1200 to 1250 and a new score of 1260 gives "monte". The
                    // key includes the score, so each new value gets its own alert.
                    if (sb[0] < sa[1] || sb[0] > sa[2]) {
                        val dans = if (sb[0] > sa[2]) "monte" else "descend"
                        alertes += Alerte(
                            "score|$id|${sb[0]}", "score", id,
                            "$nom $dans au-delà de sa marge\u202f: ${Format.score(sa[0])} → ${Format.score(sb[0])} (marge d'avant ${Format.score(sa[1])} à ${Format.score(sa[2])})"
                        )
                    }
                }
            }
            if (r.outils) {
                // Only additions are reported. A tool or plan that disappears produces no alert.
                for (o in (b.o - a.o.toSet())) {
                    val s = n.suivi.outils[o] ?: o
                    alertes += Alerte("outil|$id|$o", "outil", id, "$nom arrive dans $s")
                }
                for (x in (b.a - a.a.toSet())) {
                    val s = n.suivi.assistants[x] ?: x
                    alertes += Alerte("abonnement|$id|$x", "abonnement", id, "$nom entre dans l'offre $s")
                }
            }
        }

        if (r.articles) {
            for (art in actu) {
                if (art.url in avant.articlesVus) continue
                // An article names only the first followed model it cites.
                val m = art.modeles.firstOrNull { it.id in suivis } ?: continue
                alertes += Alerte("article|${art.url}", "article", m.id, "${art.media} parle de ${m.nom}\u202f: ${art.titre}")
            }
        }

        if (r.nouveaux != "aucun") {
            for (e in n.nouveaux) {
                if (e.id in avant.nouveauxVus) continue
                // In "suivis" mode, a model with no publisher never passes. Any value other than
                // "aucun" or "suivis" lets every new model through.
                if (r.nouveaux == "suivis" && (e.editeur == null || e.editeur !in editeurs)) continue
                alertes += Alerte("nouveau|${e.id}", "nouveau", e.id, "Nouveau modèle${e.editeur?.let { " chez $it" } ?: ""}\u202f: ${e.nom}")
            }
        }
        return alertes to apres
    }

    /**
     * Résume les alertes en une seule notification : titre, texte (quatre alertes au plus)
     * et le modèle concerné s'il est le seul cité.
     */
    fun notification(alertes: List<Alerte>): Triple<String, String, String?>? {
        if (alertes.isEmpty()) return null
        val tous = alertes.all { it.genre == "nouveau" }
        val titre = when {
            alertes.size == 1 && tous -> "Nouveau modèle sur QUELLE IA"
            tous -> "${alertes.size} nouveaux modèles sur QUELLE IA"
            alertes.size == 1 -> "Un modèle que vous suivez"
            else -> "${alertes.size} nouvelles de vos modèles suivis"
        }
        // For example, six alerts give four lines followed by "…".
        val texte = alertes.take(4).joinToString("\n") { it.texte } + if (alertes.size > 4) "\n…" else ""
        val modeles = alertes.mapNotNull { it.modele }.toSet()
        // A model is returned only if every alert naming a model names the same one. Otherwise the
        // value is null.
        return Triple(titre, texte, modeles.singleOrNull())
    }

    /** Rappels des retraits à venir des modèles suivis : [JOURS_AVANT_RETRAIT] jours avant
     * la date, ou aujourd'hui si ce moment est déjà passé ; rien pour une date déjà
     * atteinte. */
    fun rappelsRetrait(
        n: NouveautesFichier,
        suivis: Set<String>,
        aujourdhui: LocalDate,
    ): List<Pair<EvenementCalendrier, LocalDate>> {
        return n.calendrier.aVenir
            .filter { it.modele.id in suivis }
            .mapNotNull { e ->
                val le = Format.date(e.date) ?: return@mapNotNull null
                val rappel = le.minusDays(JOURS_AVANT_RETRAIT.toLong())
                // A date equal to today is already reached and gets no reminder.
                if (!le.isAfter(aujourdhui)) return@mapNotNull null // date déjà atteinte
                // For example, a date of the 10th seen on the 8th gives a reminder on the 7th,
                // which is already past, so it is sent today.
                val aEnvoyerLe = if (rappel.isBefore(aujourdhui)) aujourdhui else rappel
                e to aEnvoyerLe
            }
    }

    fun texteRappel(e: EvenementCalendrier, le: LocalDate): String {
        // An unreadable date counts as 0 days and reads "aujourd'hui".
        val jour = Format.date(e.date)?.let { ChronoUnit.DAYS.between(le, it) } ?: 0L
        val ou = if (e.type == "api") "l'API ${e.ou.nom}" else e.ou.nom
        val quand = when (jour) {
            0L -> "aujourd'hui"
            1L -> "demain"
            else -> "dans $jour jours"
        }
        return "${e.modele.nom} quitte $ou $quand, le ${Format.dateLongue(e.date)}." +
            (e.remplacePar?.let { " Remplaçant désigné\u202f: ${it.nom}." } ?: "")
    }
}
