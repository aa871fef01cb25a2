package com.dortatec.app.logique

import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.jsonSite
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Logique pure du « classement personnalisé » : moyenne des scores pondérée par les
 * poids choisis, tri et textes de présentation. Aucun Android ici.
 */
object MonClassement {

    /** Sous cette part du poids choisi, un modèle n'est pas classé. */
    const val SEUIL = 50

    /**
     * borne clamps free input to 0..POIDS_MAX.
     */
    const val POIDS_MAX = 30

    /** Plage des scores couverte par la barre : BARRE_BAS à 0 %, BARRE_HAUT à 100 %. */
    const val BARRE_BAS = 70.0
    const val BARRE_HAUT = 110.0

    const val VISIBLES = 10
    const val DEPLIEES = 25

    /** Nombre minimal de mesures pour qu'un modèle soit classable. */
    const val MESURES_MIN = 4

    data class Tache(val id: String, val nom: String, val poids: Int)

    /** Un modèle classable : son score par tâche (null = tâche non mesurée). */
    data class Modele(
        val id: String,
        val nom: String,
        val rang: Int?,
        val scores: List<Double?>,
    )

    /** Données d'une édition : tâches, modèles et seuil. */
    data class Donnees(
        val edition: String,
        val date: String,
        val seuil: Int,
        val taches: List<Tache>,
        val modeles: List<Modele>,
    )

    /**
     * Lit les données au format JSON : modèles encodés en tableaux positionnels
     * (id, nom, rang, puis un score par tâche). Édition, date et seuil peuvent manquer.
     */
    fun lireDonnees(json: String): Donnees {
        val racine = jsonSite.parseToJsonElement(json).jsonObject
        val taches = racine.getValue("taches").jsonArray.map {
            val o = it.jsonObject
            Tache(
                id = o.getValue("id").jsonPrimitive.content,
                nom = o.getValue("nom").jsonPrimitive.content,
                poids = o.getValue("poids").jsonPrimitive.int,
            )
        }
        val modeles = racine.getValue("modeles").jsonArray.map {
            // Throws if a model entry is not an array. getValue above also throws when "taches" or
            // "modeles" is missing.
            val t = it as JsonArray
            // A rank of 0, or one that is not an integer, is read as no site rank.
            val rang = t[2].jsonPrimitive.intOrNull ?: 0
            Modele(
                id = t[0].jsonPrimitive.content,
                nom = t[1].jsonPrimitive.content,
                rang = if (rang == 0) null else rang,
                scores = t.drop(3).map { v ->
                    if (v is JsonNull) null else v.jsonPrimitive.doubleOrNull
                },
            )
        }
        return Donnees(
            edition = racine.texte("edition"),
            date = racine.texte("date"),
            seuil = racine["seuil"]?.jsonPrimitive?.intOrNull ?: SEUIL,
            taches = taches,
            modeles = modeles,
        )
    }

    /**
     * A missing or null key gives an empty string.
     */
    private fun JsonObject.texte(cle: String) = this[cle]?.jsonPrimitive?.contentOrNull ?: ""

    /** Poids du classement officiel, par tâche. */
    val POIDS_SITE = linkedMapOf(
        "raisonnement" to 15, "code" to 15, "agents" to 15,
        "usage" to 10, "maths" to 10, "sciences" to 10, "francais" to 10,
        "vision" to 5, "ecriture" to 5, "web" to 5,
    )

    fun depuisEdition(edition: Edition): Donnees {
        val nomTache = edition.taches.associate { it.id to it.nom }
        val taches = POIDS_SITE.map { (id, poids) -> Tache(id, nomTache[id] ?: id, poids) }
        // A task missing from ordreTaches gets index -1. getOrNull then yields null, so the task
        // counts as unmeasured.
        val index = taches.map { edition.ordreTaches.indexOf(it.id) }
        val modeles = edition.modeles
            .filter { it.general?.historique == false && it.mesures >= MESURES_MIN }
            .map { modele ->
                val general = modele.general!!
                Modele(modele.id, modele.nom, general.rang, index.map { i -> modele.taches.getOrNull(i)?.score })
            }
        return Donnees(edition.edition, edition.date, SEUIL, taches, modeles)
    }

