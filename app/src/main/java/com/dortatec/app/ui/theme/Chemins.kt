package com.dortatec.app.ui.theme

import android.util.Log
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

object Chemins {
    // Un tracé (chaîne `d` SVG) n'est parcouru qu'une fois → cache simple par valeur du `d`.
    // Accès synchronisé.
    private val cache = HashMap<String, Path>()

    // Un `d` illisible ne lève pas : on log le tracé en cause et on rend un Path VIDE.
    fun de(d: String): Path = synchronized(cache) {
        // A failed parse also caches the empty Path, so a bad `d` is logged only once. Every call
        // returns the same Path instance, and the cache is never emptied.
        cache.getOrPut(d) {
            runCatching { PathParser().parsePathString(d).toPath() }
                .onFailure { err ->
                    Log.w("DortaTec", "Tracé illisible : « ${d.take(40)} » (${err.message})")
                }
                .getOrElse { Path() }
        }
    }
}
