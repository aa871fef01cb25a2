/*
 * Runs the inline scripts of a page loaded by loadDataWithBaseURL with Rhino, and answers
 * evaluateJavascript in that page's scope.
 */
package com.dortatec.app

import android.webkit.ValueCallback
import android.webkit.WebView
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in (stubs/) : le moteur de script d'une WebView. Sous Robolectric, une WebView n'exécute
 * aucun script ; cette ombre exécute avec Mozilla Rhino les scripts en ligne de la page chargée
 * par loadDataWithBaseURL, puis signale onPageFinished au WebViewClient, et exécute
 * evaluateJavascript dans la même page en rendant au rappel le résultat encodé en JSON
 * ("null" si le script ne rend rien ou échoue), comme une vraie WebView.
 * À déclarer par @Config(shadows = [OmbreWebView::class]) ou robolectric.properties.
 */
@Implements(WebView::class)
class OmbreWebView : ShadowWebView() {

    @RealObject
    lateinit var vue: WebView

    /** La portée globale de la page chargée ; null avant le premier chargement. */
    private var page: Scriptable? = null

    @Implementation
    override fun loadDataWithBaseURL(
        baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?,
    ) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        val p = avecRhino { it.initStandardObjects() }
        p.put("window", p, p)
        page = p
        // Chaque élément <script> en ligne, dans l'ordre ; une erreur n'arrête pas les suivants.
        for (s in SCRIPT.findAll(data.orEmpty())) {
            runCatching { avecRhino { it.evaluateString(p, s.groupValues[1], "page", 1, null) } }
                .onFailure { System.err.println("OmbreWebView : $it") }
        }
        webViewClient?.onPageFinished(vue, baseUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        val p = page
        val r = if (p == null || script == null) "null" else runCatching {
            avecRhino { cx ->
                val v = cx.evaluateString(p, script, "evaluateJavascript", 1, null)
                if (v == null || v is Undefined) "null"
                else (NativeJSON.stringify(cx, p, v, null, null) as? String) ?: "null"
            }
        }.getOrElse { System.err.println("OmbreWebView : $it"); "null" }
        // A real WebView calls back later on the UI thread. Here the callback and onPageFinished
        // both run synchronously, inside the call.
        resultCallback?.onReceiveValue(r)
    }

    @Implementation
    override fun destroy() {
        page = null
        super.destroy()
    }

    private fun <T> avecRhino(bloc: (Context) -> T): T {
        val cx = Context.enter()
        try {
            // Interprété : pas de classes générées, pas de limite de taille de méthode.
            cx.optimizationLevel = -1
            cx.languageVersion = Context.VERSION_ES6
            return bloc(cx)
        } finally {
            Context.exit()
        }
    }

    private companion object {
        val SCRIPT = Regex("<script[^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL)
    }
}
