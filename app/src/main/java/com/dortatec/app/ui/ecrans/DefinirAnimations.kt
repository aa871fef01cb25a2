package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.MagasinReglages

/** Enregistre le réglage des animations. */
internal suspend fun definirAnimations(magasin: MagasinReglages, valeur: Boolean) =
    magasin.animations(valeur)
