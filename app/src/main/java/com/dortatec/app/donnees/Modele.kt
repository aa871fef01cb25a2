package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * UN MODÈLE, tel que décodé depuis le JSON des données.
 *
 * Robustesse : seuls `id` et `nom` sont obligatoires. Tous les autres champs
 * reçoivent une valeur par défaut, pour qu'un champ absent ne fasse pas
 * échouer le décodage.
 */
@Serializable
data class Modele(
    val id: String,
    val nom: String,
    val editeur: String = "",
    val pays: String? = null,
    val ouvert: Boolean? = null,
    val general: ScoreGeneral? = null,
    val taches: List<ScoreTache?> = emptyList(),
    val prix: Prix? = null,
    val contexte: Long? = null,
    val memoire: List<Double>? = null,
    val liens: Liens = Liens(),
    @SerialName("date_sortie") val dateSortie: String? = null,
    val nouveau: Boolean = false,
    val groupe: Int? = null,
    val mesures: Int = 0,
    val couverture: Int = 0,
    val reflexion: List<String> = emptyList(),
    @SerialName("reflexions_mesurees") val reflexionsMesurees: List<String>? = null,
    val fiche: String = "",
    val donnees: String = "",
    val articles: List<ArticleModele> = emptyList(),
    // `verdict`/`prix_estime` sont gardés bruts et redressés via
    // [ChampsV15.verdict]/[ChampsV15.prixEstime].
    @SerialName("verdict") val verdictBrut: JsonElement? = null,
    @SerialName("prix_estime") val prixEstimeBrut: JsonElement? = null,
    @SerialName("cout_tache") val coutTache: CoutTache? = null,
    val potentiel: Potentiel? = null,
    @SerialName("ou_utiliser") val ouUtiliser: List<OuUtiliser> = emptyList(),
) {
    /** Verdict redressé à partir de [verdictBrut], calculé à la première lecture. */
    val verdict: List<LigneVerdict> by lazy { ChampsV15.verdict(verdictBrut) }

    /** Prix estimé redressé à partir de [prixEstimeBrut], calculé à la première lecture. */
    val prixEstime: PrixEstime? by lazy { ChampsV15.prixEstime(prixEstimeBrut) }
}
