/*
 * Copies each back-gesture event's progress into an animatable float, so whatever reads that float
 * follows the gesture as it moves.
 */
package com.dortatec.app.ui

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.flow.FlowCollector

/** Reporte la progression du geste de retour dans l'animation. */
internal class ProgresRetourCollector(private val progres: Animatable<Float, AnimationVector1D>) :
    FlowCollector<BackEventCompat> {
    /**
     * snapTo sets the value at once and stops any running animation, so there is no easing lag.
     */
    override suspend fun emit(value: BackEventCompat) = progres.snapTo(value.progress)
}
