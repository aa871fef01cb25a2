package com.dortatec.app.ui.ecrans

/** Compteurs triés du plus au moins fréquent. */
internal val ordreCompteursSuivis = compareByDescending<Map.Entry<String, Int>> { it.value }
