package com.dortatec.app.donnees

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mémoire en Go par régime : allégée 4 bits, allégée 8 bits, complète 16 bits.
 */
@Serializable
data class MemoireGo(
    @SerialName("allegee_4_bits") val bits4: Double? = null,
    @SerialName("allegee_8_bits") val bits8: Double? = null,
    @SerialName("complete_16_bits") val bits16: Double? = null,
)
