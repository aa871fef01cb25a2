package com.dortatec.app.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.geometry.Rect
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker

/**
 * Expose la géométrie de pliure du périphérique (Jetpack WindowManager),
 * ou `null` quand il n'y en a pas.
 */
data class Pliure(
    /** Zone de la pliure, en pixels dans l'espace de la fenêtre. */
    val bounds: Rect,
    /** Pliure verticale vs horizontale. */
    val verticale: Boolean,
    /** Demi-ouvert. */
    val demiOuvert: Boolean,
    /** La pliure sépare la fenêtre en deux zones. */
    val separante: Boolean
)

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
                    bounds = Rect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat()),
                    verticale = f.orientation == FoldingFeature.Orientation.VERTICAL,
                    demiOuvert = f.state == FoldingFeature.State.HALF_OPENED,
                    separante = f.isSeparating
                )
            }
    }
}
