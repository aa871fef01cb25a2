package com.dortatec.app.ui.composants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dortatec.app.App
import com.dortatec.app.donnees.GuidesFichier
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.logique.Aujourdhui
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import java.time.ZonedDateTime

private val ROSE = QI.tache("agents")

// Tells a card that it is laid out in a row and should stretch to the row's height.
private val LocalEtirer: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The "Aujourd'hui" block: the heading, the intro line and the day's cards, laid out in one
 * column or, from 560 dp wide, in two.
 */
@Composable
fun BlocAujourdhui(modifier: Modifier = Modifier) {
    val ui = LocalUi.current
    // Null until the depot answers, and loaded again whenever the edition changes.
    val nouveautes by produceState<NouveautesFichier?>(null, ui.edition.edition) {
        value = App.instance.depot.nouveautes()
    }
    val guides by produceState<GuidesFichier?>(null, ui.edition.edition) {
        value = App.instance.depot.guides()
    }
    // Taken once and kept across recompositions, so the removals and the guide are computed
    // against the same instant.
    val maintenant = remember { ZonedDateTime.now() }
    // Copied to a local so the null checks below can smart-cast; the delegated state property
    // cannot be smart-cast.
    val f = nouveautes
    val retraits = f?.let { Aujourdhui.prochainsRetraits(it.calendrier.aVenir, maintenant) } ?: emptyList()
    val guide = guides?.let { Aujourdhui.guideConseille(it.guides, maintenant) }

    // The cards to show, in order; each one is drawn with the modifier its slot gives it.
    val cartes = buildList<@Composable (Modifier) -> Unit> {
        f?.takeIf { it.nouveaux.isNotEmpty() }?.let { n -> add { m -> CarteNouveaux(n, m) } }
        if (retraits.isNotEmpty()) add { m -> cartesRetraits(retraits, maintenant, m) }
        // Always added, even while the news file is still null, so the block is never empty.
        add { m -> cartesNouveautes(f, maintenant, m) }
        guide?.let { g -> add { m -> carteGuide(g, guides, m) } }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "AUJOURD'HUI",
            style = Texte.titre(20),
            modifier = Modifier.semantics { heading() },
        )
        Text(
            "Ce qui est nouveau sur QUELLE IA cette semaine, et ce qui vous concerne.",
            style = Texte.petit.copy(color = QI.encre2),
        )
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            if (maxWidth >= 560.dp) {
                // Two columns: the cards go two by two, and the cards of a row stretch to the
                // height of the taller one.
                Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    // Only cards drawn in this two-column layout see true.
                    CompositionLocalProvider(LocalEtirer provides true) {
                        cartes.chunked(2).forEach { ligne ->
                            Row(
                                Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The row's intrinsic max height plus fillMaxHeight makes both
                                // cards as tall as the taller one.
                                ligne.forEach { it(Modifier.weight(1f).fillMaxHeight()) }
                                // With an odd count the last row holds one card, e.g. 3 cards give
                                // rows of 2 and 1; the filler takes the second weight so that card
                                // keeps half the width instead of spanning the row.
                                if (ligne.size == 1) Box(Modifier.weight(1f)) // empty column: alignment
                            }
                        }
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    cartes.forEach { it(Modifier.fillMaxWidth()) }
                }
            }
        }
    }
}
