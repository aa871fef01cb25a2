package com.dortatec.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Pilote l'affichage du FAB d'une liste selon le défilement,
 * via une connexion de "nested scroll".
 */
class DefilementFab : NestedScrollConnection {
    var visible by mutableStateOf(true)

    /**
     * Moves within 6 px either way leave visibility unchanged, which avoids flicker on slight
     * movements.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Défilement vers la fin de la liste : on masque le FAB.
        if (available.y < -6f) visible = false
        // Défilement vers le début de la liste : on réaffiche le FAB.
        else if (available.y > 6f) visible = true
        // Consumes nothing, so the list still scrolls by the full amount.
        return Offset.Zero
    }
}
