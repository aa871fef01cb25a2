/*
 * Background worker that posts a notification from its input data, passing the title, the text and
 * the optional "modele" value to SuiviFond.notifie, and it always reports success.
 */
package com.dortatec.app.fond

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** Émet en différé une notification déjà connue. */
class NotificationDifferee(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // With no title there is nothing to post.
        val titre = inputData.getString("titre") ?: return Result.success()
        val texte = inputData.getString("texte") ?: ""
        SuiviFond.notifie(applicationContext, titre, texte, inputData.getString("modele"))
        return Result.success()
    }
}
