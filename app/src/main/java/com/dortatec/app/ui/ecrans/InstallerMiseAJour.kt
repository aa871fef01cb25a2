/*
 * Suspending wrapper that hands the context and version straight to MiseAJour.installe and adds no
 * logic of its own.
 */
package com.dortatec.app.ui.ecrans

import android.content.Context
import com.dortatec.app.donnees.MiseAJour
import com.dortatec.app.donnees.VersionApk

internal suspend fun installerMiseAJour(ctx: Context, v: VersionApk) {
    MiseAJour.installe(ctx, v)
}
