package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.MagasinReglages

/** Active ou coupe le refus du comptage. */
suspend fun appliquerNeCompterPas(magasin: MagasinReglages, v: Boolean) {
    // True turns the counting refusal on, false turns it off.
    magasin.neCompterPas(v)
}
