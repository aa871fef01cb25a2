package com.dortatec.app.ui

import androidx.compose.foundation.lazy.LazyListState

/** Remonte en douceur la liste de la section [cle] jusqu'à son premier élément. */
internal suspend fun defilerVers(defil: EtatsDefilement, cle: String) {
    // Suspends until the scroll animation ends or is cancelled.
    defil.liste(cle).animateScrollToItem(0)
}
