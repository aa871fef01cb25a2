package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.MagasinReglages

/** Enregistre le réglage « serre ». */
internal suspend fun definirSerre(magasin: MagasinReglages, valeur: Boolean) =
    magasin.serre(valeur)
