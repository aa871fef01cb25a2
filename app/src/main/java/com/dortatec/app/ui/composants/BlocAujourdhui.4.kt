package com.dortatec.app.ui.composants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import kotlinx.coroutines.launch

/**
 * Les trois blocs éphémères de l'accueil, tous réglables (Réglages).
 * Chaque bloc disparaît s'il n'a rien à montrer (carte repliée, pas d'écran vide).
 */
@Composable
fun BlocAujourdhui(f: FichierLocal, ui: Ui) {
    // Bloc 1 — à l'abri dans le monde (relevé des suivis)
    if (ui.reglages.accueil.abri) {
        Carte(random("ui_abribus") + " À l'abri dans le monde", apercu = {
            Text(f.reseau?.sousTitreReseau ?: "aucun veilleur éveillé…",
                style = Texte.mono, color = f.reseau?.alerteBackendContraire ?: QI.encre2)
        }) {
            Text(f.reseau?.ligneSanitaire ?: "aucun veilleur éveillé… des suivis apparaîtront avec la première sentinelle.",
                style = Texte.corps.copy(color = QI.encre2))
            val alerte = f.reseau?.alerteBackendContraire
            if (alerte != null) {
                Spacer(Modifier.height(6.dp))
                Tampon(alerte, QI.attention)
            }
        }
    }

    // Bloc 2 — nouveaux venus (les trois premiers)
    if (ui.reglages.accueil.deniches) {
        val nouveaux = f.nouveautes
        // With no file or an empty list the whole card is skipped instead of showing an empty
        // frame.
        if (nouveaux != null && nouveaux.nouveaux.isNotEmpty()) {
            CarteNouveaux(nouveaux, ui)
        }
    }

    // Bloc 3 — l'estafette
    if (ui.reglages.accueil.estafette) {
        // Zero counts are dropped, so 3 variants and 0 names give "3 variantes"; when both are
        // zero the fallback line shows, and with no estafette the preview stays empty.
        Carte(random("ui_horloge") + " Dernière estafette", apercu = {
            f.estafette?.let { e ->
                Text(listOfNotNull(
                    e.nbVariantes.takeIf { it > 0 }?.let { "$it variantes" },
                    e.nbNoms.takeIf { it > 0 }?.let { "$it noms" }
                ).joinToString(" · ").ifEmpty { "hier, les alentours" }, style = Texte.mono)
            }
        }) {
            val e = f.estafette
            // An estafette without preview images gets the same waiting message as no estafette at
            // all.
            if (e == null || e.apercuImages.isEmpty()) {
                Text("l'estafette n'est pas encore rentrée : repassez tout à l'heure. 🦥",
                    style = Texte.corps.copy(color = QI.encre2))
            } else {
                LazyVapeur(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(2.dp)) {
                    // Keys are the image URLs themselves, so a URL repeated in apercuImages would
                    // give a lazy list two identical keys, which Compose rejects at runtime.
                    items(e.apercuImages, key = { it }) { u ->
                        ImageReseau(urlCdn = Regles.grupierImageCdn(u, 256), contentDescription = "aperçu",
                            modifier = Modifier.size(72.dp), contentScale = ContentScale.Crop)
                    }
                }
            }
        }
    }
}

/** Les trois premiers nouveaux venus, chacun avec son bouton de suivi. */
@Composable
private fun CarteNouveaux(f: NouveautesFichier, ui: Ui) {
    // This scope belongs to the composition, so a follow toggle still running is cancelled if the
    // card leaves the screen.
    val portee = rememberCoroutineScope()
    Carte(random("ui_coeur") + " Dénichés par les contributeurs", action = "voir tout" to { ui.nav.va("nouveaux") }) {
        // At most three rows, with a divider before every row except the first.
        f.nouveaux.take(3).forEachIndexed { i, m ->
            if (i > 0) Filet()
            val suivi = m.id in ui.reglages.favoris
            Row(Modifier.fillMaxWidth().heightIn(min = 52.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Column(
                    Modifier.weight(1f)
                        .clickable(role = Role.Button, onClickLabel = "ouvrir la fiche") {
                            // A model missing from ui.modeles has no detail page to open, so the
                            // tap falls back to the full list of newcomers.
                            if (m.id in ui.modeles) ui.nav.va("fiche:${m.id}") else ui.nav.va("nouveaux")
                        }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(m.nom, style = Texte.gras, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        val (li, cl) = statut(m)
                        Tampon(li, QI.encre, rotation = 0f, colorLibe = cl)
                        // Only the first ten characters of dateEntree reach the formatter, and a
                        // null publisher is dropped so no stray separator appears.
                        Text(listOfNotNull(m.editeur, Format.dateCourte(m.dateEntree.take(10))).joinToString(" · "),
                            style = Texte.petit.copy(color = QI.encre2), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                BoutonIcone(
                    name = "ui_favori",
                    desc = if (suivi) "Ne plus suivre ${m.nom}" else "Suivre ${m.nom}",
                    tint = if (suivi) QI.jaune else null,
                    onClick = { portee.launch { basculeFavori(m) } }
                )
            }
        }
    }
}
