/*
 * Every field has a default, so kotlinx.serialization decodes JSON with missing keys to null or an
 * empty map.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A parFamille entry may hold null, which differs from the key being absent.
 */
@Serializable
data class Local(
    @SerialName("parametres_milliards") val parametresMilliards: Double? = null,
    @SerialName("memoire_go") val memoireGo: MemoireGo? = null,
    @SerialName("plus_petite_machine") val plusPetiteMachine: String? = null,
    @SerialName("version_sur_cette_machine") val versionSurCetteMachine: String? = null,
    @SerialName("par_famille") val parFamille: Map<String, MachineFamille?> = emptyMap(),
)
