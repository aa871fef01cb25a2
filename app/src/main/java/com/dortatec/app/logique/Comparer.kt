package com.dortatec.app.logique

import com.dortatec.app.donnees.ScoreGeneral
import com.dortatec.app.donnees.ScoreTache

/** Marge du score général. */
fun ScoreGeneral.marge(): Marge = Marge(score, bas, haut, provisoire)

/** Marge du score d’une tâche. */
fun ScoreTache.marge(): Marge = Marge(score, bas, haut, provisoire)
