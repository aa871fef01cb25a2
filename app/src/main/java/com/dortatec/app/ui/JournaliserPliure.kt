package com.dortatec.app.ui

import android.util.Log
import androidx.compose.runtime.State

/** Journalise la pliure courante. */
suspend fun journaliserPliure(pliure: State<Pliure>) {
    // Debug-level log under the "DortaTec" tag; it only records and changes nothing.
    Log.d("DortaTec", "Pliure : ${pliure.value}")
}
