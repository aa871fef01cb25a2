package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** L'Actu : les articles publiés, avec la page qui les montre. */
@Serializable
data class Actu(
    val version: Int = 1,
    val maj: String = "",
    val page: String = "https://site-editeur.example/actu/",
    val note: String = "",
    val articles: List<Article> = emptyList(),
)
