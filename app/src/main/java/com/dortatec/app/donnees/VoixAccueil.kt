package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Fiche d'accueil d'une voix.
 *
 * Les champs facultatifs `page`, `unite`, `legende` et `suite` valent ""
 * lorsqu'ils sont absents, et `premiers` une liste vide.
 *
 * @param id repere stable.
 * @param nom nom court.
 * @param page page, ou "" si absente.
 * @param classement classement.
 * @param titre titre de la page d'accueil.
 * @param unite identifiant d'unite ; vide sinon.
 * @param legende commentaire bref ; vide sinon.
 * @param suite reperes de suite ; vide sinon.
 * @param premiers premiers passages.
 * @param source source de la reprise.
 */
@Serializable
data class VoixAccueil(
    val id: String,
    val nom: String,
    val page: String = "",
    val classement: String,
    val titre: String,
    val unite: String = "",
    val legende: String = "",
    val suite: String = "",
    val premiers: List<PremierVoix> = emptyList(),
    val source: SourceReprise,
)
