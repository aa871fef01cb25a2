/*
 * Holds the home screen data decoded with kotlinx.serialization, where every property has a
 * default so absent keys decode to empty lists, zero or null. Four keys are kept as raw
 * JsonElement and are converted to typed values only when first read, through lazy properties
 * backed by ChampsV15 and AccueilSite.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Données de l'écran d'accueil. */
@Serializable
data class Accueil(
    val titre: String = "",
    val phrase: String = "",
    val repere: String = "",
    val trio: List<FicheTrio> = emptyList(),
    val carte: Carte? = null,
    val nouveautes: Nouveautes? = null,
    val raccourcis: List<Raccourci> = emptyList(),
    val classes: Int = 0,
    val bouge: List<Mouvement>? = null,
    // Champs bruts ; exposés typés en lecture paresseuse ci-dessous.
    @SerialName("aussi") val aussiBrut: JsonElement? = null,
    @SerialName("tete") val teteBrut: JsonElement? = null,
    @SerialName("voix") val voixBrut: JsonElement? = null,
    @SerialName("decision") val decisionBrut: JsonElement? = null,
) {
    /**
     * Computed once, on first access, from aussiBrut; delegated properties are not serialized, so
     * only the raw element is written back.
     */
    val aussi: List<AussiModele> by lazy { ChampsV15.aussi(aussiBrut) }
    /**
     * Same lazy pattern for the head block, which may yield null.
     */
    val tete: TeteAccueil? by lazy { AccueilSite.tete(teteBrut) }
    val voix: List<VoixAccueil> by lazy { AccueilSite.voix(voixBrut) }
    val decision: DecisionAccueil? by lazy { AccueilSite.decision(decisionBrut) }
}
