package com.dortatec.app.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.geometry.Rect
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker

/** Pli de l'écran : ses bornes, son orientation et l'état de l'appareil. */
data class Pliure(
    /** Zone de la pliure, en pixels dans l'espace de la fenêtre. */
    val bornes: Rect,
    /** Pliure verticale vs horizontale. */
    val verticale: Boolean,
    /** Demi-ouvert. */
    val demiPliee: Boolean,
    /** La pliure sépare la fenêtre en deux zones. */
    val separe: Boolean,
) {
    /** Pli horizontal, appareil à demi plié ou écrans séparés. */
    val table: Boolean get() = !verticale && (demiPliee || separe)
}

/**
 * Expose la géométrie de pliure du périphérique (Jetpack WindowManager),
 * ou `null` quand il n'y en a pas.
 */
@Composable
fun rememberPliure(activite: Activity): State<Pliure?> = produceState<Pliure?>(null, activite) {
    /**
     * Starts at null until the first layout arrives. Collection restarts when activite changes and
     * stops when this leaves composition.
     */
    WindowInfoTracker.getOrCreate(activite).windowLayoutInfo(activite).collect { info ->
        value = info.displayFeatures
            .filterIsInstance<FoldingFeature>()
            .firstOrNull()
            ?.let { f ->
                val b = f.bounds
                Pliure(
                    bornes = Rect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat()),
                    verticale = f.orientation == FoldingFeature.Orientation.VERTICAL,
                    demiPliee = f.state == FoldingFeature.State.HALF_OPENED,
                    separe = f.isSeparating
                )
            }
    }
}
