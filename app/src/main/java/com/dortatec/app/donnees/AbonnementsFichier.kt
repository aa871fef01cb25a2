package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Le fichier des abonnements : la liste des assistants. */
@Serializable
data class AbonnementsFichier(val assistants: List<AssistantAbonnement> = emptyList())
