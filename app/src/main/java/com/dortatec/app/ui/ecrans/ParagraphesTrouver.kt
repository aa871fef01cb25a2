/*
 * Holds two fixed help paragraphs as composable lambdas with a LazyItemScope receiver, so a lazy
 * list can pass them directly to its item calls; each one draws Paragraphe in the QI.encre2
 * colour.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.theme.QI

@Suppress("ktlint", "detekt")
object ParagraphesTrouver {

    @JvmField
    val paragrapheQuestions: @Composable LazyItemScope.() -> Unit = {
        Paragraphe(
            texte = "Répondez à quatre questions, l'appli applique une règle simple et publique. " +
                    "Vous pouvez changer vos réponses à tout moment.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            couleur = QI.encre2,
        )
    }

    /**
     * Uses 16dp padding on all four sides, so it sits further from neighbouring items than the
     * questions paragraph.
     */
    @JvmField
    val paragrapheRecommandation: @Composable LazyItemScope.() -> Unit = {
        Paragraphe(
            texte = "Dites d'abord ce que vous voulez faire, la recommandation s'affiche aussitôt.",
            modifier = Modifier.padding(16.dp),
            couleur = QI.encre2,
        )
    }
}
