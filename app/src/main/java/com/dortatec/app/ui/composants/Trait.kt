package com.dortatec.app.ui.composants

/** Style de trait : plein, pointillé ou double. */
enum class Trait { Plein, Pointille, Double }
