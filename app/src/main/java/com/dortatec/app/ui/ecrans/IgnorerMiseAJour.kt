package com.dortatec.app.ui.ecrans

import com.dortatec.app.App
import com.dortatec.app.donnees.VersionApk

/** Marque cette version comme ignorée dans les réglages. */
internal suspend fun ignorerMiseAJour(v: VersionApk) {
    // Only versionCode is passed, so ignoring is keyed on that code alone.
    App.instance.reglages.majIgnoree(v.versionCode)
}
