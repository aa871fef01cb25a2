/*
 * Models a serializable record bundling edition metadata, pages, new models, a calendar and
 * tracking state.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields and the no-argument
 * constructor yields an empty record.
 */
@Serializable
data class NouveautesFichier(
    val version: Int = 1,
    val edition: String = "",
    val au: String = "",
    val pages: PagesNouveautes = PagesNouveautes(),
    val nouveaux: List<NouveauModele> = emptyList(),
    val calendrier: Calendrier = Calendrier(),
    val suivi: EtatSuivi = EtatSuivi()
)
