package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.lazy.LazyListState

/** Défile jusqu’au bloc de l’étape [i]. */
internal suspend fun defileVersBloc(etat: LazyListState, premierBloc: Int, i: Int) {
    // The list index is offset by premierBloc, so premierBloc 3 with step 2 scrolls to item 5.
    etat.animateScrollToItem(premierBloc + i)
}
