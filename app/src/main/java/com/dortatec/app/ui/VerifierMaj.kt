package com.dortatec.app.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.dortatec.app.App
import com.dortatec.app.donnees.MiseAJour
import kotlinx.coroutines.flow.first

/** Vérifie une mise à jour ; la date de vérification est enregistrée dans les réglages,
 * puis la demande forcée est levée. */
suspend fun verifierMaj(app: App, activite: Activity, majForcee: MutableState<Boolean>?) {
    val r = app.reglages.flux.first()
    // True is passed only when a forced check was requested; the callback saves each new check
    // date.
    MiseAJour.verifie(activite, 1353, r.majIgnoree, r.majVerifiee, majForcee?.value == true) { app.reglages.majVerifiee(it) }
    majForcee?.value = false
}
