package com.dortatec.app.logique

import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.Modele

/**
 * Verdict lisible généré à partir des données d'un modèle.
 */
object Verdict {

    fun ordinal(n: Int): String = if (n == 1) "1er" else "${n}e"

    /** Lit un verdict : celui du catalogue s'il existe, sinon généré. */
    fun lignes(m: Modele, e: Edition): List<String> {
        // A non-empty catalogue verdict is returned as is; an empty one falls through to the
        // generated lines.
        m.verdict.takeIf { it.isNotEmpty() }?.let { return it.map { l -> l.texte } }
        val r = mutableListOf<String>()

        // 1. Le rang général.
        val g = m.general
        when {
            g == null ->
                r.add("Pas encore de note\u202f: trop peu de tests publiés.")
            g.rang != null -> {
                // Autres modèles classés du même groupe : annoncés à égalité.
                val ex = e.modeles.filter {
                    // A null group never matches, so ungrouped models are never announced as tied.
                    it.id != m.id && it.groupe != null &&
                        it.groupe == m.groupe && it.general?.rang != null
                }
                val phrase = if (ex.isNotEmpty()) {
                    val noms = ex.take(2).map { it.nom }
                    // Only two names are spelled out: with four tied models, two are named and the
                    // other 2 are counted.
                    val reste = ex.size - 2
                    val suite = if (reste > 0) " et ${Francais.pluriel(reste, "autre")}" else ""
                    "${ordinal(g.rang)} du classement général, à égalité avec " +
                        "${Francais.liste(noms)}$suite\u202f: trop proches pour être départagés."
                } else if (g.rang <= 10)
                    "${ordinal(g.rang)} du classement général, dans le top 10."
                else "${ordinal(g.rang)} du classement général."
                r.add(phrase)
            }
            g.historique ->
                r.add("Ancien modèle\u202f: plus aucun test actuel ne le mesure.")
            else ->
                r.add("Pas encore classé\u202f: il a passé trop peu de tests.")
        }

        // 2. Ses meilleures places : rangs dans le top 10 par test, trois au plus.
        val top = e.ordreTaches.mapIndexedNotNull { i, t ->
            val rang = m.taches.getOrNull(i)?.rang
            if (rang != null && rang <= 10) t to rang else null
        }.sortedBy { it.second }.take(3)
        if (top.isNotEmpty()) {
            val items = top.map { (t, rang) -> "${ordinal(rang)} ${Trouver.enTache(t)}" }
            r.add("Parmi les meilleurs\u202f: ${Francais.liste(items)}.")
        }

        // 3. Les tests sans résultat pour ce modèle, seulement s'il en a
        //    passé au moins un.
        val noms = e.taches.associate { it.id to it.nom.lowercase() }
        // m.taches is read by position in e.ordreTaches; a missing index counts as untested and is
        // shown by name, or by id if unnamed.
        val encore = e.ordreTaches.mapIndexedNotNull { i, id ->
            if (m.taches.getOrNull(i) != null) null else noms[id] ?: id
        }
        // Skipped when nothing is missing, and also when every test is missing.
        if (encore.isNotEmpty() && encore.size < e.ordreTaches.size) {
            r.add("Pas encore testé\u202f: ${Francais.liste(encore)}.")
        }
        return r
    }
}
