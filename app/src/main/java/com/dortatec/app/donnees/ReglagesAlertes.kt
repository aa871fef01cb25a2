package com.dortatec.app.donnees

/**
 * Réglages des alertes de changement, stockés sur l’appareil.
 * Par défaut rien n’est surveillé.
 */
data class ReglagesAlertes(
    /** Alerter quand un modèle entre dans le top N du classement général. */
    val top: Boolean = false,
    val topN: Int = 10,
    /** Alerter quand un modèle entre dans le top 10 d’une des tâches suivies. */
    val taches: Set<String> = emptySet(),
    /** Instant (epoch millis) à partir duquel on alerte : les événements plus anciens sont ignorés. */
    val depuis: Long = 0L
) { val actives: Boolean get() = top || taches.isNotEmpty() }
