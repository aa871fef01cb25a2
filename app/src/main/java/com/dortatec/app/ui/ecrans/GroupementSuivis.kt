package com.dortatec.app.ui.ecrans

/** Groupe les identifiants par eux-mêmes, pour les compter. */
internal fun Iterable<String>.groupementSuivis() = groupingBy { it }
