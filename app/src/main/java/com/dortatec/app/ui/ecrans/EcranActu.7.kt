package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.Article
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.composants.Photo
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

// Fil d'actualité. Chaque média porte sa couleur, reprise dans ses signes (pastille, pavé).
val CouleurClaude = Color(0xFFCC785C) // terracotta
val CouleurChatGPT = Color(0xFF10A37F) // vert
val CouleurCeSoir = Color(0xFF4A7AB5) // bleu
val CouleurMonologues = Color(0xFF7A5D8B) // prune

// Couleur de chaque média, pour les signes du fil et des pages.
fun couleurMedia(media: String): Color = when {
    // The first match wins, checked case-insensitively in this order, so a name containing both
    // "ChatGPT" and "Claude" gets green.
    media.contains("ChatGPT", true) -> CouleurChatGPT
    media.contains("Ce soir", true) -> CouleurCeSoir
    media.contains("Monologues", true) -> CouleurMonologues
    media.contains("Claude", true) -> CouleurClaude
    else -> CouleurClaude
}

// Source d'une photo : le fichier local si le cache est renseigné, sinon le lien embarqué,
// sinon l'URL.
fun photoSource(cache: String, chemin: String?, url: String?, embarque: String?): Any? {
    // A non-empty cache requires a non-null chemin, or the !! throws a NullPointerException.
    if (cache.isNotEmpty()) return java.io.File(chemin!!)
    // The embedded link takes precedence over the URL, and the result is null when both are
    // absent.
    return embarque ?: url
}

// Carte d'article : en grand, la photo au-dessus du texte ; sinon, la photo à gauche.
@Composable
fun CarteListe(a: Article, grand: Boolean) {
    Fiche {
        val photo: @Composable (Modifier) -> Unit = { m ->
            Photo(
                a.petite,
                a.media,
                m.aspectRatio(16f / 9f).border(1.5.dp, QI.Encre),
                couleurMedia(a.media),
                texteMedia(a.media)
            )
        }
        // Both layouts share this block so the caption, title and pills stay identical. The
        // compact layout wraps it in a Column so they stack.
        val texte: @Composable () -> Unit = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.width(10.dp).height(10.dp)
                        .background(couleurMedia(a.media))
                        .border(1.5.dp, QI.Encre)
                )
                Text(a.media + " \u00b7 " + Format.dateCourte(a.date), style = Texte.legende)
            }
            Text(
                a.titre,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
                style = Texte.gras.copy(fontSize = 15.sp, lineHeight = 20.sp)
            )
            PastillesModeles(a.modeles)
        }
        if (grand) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                photo(Modifier.fillMaxWidth())
                texte()
            }
        } else {
            Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // At 112dp wide, the 16:9 ratio makes the thumbnail 63dp tall.
                photo(Modifier.width(112.dp))
                // The weight gives the text all the width the thumbnail leaves in the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    texte()
                }
            }
        }
    }
}
