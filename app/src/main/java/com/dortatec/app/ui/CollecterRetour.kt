package com.dortatec.app.ui

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow

/** Suit le geste de retour via un [Animatable] ; le remet à 0 quand le geste se termine. */
suspend fun Flow<BackEventCompat>.collecterRetour(
    nav: Navigateur,
    progres: Animatable<Float, AnimationVector1D>,
) {
    // Progress is reset to 0 on every exit path (confirmed, cancelled or failed), so the animation
    // never stays partway.
    try {
        // collect returns only when the flow completes, which is the confirmed gesture.
        collect { evenement -> progres.snapTo(evenement.progress) }
        // Geste confirmé : retour arrière.
        nav.retour()
    } catch (e: CancellationException) {
        // Geste annulé : la progression est remise à 0, l'annulation n'est pas propagée.
        progres.snapTo(0f)
        return
    } catch (e: Throwable) {
        progres.snapTo(0f)
        throw e
    }
    progres.snapTo(0f)
}