    /** Préréglages : « Poids du site », « Je code », « J'écris en français ». */
    data class Prereglage(val id: String, val nom: String, val poids: Map<String, Int>?)
    val PREREGLAGES = listOf(
        Prereglage("site", "Poids du site", null),
        Prereglage("code", "Je code", mapOf("code" to 30, "agents" to 20, "raisonnement" to 10, "web" to 10)),
        Prereglage("francais", "J'écris en français", mapOf("francais" to 30, "ecriture" to 20, "usage" to 10)),
    )

    fun poidsDuSite(taches: List<Tache>) = taches.map { it.poids }
    /**
     * A preset without a map uses the site weights. Tasks absent from the map get weight 0.
     */
    fun poidsPrereglage(p: Prereglage, taches: List<Tache>) = taches.map { p.poids?.let { m -> m[it.id] ?: 0 } ?: it.poids }

    /** « Même classement » = mêmes poids curseur par curseur : réglages identiques → même liste. */
    fun memesPoids(a: List<Int>, b: List<Int>): Boolean = a == b

    data class Note(val score: Double, val total: Int, val mesure: Int)

    /** Note pondérée sur les tâches mesurées ; poids non mesurés exclus du dénominateur. */
    fun note(scores: List<Double?>, poids: List<Int>): Note? {
        var total = 0; var mesure = 0; var somme = 0.0
        poids.forEachIndexed { i, p ->
            total += p
            scores.getOrNull(i)?.let { s -> mesure += p; somme += p * s }
        }
        /**
         * Example: weights 15 and 15, scores 80 and null give 80.0 with total 30 and measured 15.
         * The result is null when no weighted task has a score.
         */
        return if (mesure > 0) Note(somme / mesure, total, mesure) else null
    }

    data class Place(val modele: Modele, val score: Double, val couvert: Double, val rang: Int, val ecart: Int?)
    data class Resultat(val places: List<Place>, val ecartes: Int, val regle: Boolean)

    /** Calcule le classement : couverture, tri (score ↓, rang site ↑, nom), écarts au site. */
    fun classer(modeles: List<Modele>, poids: List<Int>, seuil: Int): Resultat {
        data class Garde(val modele: Modele, val score: Double, val couvert: Double)

        val gardes = ArrayList<Garde>()
        var ecartes = 0
        for (m in modeles) {
            val n = note(m.scores, poids)
            // Compared in integers, so no rounding is involved: with total 30 and threshold 50, a
            // measured weight of 15 is kept and 14 is excluded. A null note, meaning no weight was
            // measured, is also excluded, as is every model when all weights are zero.
            if (n == null || n.mesure * 100 < n.total * seuil) { ecartes++; continue }
            gardes.add(Garde(m, n.score, n.mesure.toDouble() / n.total * 100))
        }
        val ordre = Francais.ordreFrancais
        gardes.sortWith(compareByDescending<Garde> { it.score }
            .thenBy { it.modele.rang ?: Int.MAX_VALUE }
            .thenBy(ordre) { it.modele.nom })
        val places = gardes.mapIndexed { i, g ->
            Place(g.modele, g.score, g.couvert, i + 1, g.modele.rang?.let { it - (i + 1) })
        }
        /**
         * regle is false only when every weight is zero or negative.
         */
        return Resultat(places, ecartes, poids.any { it > 0 })
    }

    fun classer(d: Donnees, poids: List<Int>) = classer(d.modeles, poids, d.seuil)

    /** Borne une saisie libre au poids autorisé, dans les deux sens. */
    fun borne(v: Int): Int = v.coerceIn(0, POIDS_MAX)

