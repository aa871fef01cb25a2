package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.MagasinReglages

/** Enregistre le réglage des tâches provisoires. */
internal suspend fun definirProvisoires(magasin: MagasinReglages, valeur: Boolean) =
    magasin.provisoires(valeur)
