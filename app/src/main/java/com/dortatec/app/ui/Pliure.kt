package com.dortatec.app.ui

import androidx.compose.ui.geometry.Rect

/** Pli de l'écran : ses bornes, son orientation et l'état de l'appareil. */
data class Pliure(
    val bornes: Rect,
    val verticale: Boolean,
    val demiPliee: Boolean,
    val separe: Boolean,
) {
    /** Pli horizontal, appareil à demi plié ou écrans séparés. */
    val table: Boolean get() = !verticale && (demiPliee || separe)
}
