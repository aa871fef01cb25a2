/*
 * Toggles a task id in the saved alert settings, adding it if absent and removing it if present,
 * then reschedules alerts.
 */
package com.dortatec.app.ui.ecrans

import android.content.Context

import com.dortatec.app.App
import com.dortatec.app.fond.PlanificationAlertes

/**
 * Bascule l'alerte d'une tâche, puis replanifie les alertes.
 */
suspend fun basculerAlerteTache(context: Context, id: String) {
    val reglages = App.instance.reglages
    reglages.alertes { a -> a.copy(
            taches = if (id in a.taches) a.taches - id else a.taches + id)
    }
    // Runs only after the settings update returns, so rescheduling sees the toggled set.
    PlanificationAlertes.active(context)
}
