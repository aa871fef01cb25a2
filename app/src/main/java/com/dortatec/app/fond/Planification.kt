/*
 * Schedules edition checks with WorkManager and posts the resulting notification. active enqueues
 * two VerificationEdition jobs under fixed unique names: one runs every six hours and needs a
 * network, the other runs once at the next Monday 9:00. desactive cancels those two names and the
 * 9:00 deferral that reporteA9h creates. creeCanal registers the "edition" channel that notifie
 * builds on, so on Android 8 and above it must run before any notification is posted.
 */
package com.dortatec.app.fond

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dortatec.app.MainActivity
import com.dortatec.app.R
import com.dortatec.app.logique.Format
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.TimeUnit

/**
 * Pilotage WorkManager des notifications d'édition : vérification des classements
 * toutes les 6 heures, et vérification à 9 h le lundi.
 */
object Planification {

    const val CANAL = "edition"
    private const val PERIODIQUE = "verification-edition"
    private const val LUNDI = "verification-lundi"

    fun creeCanal(ctx: Context) {
        val gestion = ctx.getSystemService(NotificationManager::class.java)
        val canal = NotificationChannel(
            /* id = */ CANAL,
            /* name = */ "Nouveau classement",
            /* importance = */ NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Un message le lundi à 9 h quand le classement de la semaine est publié."
        }
        gestion.createNotificationChannel(canal)
    }

    /** Active la surveillance. */
    fun active(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        // Both jobs share one network constraint, so neither runs offline.
        val reseau = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        // Contrôles réguliers, à heure sans contrainte.
        wm.enqueueUniquePeriodicWork(
            /* uniqueWorkName = */ PERIODIQUE,
            /* existingPeriodicWorkPolicy = */ ExistingPeriodicWorkPolicy.UPDATE,
            /* request = */ PeriodicWorkRequestBuilder<VerificationEdition>(6, TimeUnit.HOURS)
                .setConstraints(reseau)
                .build(),
        )

        // Une vérification le lundi à 9 h précises.
        val lundi = prochainLundi9h()
        // REPLACE drops any pending Monday job, so each call to active reschedules it from a
        // freshly computed delay. The periodic job uses UPDATE instead, which keeps its existing
        // schedule.
        wm.enqueueUniqueWork(
            /* uniqueWorkName = */ LUNDI,
            /* existingWorkPolicy = */ ExistingWorkPolicy.REPLACE,
            /* request = */ OneTimeWorkRequestBuilder<VerificationEdition>()
                .setConstraints(reseau)
                .setInitialDelay(delaiJusqua(lundi), TimeUnit.MILLISECONDS)
                .build(),
        )
    }

    fun desactive(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        // Cancelling a name that has nothing enqueued does nothing, so this can run whatever is
        // currently scheduled.
        for (nom in listOf(PERIODIQUE, LUNDI, "notification-9h")) {
            wm.cancelUniqueWork(nom)
        }
    }

    /**
     * Returns the first Monday 9:00 strictly after maintenant. On a Monday at 08:00 it gives 9:00
     * the same day. On a Monday at 9:00 or 10:00, the result of nextOrSame is moved a week ahead.
     * On a Tuesday it gives the following Monday.
     */
    fun prochainLundi9h(maintenant: LocalDateTime = LocalDateTime.now()): LocalDateTime {
        val date = maintenant.toLocalDate()
            .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
            .atTime(9, 0)
        return if (date.isAfter(maintenant)) date else date.plusWeeks(1)
    }

    /**
     * Reads the clock again and clamps the result to zero, so a time already past gives no delay
     * and the job runs as soon as its constraints allow.
     */
    private fun delaiJusqua(t: LocalDateTime): Long =
        Duration.between(LocalDateTime.now(), t).toMillis().coerceAtLeast(0)

    /** Nom du travail unique de la vérification reportée à 9 h. */
    private const val A_NEUF_HEURES = "notification-9h"

    /**
     * Targets today at 9:00 even when that time has passed, so after 9:00 the delay clamps to zero
     * and the check runs at once. KEEP leaves an already queued deferral untouched, and this job
     * has no network constraint.
     */
    fun reporteA9h(ctx: Context) {
        val maintenant = LocalDateTime.now()
        val neuf = maintenant.toLocalDate().atTime(9, 0)
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            /* uniqueWorkName = */ A_NEUF_HEURES,
            /* existingWorkPolicy = */ ExistingWorkPolicy.KEEP,
            /* request = */ OneTimeWorkRequestBuilder<VerificationEdition>()
                .setInitialDelay(delaiJusqua(neuf), TimeUnit.MILLISECONDS)
                .build(),
        )
    }

    /** Publie concrètement la notification du nouveau classement. */
    fun notifie(ctx: Context, edition: String, date: String?) {
        // If POST_NOTIFICATIONS has not been granted, the call silently does nothing.
        if (ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        // Request code 0 with FLAG_UPDATE_CURRENT means every edition notification shares one
        // PendingIntent, which reopens MainActivity.
        val ouvre = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val quand = if (date != null) " du ${Format.dateLongue(date)}" else ""
        val n = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Le classement de la semaine est en ligne")
            .setContentText("Classement$quand. Touchez pour voir qui mène cette semaine.")
            .setContentIntent(ouvre)
            .setAutoCancel(true)
            .build()
        // Using the hash of the edition as the id means a repeated notice for the same edition
        // replaces the earlier one instead of stacking.
        NotificationManagerCompat.from(ctx).notify(edition.hashCode(), n)
    }
}
