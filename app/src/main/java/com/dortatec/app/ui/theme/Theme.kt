/*
 * Wraps the app content in a Material 3 theme made from QI colours. It also supplies three
 * composition locals: animation durations, the dense-layout flag and the default text style.
 * Switching animations off provides durations of zero instead of leaving the local out, so readers
 * of LocalMouvement always get a value. Outside this theme the defaults are the animated durations
 * and a non-dense layout.
 */
package com.dortatec.app.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** Les durées d'animation en cours ; toutes à 0 quand les animations sont coupées. */
val LocalMouvement = staticCompositionLocalOf { Mouvement(150, 300, 450) }

/** Affichage serré (réglage de densité). */
val LocalSerre = staticCompositionLocalOf { false }

/**
 * Le thème de l'appli : couleurs QI, texte en Montserrat, mouvement et densité réglés.
 */
@Composable
fun DortaTecTheme(animations: Boolean, serre: Boolean, content: @Composable () -> Unit) {
    // Light scheme only, so every Material component reads these QI colours whatever the system
    // setting.
    val couleurs = lightColorScheme(
        primary = QI.encre, onPrimary = QI.papier,
        secondary = QI.jaune, onSecondary = QI.encre,
        background = QI.kraft, onBackground = QI.encre,
        surface = QI.papier, onSurface = QI.encre,
        surfaceVariant = QI.chrome, onSurfaceVariant = QI.encre2,
        error = QI.rouge,
    )
    MaterialTheme(colorScheme = couleurs) {
        // Provided inside MaterialTheme so that Texte.corps replaces the text style MaterialTheme
        // provides itself. These locals are static, so a change to `animations` or `serre`
        // recomposes the whole content.
        CompositionLocalProvider(
            LocalMouvement provides if (animations) Mouvement(150, 300, 450) else Mouvement(0, 0, 0),
            LocalSerre provides serre,
            LocalTextStyle provides Texte.corps,
            content = content,
        )
    }
}
