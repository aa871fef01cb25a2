/*
 * Models the root of an edition JSON file as a serializable data class; only edition, date and
 * accueil have no default, so other missing keys decode to defaults. Three keys are kept as raw
 * JSON and decoded only when the matching property below is first read, through ChampsV15.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Une édition, racine du fichier JSON d'édition.
 */
@Serializable
data class Edition(
    val version: Int = 1,
    val edition: String,
    val date: String,
    val page: String? = null,
    val licence: String? = null,
    val echelle: String? = null,

    val bilan: Bilan = Bilan(),
    @SerialName("ordre_taches") val ordreTaches: List<String> = emptyList(),
    val taches: List<Tache> = emptyList(),
    val accueil: Accueil,
    val machines: Machines = Machines(),

    @SerialName("actu_ia") val actuIa: List<Article> = emptyList(),
    val explications: List<Explication> = emptyList(),
    val glossaire: List<Terme> = emptyList(),
    val modeles: List<Modele> = emptyList(),

    // Champs gardés en JSON brut, décodés à la demande par ChampsV15.
    @SerialName("usages") val usagesBrut: JsonElement? = null,
    @SerialName("prix_estime_hypothese") val hypotheseBrute: JsonElement? = null,
    @SerialName("aide_score") val aideScoreBrute: JsonElement? = null,
) {
    /**
     * Each lazy value is computed once on first read and then cached; being delegated, it has no
     * backing field, so it is left out of serialization and of data-class equality.
     */
    val aideScore: AideScore? by lazy { ChampsV15.aideScore(aideScoreBrute) }
    val usages: List<Usage> by lazy { ChampsV15.usages(usagesBrut) }
    val prixEstimeHypothese: HypothesePrix? by lazy { ChampsV15.hypothese(hypotheseBrute) }
}
