package com.dortatec.app.ui.composants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.EvenementCalendrier
import com.dortatec.app.donnees.Guide
import com.dortatec.app.donnees.NouveauModele
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.ui.theme.QI
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Quand vrai, la fiche de chaque carte prend toute la hauteur restante.
private val LocalEtirer = staticCompositionLocalOf { false }

@Composable
private fun CarteRetraits(
    retraits: List<EvenementCalendrier>,
    maintenant: ZonedDateTime,
    modifier: Modifier,
) {
    CarteAujourdhui(
        titre = "Retraits calendaires",
        couleur = QI.cyan,
        lien = "Plages de calme >",
        modifier = modifier,
        surLien = {},
    ) {
        Text(
            "Dates clés qui font bouger le calendrier",
            color = QI.chrome,
            style = MaterialTheme.typography.bodySmall,
        )
        // Content sits at the top when the sheet is stretched. Otherwise it is centred, which only
        // shows if the column has spare height.
        Column(
            verticalArrangement = if (LocalEtirer.current) Arrangement.Top else Arrangement.Center,
        ) {
            // At most two events are shown. Each date is converted to the device's time zone and
            // formatted in French, giving something like "5 janv.".
            retraits.take(2).forEach { e ->
                val d = DateTimeFormatter.ofPattern("d MMM")
                    .withLocale(Locale.FRANCE)
                    .format(e.debut.withZoneSameInstant(ZoneId.systemDefault()))
                // Any category not listed here gets the neutral message.
                val etat = when (e.categorie) {
                    "suspension_rs" -> "Votre voix n'est pas comptée"
                    "support_feminin_au_depart" -> "Votre voix part d'une base favorable"
                    "support_feminin_nouveau" -> "Votre voix remonte dans le classement"
                    else -> "Votre score ne change pas"
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The text column takes the width the date leaves over, so a long title wraps
                    // instead of pushing the date off the row.
                    Column(Modifier.weight(1f)) {
                        Text(e.titre, color = QI.papier, style = MaterialTheme.typography.bodyMedium)
                        Text(etat, color = nuanceEtat(e.categorie),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // An event with status "en_cours" shows "cours" in place of its date.
                    Text(
                        if (e.statut == "en_cours") "cours" else d,
                        color = QI.chrome,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun CarteSuivis(
    f: NouveautesFichier?,
    maintenant: ZonedDateTime,
    modifier: Modifier,
) {
    CarteAujourdhui(
        titre = "Modèles à surveiller",
        couleur = QI.jaune,
        lien = "Nouveautés IA >",
        modifier = modifier,
        surLien = {},
    ) {
        Text(
            "Les bons modèles, une fois testés, rejoignent Firmin",
            color = QI.chrome,
            style = MaterialTheme.typography.bodySmall,
        )
        val mod = Modifier.fillMaxWidth().padding(top = 5.dp)
        val sousTitre: @Composable (String, Color) -> Unit = { t, c ->
            Text(t, color = c, style = MaterialTheme.typography.labelMedium)
        }
        Column(
            verticalArrangement = if (LocalEtirer.current) Arrangement.Top else Arrangement.Center,
        ) {
            // Seulement les modèles récents encore à deviner, au plus trois.
            val indications = (f?.carteNouveautes?.prochains ?: emptyList())
                .filter { it.evalue && !it.classe && !it.attendu && it.demi >= 5 }
                .take(3)
            // The placeholder is also shown when f or its list is null.
            if (indications.isEmpty()) {
                Text(
                    "Pas de nouvelle annonce récente à deviner pour cet appareil",
                    color = QI.chrome,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = mod,
                )
            } else {
                // Models with a null or empty name are skipped, so fewer than three lines can
                // appear, even none, without the placeholder.
                indications.forEach { it.nom?.takeIf { n -> n.isNotEmpty() }?.let { nom ->
                    sousTitre(nom, QI.papier)
                } }
            }
        }
    }
}

@Composable
private fun CarteGuideConseille(g: Guide, nombre: Int, modifier: Modifier) {
    CarteAujourdhui(
        titre = "Guide du jour",
        couleur = QI.fuchsia,
        lien = "Tous les guides >",
        modifier = modifier,
        surLien = {},
    ) {
        Text(
            "Sur les $nombre que je t'ai préparés, on t'en conseille un pour toi",
            color = QI.chrome,
            style = MaterialTheme.typography.bodySmall,
        )
        Column(
            verticalArrangement = if (LocalEtirer.current) Arrangement.Top else Arrangement.Center,
        ) {
            Text(g.titreCourt, color = QI.menthe, style = MaterialTheme.typography.labelMedium)
            Text(g.titre, color = QI.papier, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 3.dp))
        }
    }
}

/**
 * Shared frame for every card: a coloured tab, then a sheet holding the content and a link at the
 * bottom.
 */
@Composable
private fun CarteAujourdhui(
    titre: String,
    couleur: Color,
    lien: String,
    modifier: Modifier,
    surLien: () -> Unit,
    contenu: @Composable () -> Unit,
) {
    Column(modifier) {
        // The 2 dp offset moves the tab down onto the sheet's top edge without changing the space
        // it takes in the layout.
        Onglet(titre, couleur, Modifier.padding(start = 12.dp).offset(y = 2.dp))
        // When stretching, the sheet takes all height left under the tab. Otherwise it keeps its
        // content height.
        Fiche(
            Modifier.fillMaxWidth().then(if (LocalEtirer.current) Modifier.weight(1f) else Modifier),
            4.dp,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                contenu()
                LienFleche(lien, Modifier.padding(top = 4.dp), surLien)
            }
        }
    }
}

@Composable
private fun Filet() {
    // A 1 dp rule in cyan at 60 % opacity, spanning the full width.
    Box(Modifier.fillMaxWidth().height(1.dp).background(QI.cyan.copy(alpha = 0.6f)))
}

/**
 * Rank 1 gives "Classé 1er" and rank 3 gives "Classé 3e". A null rank gives "Classé", and an
 * unknown status means waiting for measurements.
 */
private fun statut(n: NouveauModele): Pair<String, Color> = when (n.statut) {
    "classe" -> (n.rang?.let { "Classé ${if (it == 1) "1er" else "${it}e"}" } ?: "Classé") to QI.menthe
    "provisoire" -> "Score provisoire" to QI.jaune
    "historique" -> "Historique" to QI.chrome
    else -> "En attente de mesures" to QI.papier
}
