package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Une page d'articles de l'archive, telle que servie par /app/v1/actu/page-N.json.
 */
@Serializable
data class PageArchiveActu(
    val version: Int = 1,
    val maj: String = "",
    val page: Int,
    val pages: Int,
    val total: Int = 0,
    val suivante: String? = null,
    val articles: List<Article> = emptyList(),
) {
    /**
     * Builds the server path from n with no range check, e.g. chemin(3) gives
     * "/app/v1/actu/page-3.json".
     */
    companion object {
        /** Chemin serveur d'une page. */
        fun chemin(n: Int): String = "/app/v1/actu/page-$n.json"
    }
}
