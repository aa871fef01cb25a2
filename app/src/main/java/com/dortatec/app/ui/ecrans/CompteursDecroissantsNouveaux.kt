package com.dortatec.app.ui.ecrans

/** Compteurs triés du plus au moins fréquent. */
internal val ordreCompteursNouveaux = compareByDescending<Map.Entry<String, Int>> { it.value }
