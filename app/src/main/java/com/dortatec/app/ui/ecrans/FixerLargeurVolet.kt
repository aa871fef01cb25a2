package com.dortatec.app.ui.ecrans

import androidx.compose.material3.adaptive.layout.PaneExpansionState

import kotlin.math.roundToInt

/** Fixe la largeur du premier volet en pixels, arrondie à l'entier le plus proche. */
internal suspend fun fixerLargeurVolet(expansion: PaneExpansionState, premier: Float) {
    // 240.5f becomes 241; NaN throws IllegalArgumentException instead of setting a width.
    expansion.setFirstPaneWidth(premier.roundToInt())
}
