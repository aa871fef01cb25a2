package com.dortatec.app.fond

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.dortatec.app.App
import com.dortatec.app.widget.WidgetTrio

import java.time.LocalDateTime

import kotlinx.coroutines.flow.first

/**
 * Vérification de l'édition en arrière-plan, à partir de la version en ligne :
 *  - version injoignable → retry ;
 *  - version = l'édition déjà connue → on se tait, on ne réveille rien ;
 *  - version nouvelle → rafraîchir l'édition et mettre le widget à jour ;
 *  - notification active → notifier puis mémoriser l'édition pour ne pas
 *    la redire.
 */
class VerificationEdition(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as App
        val r = app.reglages.flux.first()
        // An unreachable version asks WorkManager to run this work again later.
        val version = app.depot.versionEnLigne() ?: return Result.retry()

        // L'édition déjà connue : la dernière vue, sinon celle du dépôt.
        val connue = r.derniereEditionVue ?: app.depot.edition.edition
        if (version.edition == connue) return Result.success()

        // Nouvelle édition : rafraîchir le dépôt, puis le widget.
        app.depot.rafraichis()
        // Called after the refresh, so the widget shows the new edition.
        WidgetTrio.metAJour(applicationContext)
        // Avant 9 h, la notification est reportée à 9 h plutôt que sautée ;
        // sinon elle est envoyée et l'édition mémorisée comme vue.
        if (r.notification) {
            // Before 09:00 nothing is recorded as seen, so while an older edition is recorded, the
            // next run finds this one new again.
            if (LocalDateTime.now().hour < 9) {
                Planification.reporteA9h(applicationContext)
            } else {
                Planification.notifie(applicationContext, version.edition, app.depot.edition.date)
                // Recorded only after notifie returns.
                app.reglages.derniereEditionVue(version.edition)
            }
        }
        return Result.success()
    }
}
