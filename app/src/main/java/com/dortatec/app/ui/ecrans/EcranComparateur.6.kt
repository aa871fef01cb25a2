package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortatec.app.donnees.Modele
import com.dortatec.app.logique.Francais
import com.dortatec.app.ui.composants.EmpreinteModele
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

@Composable
fun LigneChoix(m: com.dortatec.app.donnees.Modele, selectionnee: Boolean = false, surClic: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (selectionnee) Modifier.background(QI.survol) else Modifier)
            .clickable(onClick = surClic)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        EmpreinteModele(
            m,
            taille = 36.dp,
            fond = if (selectionnee) QI.survol else QI.papier,
            anime = false,
        )
        // Taking the remaining width keeps the score pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(m.nom, style = Texte.gras)
            // The subtitle is the editor, then "rang N", or "provisoire" when a general entry
            // exists without a rank. Nothing is added when there is no general entry.
            Text(
                listOfNotNull(m.editeur, m.general?.rang?.let { "rang $it" } ?: if (m.general != null) "provisoire" else null).joinToString(" · "),
                style = Texte.legende,
            )
        }
        Text(m.general?.score?.let(Francais::nombre) ?: "—", style = Texte.chiffre(18))
    }
}

/** Normalise pour la recherche : minuscules, sans accents, ponctuation remplacée par des espaces. */
private fun norme(s: String): String =
    java.text.Normalizer.normalize(s.lowercase(), java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), " ").trim()

/**
 * Recherche et classement de la sélection. Chaque mot de la requête doit figurer dans
 * le nom, l'éditeur ou l'identifiant normalisés ; sans mot, seuls les modèles notés restent.
 * Tri : modèles classés d'abord, par rang, puis par score décroissant.
 */
fun chercheModeles(modeles: List<com.dortatec.app.donnees.Modele>, q: String): List<com.dortatec.app.donnees.Modele> {
    // Normalising the query the same way as the searched text lets accents, case and punctuation
    // be ignored. A query of only punctuation or spaces yields no words.
    val mots = norme(q).split(' ').filter { it.isNotBlank() }
    // false sorts before true, so ranked models come first. Unranked ones fall back to
    // Int.MAX_VALUE, and the negated score gives descending order, with a missing score counted as
    // 0.
    return if (mots.isEmpty()) modeles.filter { it.general != null }
        .sortedWith(compareBy({ it.general?.rang == null }, { it.general?.rang ?: Int.MAX_VALUE }, { -(it.general?.score ?: 0.0) }))
    else modeles.filter { m ->
        val t = norme(m.nom + " " + m.editeur + " " + m.id)
        // Each word is matched as a substring, so a partial word such as a prefix still matches,
        // and word order is ignored.
        mots.all { it in t }
    }.sortedWith(compareBy({ it.general?.rang == null }, { it.general?.rang ?: Int.MAX_VALUE }, { -(it.general?.score ?: 0.0) }))
}
