package com.dortatec.app.donnees

import android.os.Build
import com.dortatec.app.App
import java.net.HttpURLConnection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * En-têtes HTTP communs aux appels réseau de l'app.
 *
 * Le User-Agent a la forme « DORTATEC/<version> (Android <os>; build <code>) », la version
 * Android étant réduite à son numéro. L'opposition « ne pas être compté » (Sec-GPC: 1) est
 * jointe automatiquement quand elle est activée. Le contexte DORTATEC-Contexte est ajouté
 * quand l'appelant le fournit.
 */
object EnTetes {
    const val FOND = "fond"
    const val OUVERTURE = "ouverture"

    val USER_AGENT: String by lazy {
        userAgent("1.8.1-debug", Build.VERSION.RELEASE, 1353)
    }

    /**
     * Version de système publiée dans le User-Agent : au plus quatre composantes numériques
     * en tête de `release`, « 0 » si aucune.
     */
    fun versionSysteme(release: String?): String =
        Regex("^\\d+(\\.\\d+){0,3}").find(release.orEmpty().trim())?.value ?: "0"

    fun userAgent(versionName: String, release: String?, versionCode: Int): String =
        "DORTATEC/$versionName (Android ${versionSysteme(release)}; build $versionCode)"

    /**
     * En-têtes d'un appel réseau, `contexte` étant absent si inconnu et `opposition` l'état du
     * réglage « ne pas être compté » (Sec-GPC). Pure, donc testable hors Android.
     */
    fun pour(contexte: String?, opposition: Boolean, userAgent: String = USER_AGENT): Map<String, String> = buildMap {
        put("User-Agent", userAgent)
        if (contexte != null) put("DORTATEC-Contexte", contexte)
        if (opposition) put("Sec-GPC", "1")
    }

    /** Lecture bloquante du réglage « ne pas être compté » ; faux en cas d'échec. */
    private fun opposition(): Boolean = try {
        // Blocks the calling thread until the settings flow emits once. Any failure, including an
        // unset App.instance, means Sec-GPC is not sent, so the request itself never fails here.
        runBlocking { App.instance.reglages.flux.first().neCompterPas }
    } catch (_: Throwable) {
        false
    }

    fun applique(c: HttpURLConnection, contexte: String? = null) {
        // Must run before the connection is opened, since setRequestProperty throws once
        // connected. It also replaces any earlier value under the same name.
        for ((nom, valeur) in pour(contexte, opposition())) c.setRequestProperty(nom, valeur)
    }
}
