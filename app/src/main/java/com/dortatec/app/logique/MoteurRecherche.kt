/*
 * Runs a search engine inside a hidden WebView that lives as long as this singleton. prepare loads
 * both script assets into a blank page, then builds the index in a page global from the
 * repository's index data. cherche and exemples each wait for prepare, call a page function on the
 * main thread, and decode the reply twice: once for the JSON string that evaluateJavascript
 * returns, and once for the JSON inside it. vue and pret are set by prepare and cleared by oublie,
 * after which the next call builds a new page.
 */
package com.dortatec.app.logique

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dortatec.app.App
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Le moteur de recherche Dortatec, exécuté sur l'appareil.
 *
 * Une page WebView cachée charge le noyau (secours/recherche/noyau.js) et l'application
 * (secours/recherche/appli.js), y prépare l'index de recherche, puis répond aux requêtes.
 */
object MoteurRecherche {

    /**
     * Unknown keys sent by the page are ignored, so the page can send extra fields without
     * breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private var vue: WebView? = null
    /**
     * Holds the outcome of the first preparation, so later callers wait on it instead of building
     * a second page.
     */
    private var pret: CompletableDeferred<Boolean>? = null
    /**
     * The lock is held across the await, so concurrent first calls are serialized and all get the
     * same outcome.
     */
    private val verrou = Mutex()

    /** Ce que devinent l'intention et l'analyse du moteur. */
    @Serializable
    data class Analyse(
        val intention: String = "",
        val page: String = "",
        val titre: String = "",
        val phrase: String? = null,
        val liens: List<Lien> = emptyList(),
    )

    @Serializable
    data class Lien(val n: String, val u: String)

    @Serializable
    data class Resultat(val t: String, val n: String, val u: String, val s: String? = null)

    @Serializable
    data class Groupe(val type: String, val libelle: String, val resultats: List<Resultat> = emptyList())

    @Serializable
    data class Reponse(
        val question: Boolean = false,
        val analyse: Analyse? = null,
        val groupes: List<Groupe> = emptyList(),
        val liees: List<String> = emptyList(),
    )

    /** Millisecondes mises à charger l'index. */
    @Volatile
    var dureeChargement: Long = 0

    /** Prépare une page WebView cachée et y déverse l'index. Idempotent et sérialisé. */
    private suspend fun prepare(ctx: Context): Boolean = verrou.withLock {
        // A false outcome stays cached here until oublie clears pret.
        pret?.let { return@withLock it.await() }
        val fin = CompletableDeferred<Boolean>()
        pret = fin
        val index = App.instance.depot.indexRecherche()
        val depot = App.instance.depot
        val noyau = depot.lisAsset("secours/recherche/noyau.js")
        val appli = depot.lisAsset("secours/recherche/appli.js")
        // Clearing pret here lets a later call try again once the assets or index exist.
        if (index == null || noyau == null || appli == null) {
            fin.complete(false); pret = null; return@withLock false
        }
        // The WebView is created, configured and loaded on the main thread.
        withContext(Dispatchers.Main) {
            val debut = System.currentTimeMillis()
            val wv = WebView(ctx.applicationContext)
            wv.settings.apply {
                javaScriptEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                blockNetworkLoads = true
            }
            vue = wv
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // The index text is pasted into the script as it is, so it must be a valid
                    // JavaScript expression. A null or "null" reply counts as failure.
                    val code = "(function(){ QI_PREP = prepare($index, null); return QI_PREP.entrees.length; })()"
                    view.evaluateJavascript(code) { r ->
                        dureeChargement = System.currentTimeMillis() - debut
                        fin.complete(r != null && r != "null")
                    }
                }
            }
            // Both scripts share one inline script tag, so appli.js can see what noyau.js defines.
            wv.loadDataWithBaseURL("about:blank", "<!doctype html><meta charset=utf-8><script>$noyau\n$appli</script>", "text/html", "utf-8", null)
        }
        fin.await()
    }

    /** Cherche [q]. Retourne la réponse déjà structurée, ou null si le moteur ne répond pas. */
    suspend fun cherche(ctx: Context, q: String): Reponse? {
        if (!prepare(ctx)) return null
        val wv = vue ?: return null
        // JSON-encoding the query turns it into a valid JavaScript string literal. For example,
        // a"b becomes "a\"b".
        val litteral = json.encodeToString(q)
        val r = withContext(Dispatchers.Main) {
            CompletableDeferred<String?>().also { dfd ->
                wv.evaluateJavascript("qiCherche($litteral)") { dfd.complete(it) }
            }
        }.await() ?: return null
        // The first decode unwraps the JSON string from evaluateJavascript, and the second parses
        // the engine's response. Any failure gives null.
        val texte = runCatching { json.decodeFromString<String>(r) }.getOrNull() ?: return null
        return runCatching { json.decodeFromString<Reponse>(texte) }.getOrNull()
    }

    /** Les exemples fournis par le moteur, ou une liste vide s'il ne répond pas. */
    suspend fun exemples(ctx: Context): List<String> {
        if (!prepare(ctx)) return emptyList()
        val wv = vue ?: return emptyList()
        val r = withContext(Dispatchers.Main) {
            kotlinx.coroutines.CompletableDeferred<String?>().also { dfd ->
                wv.evaluateJavascript("qiExemples()") { dfd.complete(it) }
            }
        }.await() ?: return emptyList()
        val texte = runCatching { json.decodeFromString<String>(r) }.getOrNull() ?: return emptyList()
        return runCatching { json.decodeFromString<List<String>>(texte) }.getOrElse { emptyList() }
    }

    /** Libère la page WebView ; la prochaine recherche prépare de nouveau l'index. */
    fun oublie() { vue?.destroy(); vue = null; pret = null }
}
