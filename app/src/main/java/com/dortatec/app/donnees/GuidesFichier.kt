package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Le fichier des guides. */
@Serializable
data class GuidesFichier(val guides: List<Guide> = emptyList())
