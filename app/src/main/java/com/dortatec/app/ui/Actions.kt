package com.dortatec.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Actions sortantes exécutées par l'appareil pour le compte de l'activité.
 */
class Actions(private val activite: Activity) {

    /**
     * Ouvre un lien dans un onglet Internet intégré (Custom Tabs). Les chemins
     * relatifs sont rattachés au site ; en cas d'échec, le lien part vers
     * l'application qui gère l'intent VIEW.
     */
    fun lien(url: String) {
        val absolue = if (url.startsWith("/")) "https://appli.example$url" else url
        // Any exception from building or launching the tab triggers the fallback; an exception
        // from the fallback's startActivity reaches the caller.
        runCatching {
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(0xFFF3EADB.toInt())
                        .build()
                )
                .setShowTitle(true)
                .build()
                .launchUrl(activite, Uri.parse(absolue))
        }.getOrElse {
            // Échec de l'onglet intégré : repli sur l'intent VIEW.
            activite.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(absolue)))
        }
    }

    val contexte get() = activite

}