    /** Requête d'URL des poids ; vide si les poids sont ceux du site. */
    fun requete(poids: List<Int>, taches: List<Tache>): String {
        // The site's own weights produce no query at all.
        if (memesPoids(poids, poidsDuSite(taches))) return ""
        // poids is read by task index, so it must have at least as many entries as taches.
        return "?" + taches.mapIndexed { i, t -> "${t.id}=${borne(poids[i])}" }.joinToString("&")
    }

    // — présentation —

    fun largeurBarre(score: Double): Double =
        Math.round(maxOf(0.0, minOf(100.0, (score - BARRE_BAS) / (BARRE_HAUT - BARRE_BAS) * 100)) * 10) / 10.0
    /**
     * Example: 15 out of POIDS_MAX 30 gives 50.0, rounded to one decimal.
     */
    fun partCurseur(v: Int): Double = Math.round(v.toDouble() / POIDS_MAX * 1000) / 10.0

    /** Écart de rang au site : ▲/▼ n visible, et une phrase pour le lecteur d'écran. */
    data class Ecart(val sens: Sens, val visible: String, val lecteur: String)
    enum class Sens { EGAL, HAUSSE, BAISSE, SANS }

    fun ecart(p: Place): Ecart {
        val e = p.ecart ?: return Ecart(Sens.SANS, "", "Sans rang au classement du site")
        if (e == 0) return Ecart(Sens.EGAL, "=", "Même rang qu'au classement du site")
        val n = kotlin.math.abs(e)
        return if (e > 0)
            Ecart(Sens.HAUSSE, "▲\u202f" + n, "${Francais.pluriel(n, "rang")} de mieux qu'au classement du site")
        else
            Ecart(Sens.BAISSE, "▼\u202f" + n, "${Francais.pluriel(n, "rang")} de moins qu'au classement du site")
    }

    /** Part du poids réellement mesurée, ou null si tout le poids est mesuré. */
    fun partiel(p: Place): String? =
        if (p.couvert >= 99.95) null else Francais.pourcent(p.couvert.let { kotlin.math.floor(it) }) + " du poids"

    /**
     * From 99.95 up, coverage counts as full. The floor keeps 99.9 % displayed as 99 rather than
     * 100.
     */
    fun partielTitre(p: Place): String? =
        if (p.couvert >= 99.95) null else "Mesuré sur " + Francais.pourcent(kotlin.math.floor(p.couvert)) + " du poids choisi"

    fun score(p: Place): String = Francais.nombre(p.score)

    /** Phrase-bilan : modèles classés, et modèles écartés faute de mesures suffisantes. */
    fun bilan(r: Resultat, seuil: Int): String = when {
        !r.regle -> "Tous les curseurs sont à zéro."
        r.places.isEmpty() -> "Aucun modèle n'est mesuré sur au moins ${Francais.pourcent(seuil.toDouble())} du poids choisi."
        else -> {
            val classes = Francais.pluriel(r.places.size, "modèle") + " classé" + if (r.places.size > 1) "s" else ""
            if (r.ecartes > 0)
                "$classes, ${r.ecartes} écarté" + (if (r.ecartes > 1) "s" else "") +
                    "\u202f: mesuré" + (if (r.ecartes > 1) "s" else "") + " sur moins de ${Francais.pourcent(seuil.toDouble())} du poids choisi."
            else "$classes."
        }
    }

    /** Annonce pour le lecteur d'écran. */
    fun annonce(r: Resultat, site: Boolean, seuil: Int): String {
        // Separates "nothing reaches the threshold" from "all sliders at zero".
        if (r.places.isEmpty()) return if (r.regle) bilan(r, seuil) else
            "Tous les curseurs sont à zéro : donnez du poids à au moins une tâche."
        val t = r.places[0]
        // Names at most the two models that follow the first.
        val devant = when (r.places.size) {
            1 -> ""
            2 -> ", devant " + r.places[1].modele.nom
            else -> ", devant " + r.places[1].modele.nom + " et " + r.places[2].modele.nom
        }
        return "Avec " + (if (site) "les poids du site" else "vos poids") + ", " + t.modele.nom +
            " est premier avec " + score(t) + devant + ". " + bilan(r, seuil)
    }
}
