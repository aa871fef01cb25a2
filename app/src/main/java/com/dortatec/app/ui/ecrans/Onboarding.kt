package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.pager.PagerState
import com.dortatec.app.App
import com.dortatec.app.donnees.Palier

/**
 * No upper bound is checked here; the target is always the current page plus one.
 */
private suspend fun pageSuivante(pages: PagerState) = pages.animateScrollToPage(pages.currentPage + 1)

/**
 * Both arguments null: the machine starts without a Palier.
 */
private suspend fun lancerMachine() = App.instance.reglages.maMachine(null, null)
private suspend fun lancerMachineAvec(p: Palier) = App.instance.reglages.maMachine(p.utile, p.id)
private suspend fun ouvrirTache(id: String) = App.instance.reglages.tacheOuverture(id)
