package com.dortatec.app.ui.theme

// Durées d'animation ; une durée standard à 0 coupe le mouvement.

data class Mouvement(val rapide: Int, val standard: Int, val rangement: Int) {
    /**
     * Only standard decides, so rapide or rangement above 0 with standard at 0 still turns motion
     * off.
     */
    val actif: Boolean get() = standard > 0
}
