package com.dortatec.app.ui.composants

import com.dortatec.app.ui.Ui

class BlocAujourdhuiCarteSuivisComparator(private val ui: Ui) : Comparator<String> {
        override fun compare(a: String, b: String): Int {
            // An id missing from modeles sorts by the id itself, among the names.
            val la = ui.modeles[a]?.nom ?: a
            val lb = ui.modeles[b]?.nom ?: b
            return compareValues(la, lb)
        }
    }
