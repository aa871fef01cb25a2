package com.dortatec.app.donnees

import java.time.LocalTime

/**
 * Logique pure des alertes de changement : quels événements sont à signaler, et comment.
 * Sans Android, sans réseau, sans horloge : tout est donné en paramètre.
 */
object ReglesAlertes {

    /**
     * Null text, malformed JSON, or JSON that does not decode as Alertes all yield an empty list
     * rather than an error.
     */
    fun lis(texte: String?): List<Evenement> =
        texte?.let { runCatching { jsonSite.decodeFromString<Alertes>(it).evenements }.getOrNull() }
            ?: emptyList()

    /** Vrai si l’événement a un rang dans le top [n] et que le rang d’avant, s’il existe,
     *  était hors de ce top : un vrai changement d’état. */
    private fun entre(e: Evenement, n: Int): Boolean =
        e.rang != null && e.rang <= n && (e.rangAvant == null || e.rangAvant > n)

    /** Les notifications à émettre au passage d’un classement : nouvelles entrées dans
     *  le top, qui correspondent à un réglage, jamais notifiées, posées depuis
     *  [ReglagesAlertes.depuis]. Ordre d’arrivée conservé. */
    fun retenus(evenements: List<Evenement>, r: ReglagesAlertes, vus: Set<String>): List<Evenement> =
        if (!r.actives) emptyList() else evenements.filter { e ->
            e.type == "entree_top" &&
                e.id !in vus &&
                e.modele != null &&
                (e.instant?.toEpochMilli() ?: 0L) >= r.depuis &&
                ((e.portee == "general" && r.top && entre(e, r.topN)) || (e.portee in r.taches && entre(e, 10)))
        }

    /** Heures de silence : de 22 h à 8 h. */
    fun silence(heure: LocalTime): Boolean = heure.hour >= 22 || heure.hour < 8

    /** « 1er », « 2ᵉ », « 8ᵉ » : l’ordinal français. */
    fun ordinal(n: Int): String = if (n == 1) "1er" else "${n}\u1d49"

    /** Texte d’un événement. [nomsTaches] donne le libellé d’une portée tâche : sans
     *  libellé, on retombe sur le code. */
    fun texte(e: Evenement, r: ReglagesAlertes, nomsTaches: Map<String, String>): String {
        // An event without a model gets an empty name; retenus never keeps such events.
        val nom = e.modele?.nom.orEmpty()
        val rang = ordinal(e.rang ?: 0)
        // Any portee other than "general" is treated as a task. It is labelled through nomsTaches,
        // or by its raw code if absent.
        return if (e.portee == "general") {
            "$nom entre dans le top ${r.topN}\u202f: $rang du classement g\u00e9n\u00e9ral"
        } else {
            "$nom entre dans le top 10 en ${nomsTaches[e.portee] ?: e.portee}\u202f: $rang"
        }
    }

    /** Le contenu d’une notification : une entrée clairement nommée, ou un regroupement
     *  (« 3 changements »). */
    fun notification(evts: List<Evenement>, r: ReglagesAlertes, nomsTaches: Map<String, String>): Pair<String, String> =
        if (evts.size == 1) {
            "Du nouveau dans vos classements" to texte(evts[0], r, nomsTaches)
        } else {
            "${evts.size} changements dans vos classements" to evts.joinToString(", ") { texte(it, r, nomsTaches) }
        }

    /** Adresse qu’une notification ouvre : la fiche du modèle s’il y a un seul modèle
     *  commun aux événements du regroupement, sinon le classement de leur portée si
     *  elle est unique, et le classement général à défaut. */
    fun cible(evts: List<Evenement>): String {
        // Events without a model are ignored when looking for a shared model. For example, two
        // events on model m1 give "fiche:m1". Models m1 and m2 both in task t give "classement:t".
        // Two different portees give "classement:general".
        val modeles = evts.mapNotNull { it.modele?.id }.distinct()
        return if (modeles.size == 1) "fiche:${modeles[0]}"
        else "classement:${evts.map { it.portee }.distinct().singleOrNull() ?: "general"}"
    }
}
