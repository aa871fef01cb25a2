package com.dortatec.app.donnees

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lecture TOLÉRANTE des champs v1.5 : `verdict`, `prixEstime`, `hypothese`, `aussi`, `aideScore`, `usages`.
 * Un champ à l'ancienne forme reste compris ; un champ illisible est ignoré au lieu de faire échouer la lecture.
 */
object ChampsV15 {

    // Décode sans lever : null si l'élément est absent ou illisible.
    private fun <T> un(s: KSerializer<T>, e: JsonElement?): T? =
        e?.let { runCatching { jsonSite.decodeFromJsonElement(s, it) }.getOrNull() }

    /**
     * An array keeps its readable items and drops the rest; a lone object is read as a one-item
     * list; any other element, or none, gives an empty list.
     */
    private fun <T> plusieurs(s: KSerializer<T>, e: JsonElement?): List<T> = when (e) {
        is JsonArray -> e.mapNotNull { un(s, it) }
        is JsonObject -> listOfNotNull(un(s, e))
        else -> emptyList()
    }

    /** Une ligne de verdict : ancienne forme (simple phrase) OU nouvelle (objet complet). */
    private fun verdictLigne(x: JsonElement?): LigneVerdict? = when (x) {
        is JsonPrimitive ->
            if (x.isString) LigneVerdict(texte = x.content) else un(LigneVerdict.serializer(), x)
        else -> un(LigneVerdict.serializer(), x)
    }

    /**
     * A lone string or object counts as one line. Lines with blank text are dropped after reading,
     * so an array of blank phrases gives an empty list.
     */
    fun verdict(e: JsonElement?): List<LigneVerdict> = when (e) {
        is JsonArray -> e.mapNotNull { verdictLigne(it) }
        null -> emptyList()
        else -> listOfNotNull(verdictLigne(e))
    }.filter { it.texte.isNotBlank() }

    /**
     * A blank text counts as absent, like an unreadable estimate.
     */
    fun prixEstime(e: JsonElement?): PrixEstime? = un(PrixEstime.serializer(), e)?.takeIf { it.texte.isNotBlank() }

    /** L'hypothèse de l'estimation de prix. */
    fun hypothese(e: JsonElement?): HypothesePrix? = un(HypothesePrix.serializer(), e)

    /**
     * Entries with a blank name are dropped.
     */
    fun aussi(e: JsonElement?): List<AussiModele> =
        plusieurs(AussiModele.serializer(), e).filter { it.nom.isNotBlank() }

    /**
     * A blank phrase counts as absent.
     */
    fun aideScore(e: JsonElement?): AideScore? = un(AideScore.serializer(), e)?.takeIf { it.phrase.isNotBlank() }

    /**
     * Les usages prêts. Tolérant : un usage illisible est ignoré ; un usage sans titre ou sans modèle
     * est écarté.
     */
    fun usages(e: JsonElement?): List<Usage> =
        plusieurs(Usage.serializer(), e).filter { it.titre.isNotBlank() && it.modeles.isNotEmpty() }
}
