/*
 * Holds one serializable event record whose date text is parsed on each read into an instant,
 * giving null when it isn't an ISO offset date-time.
 */
package com.dortatec.app.donnees

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding accepts records missing any other key, and rangAvant maps
 * to the serialized key rang_avant.
 */
@Serializable
data class Evenement(
    val id: String,
    val date: String = "",
    val edition: String = "",
    val type: String = "",
    val portee: String = "general",
    val modele: ModeleLie? = null,
    val rang: Int? = null,
    @SerialName("rang_avant") val rangAvant: Int? = null,
) {
    /** L'instant de l'événement, si la date est exploitable. */
    val instant: Instant?
        get() = runCatching { OffsetDateTime.parse(date).toInstant() }.getOrNull()
}
