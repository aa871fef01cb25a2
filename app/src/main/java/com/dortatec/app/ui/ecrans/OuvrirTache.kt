package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.MagasinReglages
import com.dortatec.app.donnees.Tache

/** Enregistre la tâche choisie comme tâche d'ouverture. */
internal suspend fun ouvrirTache(magasin: MagasinReglages, tache: Tache) =
    magasin.tacheOuverture(tache.id)
