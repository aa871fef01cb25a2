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
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.dortatec.app.App
import com.dortatec.app.MainActivity
import com.dortatec.app.R
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.donnees.Reglages
import com.dortatec.app.donnees.VersionSite
import com.dortatec.app.donnees.jsonSite
import com.dortatec.app.logique.ReglesSuivi
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * Le *travail de fond*, de bout en bout.
 *
 * C'est ici que se rejoignent l'index, les réglages, la comparaison et la
 * notification. Ce fichier ne contient aucune décision : il enchaîne ce que
 * les fonctions pures de [ReglesSuivi] ont déjà décidé.
 */
object SuiviFond {

    const val CANAL = "suivis"

    fun creeCanal(ctx: Context) {
        val gestionnaire = ctx.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not change the importance the user has set.
        // So this can run at every start.
        gestionnaire.createNotificationChannel(
            NotificationChannel(CANAL, "Vos modèles suivis", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Nouveau modèle d'un éditeur suivi, score " +
                        "hors de sa marge, arrivée dans un outil ou un abonnement, article du " +
                        "groupe, retrait proche."
            },
        )
    }

    /**
     * Le travail n'a de raison d'exister que si l'utilisateur a demandé
     * quelque chose : des nouveautés, ou le suivi actif d'au moins un favori.
     */
    fun actif(r: Reglages): Boolean =
        r.suivi.nouveaux != "aucun" || (r.favoris.isNotEmpty() && r.suivi.actif)

    // --------------------------------------------------------------------
    // Instantané : la photographie de ce qui avait été vu, dans les
    // fichiers de l'app.
    //
    // On n'y écrit QUE ce qui sort de la comparaison.
    // --------------------------------------------------------------------

    private fun fichier(ctx: Context) = File(ctx.filesDir, "suivi-instantane.json")

    fun lisInstantane(ctx: Context): ReglesSuivi.Instantane? {
        val f = fichier(ctx)
        if (!f.exists()) return null
        // A corrupt or unreadable file gives null, like a missing one. That forces a full
        // comparison in the next check.
        return runCatching {
            jsonSite.decodeFromString(ReglesSuivi.Instantane.serializer(), f.readText())
        }.getOrNull()
    }

    private fun ecris(ctx: Context, i: ReglesSuivi.Instantane) {
        val f = fichier(ctx)
        val tmp = File(f.parentFile, f.name + ".part")
        // The whole snapshot goes to a side file first, which is then renamed over the old one. A
        // write cut off midway does not replace the previous snapshot.
        tmp.writeText(jsonSite.encodeToString(ReglesSuivi.Instantane.serializer(), i))
        tmp.renameTo(f)
    }

    // --------------------------------------------------------------------
    // Le cycle
    // --------------------------------------------------------------------

    /**
     * Un essai de fond — un seul. S'arrête aussitôt s'il n'y a rien à dire.
     *
     * @param version l'index du site, **déjà lu**.
     */
    suspend fun verifie(ctx: Context, r: Reglages, version: VersionSite?) {
        val app = App.instance

        // Sans index, rien à comparer.
        if (version == null) return

        val avant = lisInstantane(ctx)

        // Sans instantané, la comparaison doit être refaite même si les
        // signatures n'ont pas bougé.
        val nouveautesChangent = app.depot.aChange("suivi", version) ||
                (version.empreintes["suivi"] == null && app.depot.aChange("nouveautes", version)) ||
                avant == null
        // The values are compared as strings, lexicographically. A null actuMaj never counts as
        // newer.
        val actuChange = r.suivi.litActu && (version.actuMaj ?: "") > app.depot.actu.value.actu.maj

        if (!nouveautesChangent && !actuChange) return

        // Without the light feed, nothing is compared and the snapshot is left as it was.
        val n = app.depot.suiviLeger(version) ?: return

        val actu = when {
            !r.suivi.litActu -> emptyList()
            else -> app.depot.actuFond(version).articles
        }

        val modeles = app.depot.edition.modeles
        val suivis = modeles.filter { it.id in r.favoris }
        // Donnée affichée, pas nécessaire au calcul.
        ReglesSuivi.nomsConnus = suivis.associate { it.id to it.nom }

        val (alertes, apres) = ReglesSuivi.compare(
            avant = avant,
            n = n,
            actu = actu,
            suivis = r.favoris,
            editeurs = r.editeursSuivis,
            r = r.suivi,
        )

        // The snapshot is saved before any notification is sent. If the alert is later dropped (no
        // permission, or no notification to show), the next run compares against this new state
        // and does not raise that alert again.
        ecris(ctx, apres)

        if (r.suivi.retraits) programmeRappels(ctx, n, r.favoris)

        // De 22 h à 8 h, l'alerte est reportée au réveil de 8 h.
        val (titre, texte, modele) = ReglesSuivi.notification(alertes) ?: return
        val h = LocalTime.now().hour
        // The quiet window covers hours 22, 23 and 0 through 7.
        if (h >= 22 || h < 8) {
            enAttente(ctx, titre, texte, modele)
        } else {
            notifie(ctx, titre, texte, modele)
        }
    }

