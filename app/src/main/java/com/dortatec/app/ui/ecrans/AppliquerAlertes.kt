package com.dortatec.app.ui.ecrans

import android.content.Context

import com.dortatec.app.donnees.MagasinReglages
import com.dortatec.app.donnees.Reglages
import com.dortatec.app.donnees.ReglagesAlertes
import com.dortatec.app.fond.PlanificationAlertes
import com.dortatec.app.fond.SuiviFond

/** Applique une mutation des alertes puis active ou désactive la planification selon le
 * résultat de cette mutation sur les réglages donnés. */
internal suspend fun appliquerAlertes(
    magasin: MagasinReglages,
    f: (ReglagesAlertes) -> ReglagesAlertes,
    reglages: Reglages,
    ctx: Context,
) {
    magasin.alertes(f)
    // f runs a second time here on the passed snapshot, so it must be pure; scheduling follows
    // that snapshot, not the store. The same job runs the follow check, so it stays while a follow is on.
    if (f(reglages.alertes).actives || SuiviFond.actif(reglages)) PlanificationAlertes.active(ctx)
    else PlanificationAlertes.desactive(ctx)
}
