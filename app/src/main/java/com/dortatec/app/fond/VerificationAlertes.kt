package com.dortatec.app.fond

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.dortatec.app.App
import com.dortatec.app.donnees.ReglesAlertes

import java.time.LocalTime

import kotlinx.coroutines.flow.first

/**
 * Vérification des alertes en arrière-plan, à partir de la version en ligne,
 * des réglages et des alertes du dépôt.
 *
 * Règles importantes :
 *  - déjà-vues : un événement n'est notifié qu'une fois (ReglesAlertes.retenus) ;
 *  - silence : rien n'est notifié maintenant mais reporté à 8 h, et les alertes
 *    ne sont pas marquées vues (elles seront reprises) ;
 *  - le suivi du fond est vérifié lors du même passage.
 */
class VerificationAlertes(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as App
        // first() reads a single snapshot of the settings; any later change waits for the next
        // run.
        val r = app.reglages.flux.first()
        val suivi = SuiviFond.actif(r)
        // With alerts and background tracking both off, the run ends before any network call.
        if (!r.alertes.actives && !suivi) return Result.success()

        val version = app.depot.versionEnLigne()
        // Le suivi du fond est vérifié lors de ce même passage.
        if (suivi) SuiviFond.verifie(applicationContext, r, version)
        // Tracking has already been checked, so disabled alerts stop here.
        if (!r.alertes.actives) return Result.success()

        val evenements = app.depot.alertes(version)
        val retenus = ReglesAlertes.retenus(evenements, r.alertes, r.alertesVues)
        // Rien à dire, rien à marquer.
        if (retenus.isEmpty()) return Result.success()

        // Silence : aucune notification, report à 8 h. Les alertes ne sont PAS
        // marquées vues pour être reprises au créneau suivant.
        if (ReglesAlertes.silence(LocalTime.now())) {
            // Success, not retry: the 8 am run takes over, and the alerts stay unmarked.
            PlanificationAlertes.reporteA8h(applicationContext)
            return Result.success()
        }

        // A duplicate task id keeps the last name.
        val noms = app.depot.edition.taches.associate { it.id to it.nom }
        val (titre, texte) = ReglesAlertes.notification(retenus, r.alertes, noms)
        PlanificationAlertes.notifie(applicationContext, titre, texte, ReglesAlertes.cible(retenus))

        // Marquées vues APRÈS notification effective.
        app.reglages.alertesVues(retenus.map { it.id })
        return Result.success()
    }
}
