package com.dortatec.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.saveable.listSaver

/**
 * Registre des positions de défilement, indexées par clé : les listes ([liste]) et les colonnes
 * défilantes ([colonne]). [Saver] les sérialise pour rememberSaveable ; à la restauration, chaque
 * position de départ n'est reprise qu'une fois, au premier accès à sa clé.
 */
class EtatsDefilement(
    initial: Map<String, Pair<Int, Int>> = emptyMap(),
    defile: Map<String, Int> = emptyMap(),
) {
    private val listes = HashMap<String, LazyListState>()
    private val défilements = HashMap<String, ScrollState>()
    /**
     * The start maps are copied, so removing a restored key leaves the caller's maps untouched.
     */
    private val départ = HashMap(initial)
    private val départDéfile = HashMap(defile)

    /**
     * Asking twice for the same key returns the same state object.
     */
    fun liste(cle: String): LazyListState = listes.getOrPut(cle) {
        // Restauré une seule fois (puis la liste vit dans ce registre).
        val (i, décalage) = départ.remove(cle) ?: (0 to 0)
        LazyListState(i, décalage)
    }

    fun colonne(cle: String): ScrollState = défilements.getOrPut(cle) {
        ScrollState(départDéfile.remove(cle) ?: 0)
    }

    /** Oublie les positions dont la clé commence par [prefixe]. */
    fun oublie(prefixe: String) {
        // Keys are collected with filter first, because removing entries while iterating the keys
        // would throw ConcurrentModificationException.
        listes.keys.filter { it.startsWith(prefixe) }.forEach { listes.remove(it) }
        défilements.keys.filter { it.startsWith(prefixe) }.forEach { défilements.remove(it) }
    }

    companion object {
        /** Chaque position est écrite « type|clé|valeur|valeur » : `L` pour une liste, `C` pour une colonne. */
        val Saver = listSaver<EtatsDefilement, Any>(
            save = { e ->
                e.listes.map { (k, s) -> "L|$k|${s.firstVisibleItemIndex}|${s.firstVisibleItemScrollOffset}" } +
                    e.défilements.map { (k, s) -> "C|$k|${s.value}|0" }
            },
            restore = { liste ->
                val listes = HashMap<String, Pair<Int, Int>>()
                val défiles = HashMap<String, Int>()
                liste.forEach { t ->
                    val c = (t as String).split('|')
                    // Only four-field entries are read. For example, "L|fil|3|120" restores item 3
                    // at offset 120. Any type other than L is read as a column.
                    if (c.size == 4) {
                        if (c[0] == "L") listes[c[1]] = c[2].toInt() to c[3].toInt() else défiles[c[1]] = c[2].toInt()
                    }
                }
                EtatsDefilement(listes, défiles)
            },
        )
    }
}
