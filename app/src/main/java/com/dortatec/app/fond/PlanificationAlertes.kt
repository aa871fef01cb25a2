/*
 * Schedules VerificationAlertes runs with WorkManager and posts the ranking alerts they produce on
 * the "classements" channel. Three unique names cover an hourly check that needs a network, an
 * immediate read, and a deferral to the next 8:00. desactive cancels all three. On Android 8 and
 * above, creeCanal must have registered the channel before notifie posts anything.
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
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

/** Pilotage WorkManager des alertes de classement. */
object PlanificationAlertes {

    const val CANAL = "classements"
    private const val PERIODIQUE = "alertes-classements"
    private const val MAINTENANT = "alertes-ouverture"
    private const val A_HUIT_HEURES = "alertes-8h"

    fun creeCanal(ctx: Context) {
        val gestion = ctx.getSystemService(NotificationManager::class.java)
        gestion.createNotificationChannel(
            NotificationChannel(
                /* id = */ CANAL,
                /* name = */ "Vos classements",
                /* importance = */ NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Un modèle entre dans un top que vous suivez (général ou par spécialité)."
            },
        )
    }

    /** Active la surveillance périodique. */
    fun active(ctx: Context) {
        val reseau = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // KEEP leaves an existing hourly job as it is, so calling active again does not restart
        // its period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            /* uniqueWorkName = */ PERIODIQUE,
            /* existingPeriodicWorkPolicy = */ ExistingPeriodicWorkPolicy.KEEP,
            /* request = */ PeriodicWorkRequestBuilder<VerificationAlertes>(1, TimeUnit.HOURS)
                .setConstraints(reseau)
                .build(),
        )
    }

    fun desactive(ctx: Context) {
        // Cancelling a name with nothing queued does nothing, so this can be called at any time.
        for (nom in listOf(PERIODIQUE, MAINTENANT, A_HUIT_HEURES)) {
            WorkManager.getInstance(ctx).cancelUniqueWork(nom)
        }
    }

    /** Lecture immédiate. */
    fun litMaintenant(ctx: Context) {
        val reseau = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // REPLACE cancels an immediate read that is still pending and enqueues a fresh one, so
        // repeated requests collapse into one run.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            /* uniqueWorkName = */ MAINTENANT,
            /* existingWorkPolicy = */ ExistingWorkPolicy.REPLACE,
            /* request = */ OneTimeWorkRequestBuilder<VerificationAlertes>()
                .setConstraints(reseau)
                .build(),
        )
    }

    fun reporteA8h(ctx: Context) {
        val maintenant = LocalDateTime.now()
        // Picks the next 8:00 strictly after now. At 07:30 this is today's 8:00, a 30-minute
        // delay. At exactly 8:00, or at 14:00, it is tomorrow's 8:00.
        val huit = maintenant.toLocalDate().atTime(8, 0).let {
            if (it.isAfter(maintenant)) it else it.plusDays(1)
        }
        // The delay is measured from the same maintenant, so it stays positive. KEEP ignores this
        // call if a deferral is already queued, and the run has no network constraint.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            /* uniqueWorkName = */ A_HUIT_HEURES,
            /* existingWorkPolicy = */ ExistingWorkPolicy.KEEP,
            /* request = */ OneTimeWorkRequestBuilder<VerificationAlertes>()
                .setInitialDelay(Duration.between(maintenant, huit).toMillis(), TimeUnit.MILLISECONDS)
                .build(),
        )
    }

    /** Publie concrètement une notification de classement. */
    fun notifie(ctx: Context, titre: String, texte: String, cible: String) {
        // Without notification permission the call silently does nothing.
        if (ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        // Android ignores intent extras when it matches PendingIntents. Keying the request code on
        // cible gives each target its own PendingIntent; otherwise FLAG_UPDATE_CURRENT would
        // overwrite the "alerte" extra of earlier notifications.
        val ouvre = PendingIntent.getActivity(
            ctx,
            /* requestCode = */ cible.hashCode(),
            /* intent = */ Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("alerte", cible),
            /* flags = */ PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // BigTextStyle lets the expanded notification show the whole text rather than one cut-off
        // line.
        val n = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(titre)
            .setContentText(texte)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setContentIntent(ouvre)
            .setAutoCancel(true)
            .build()
        // L'identifiant dépend du texte : deux alertes différentes ne se remplacent pas.
        NotificationManagerCompat.from(ctx).notify(/* id = */ texte.hashCode(), /* notification = */ n)
    }
}