    /**
     * Premier essai : prendre l'instantané SANS rien dire.
     */
    suspend fun pointDeDepart(ctx: Context, r: Reglages) {
        val app = App.instance
        val n = app.depot.suiviLeger() ?: return
        // Only the snapshot is kept. The alerts from this first comparison are discarded.
        val apres = ReglesSuivi.compare(
            avant = null,
            n = n,
            actu = app.depot.actu.value.actu.articles,
            suivis = r.favoris,
            editeurs = r.editeursSuivis,
            r = r.suivi,
        ).second

        // Le point de départ est écrit SANS toucher aux modèles déjà lus :
        // seuls les modèles absents de l'instantané existant y sont ajoutés.
        val actuel = lisInstantane(ctx)
        // An existing snapshot keeps all its fields and its recorded models. Only model keys it
        // lacks are taken from the fresh comparison, so models already seen do not go back to a
        // baseline.
        ecris(ctx, if (actuel != null)
            actuel.copy(modeles = actuel.modeles + apres.modeles.filterKeys { it !in actuel.modeles })
        else apres)
        if (r.suivi.retraits) programmeRappels(ctx, n, r.favoris)
    }

    // --------------------------------------------------------------------
    // Notifications immédiates ou différées
    // --------------------------------------------------------------------

    /**
     * Reporte une alerte au prochain 8 h.
     */
    private fun enAttente(ctx: Context, titre: String, texte: String, modele: String?) {
        val maintenant = LocalDateTime.now()
        var quand = maintenant.toLocalDate().atTime(8, 0)
        // If it is already 8:00 or later, the report moves to the next day. At 23:30 the delay is
        // 8 h 30; at 2:00 it is 6 h, to 8:00 the same day.
        if (!quand.isAfter(maintenant)) quand = quand.plusDays(1)
        val delai = Duration.between(maintenant, quand).toMillis()

        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "suivi-8h", // un seul report à la fois : le dernier état gagne
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<NotificationDifferee>()
                .setInitialDelay(delai, TimeUnit.MILLISECONDS)
                .setInputData(
                    workDataOf(
                        "titre" to titre,
                        "texte" to texte,
                        "modele" to modele, // null = ouvre l'onglet Nouveautés
                    ),
                )
                .build(),
        )
    }

    /**
     * Pose les rappels de retrait des modèles suivis.
     *
     * `ExistingWorkPolicy.KEEP` : un rappel déjà posé n'est pas remplacé.
     */
    fun programmeRappels(ctx: Context, n: NouveautesFichier, suivis: Set<String>) {
        val wm = WorkManager.getInstance(ctx)
        val maintenant = LocalDateTime.now()
        for ((entree, quand) in ReglesSuivi.rappelsRetrait(n, suivis, LocalDate.now())) {
            // On annonce à 9 h, pas à minuit ; une heure passée part dans la minute.
            val heure = quand.atTime(9, 0)
            // A reminder whose 9:00 is already past is posted one minute from now. This keeps the
            // delay positive.
            val quandPose = if (heure.isBefore(maintenant)) maintenant.plusMinutes(1) else heure

            // There is one unique work name per entry key, with KEEP. Running this every cycle
            // neither duplicates a reminder nor pushes it back.
            wm.enqueueUniqueWork(
                "retrait-${entree.cle}",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<NotificationDifferee>()
                    .setInitialDelay(Duration.between(maintenant, quandPose).toMillis(), TimeUnit.MILLISECONDS)
                    .setInputData(
                        workDataOf(
                            "titre" to "Bientôt retiré",
                            "texte" to ReglesSuivi.texteRappel(entree, quand),
                            "modele" to entree.modele.id,
                        ),
                    )
                    .build(),
            )
        }
    }

    /**
     * Poste la notification. **Vérifie la permission elle-même** : sans
     * elle, rien n'est posté.
     */
    fun notifie(ctx: Context, titre: String, texte: String, modele: String?) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val cible = if (modele != null) "fiche:$modele" else "nouveaux"
        // The request code comes from the target. Different targets get distinct PendingIntents,
        // and the same target reuses one, with its extras updated.
        val ouvre = PendingIntent.getActivity(
            ctx,
            cible.hashCode(),
            Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("alerte", cible),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notif = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(titre)
            .setContentText(texte.lineSequence().first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setContentIntent(ouvre)
            .setAutoCancel(true)
            .build()

        // The id comes from title and text. An identical alert replaces the one already shown
        // instead of stacking.
        NotificationManagerCompat.from(ctx).notify((titre + texte).hashCode(), notif)
    }
}
