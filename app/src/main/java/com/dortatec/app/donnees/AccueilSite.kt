package com.dortatec.app.donnees

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Décodage TOLÉRANT des données de l'accueil : AUCUN décodage strict. On décode
 * ÉLÉMENT PAR ÉLÉMENT : une entrée malformée est ÉCARTÉE, les autres restent. Et
 * sur TOUT bloc cassé, la valeur est nulle/vide.
 */
object AccueilSite {

    /**
     * Only a JSON object is decoded. Null, an array or a primitive gives null, and any decoding
     * exception becomes null.
     */
    private fun <T> un(s: KSerializer<T>, e: JsonElement?): T? =
        if (e is JsonObject) runCatching { jsonSite.decodeFromJsonElement(s, e) }.getOrNull() else null

    /**
     * A non-array gives an empty list. Each element decodes alone, so bad ones are dropped and
     * order is kept.
     */
    private fun <T> plusieurs(s: KSerializer<T>, e: JsonElement?): List<T> =
        (e as? JsonArray)?.mapNotNull { un(s, it) } ?: emptyList()

    /** La tête de l'accueil ; null si le bloc est mal formé ou sans modèle. */
    fun tete(e: JsonElement?): TeteAccueil? = un(TeteAccueil.serializer(), e)?.takeIf { it.modeles.isNotEmpty() }

    /** Les voix de l'accueil ; les voix SANS premier exemple sont écartées. */
    fun voix(e: JsonElement?): List<VoixAccueil> =
        plusieurs(VoixAccueil.serializer(), e).filter { it.premiers.isNotEmpty() }

    /** L'aide à la décision ; null si mal formée ou sans famille. */
    fun decision(e: JsonElement?): DecisionAccueil? = un(DecisionAccueil.serializer(), e)?.takeIf { it.familles.isNotEmpty() }
}
