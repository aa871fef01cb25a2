package com.dortatec.app.donnees

/**
 * Logique pure de l'auto-remplissage de l'archive presse.
 */
object SuiteActu {

    const val AJOUT_MINIMUM = 12

    /** Pages d'archive chargées par appel automatique. */
    const val PAGES_PAR_COUP = 6

    /**
     * Articles de la page d'archive [page] à ajouter à la liste déjà
     * chargée [liste] : les doublons (par URL) sont sautés, ainsi que
     * tout article daté après le dernier article de [liste].
     */
    fun ajouts(
        liste: List<Article>,
        page: List<Article>,
    ): List<Article> {
        val vus = HashSet<String>()
        for (a in liste) vus.add(a.url)
        // Le dernier article déjà chargé fixe le plancher de date.
        val plancher = liste.lastOrNull()?.date
        val resultat = ArrayList<Article>()
        for (a in page) {
            // Articles dated exactly at the floor are kept; with an empty list there is no floor,
            // so every date passes.
            if (plancher != null && a.date > plancher) continue
            // add returns false for a URL already seen, so repeats within the page itself are
            // dropped too, keeping the first.
            if (vus.add(a.url)) resultat.add(a)
        }
        return resultat
    }

    /** Prochaine page d'archive à chercher, ou null si rien de plus. */
    fun suivante(p: PageArchiveActu): Int? =
        if (p.suivante != null && p.page < p.pages) p.page + 1 else null
}
