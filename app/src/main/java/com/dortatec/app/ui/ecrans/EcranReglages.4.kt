package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import kotlinx.coroutines.CoroutineScope

// =============================================================================
//  Icônes  (lanceur alternatif)
// =============================================================================

private val ICONES = listOf(
    Triple("def", "Ouvrage", "le pont rose"),
    Triple("brulure", "Brûlure (Acide)", "le pont rose sur un projet de mise à feu"),
    Triple("ibm", "Mainframe (CICS)", "l'engrenage sur un écran 3270"),
    Triple("vheic", "Bolide (VHEIC)", "le pont rose de Questorium"),
)

/** Aperçu de l'icône du bolide : calque du logo s'il existe, sinon le logo. */
@Composable
private fun ApercuBolide(modifier: Modifier = Modifier, taille: Dp) {
    val cal = QuestoriumLogo.CalquesLogoBolide
    Vignette(modifier = modifier.size(taille), radius = 22.dp, fond = QI.encre, padding = 5.dp) {
        // This branch draws at a fixed 60dp whatever the taille, while the other branches scale
        // with it.
        if (cal != null) Picto(cal, null, 60.dp) else QuestoriumLogo(taille = 60.dp)
    }
}

@Composable
fun ApercuIcone(id: String, modifier: Modifier = Modifier, taille: Dp) {
    // Any id outside the listed cases falls back to the default tile, which has no explicit
    // background.
    when (id) {
        "vheic" -> ApercuBolide(modifier, taille)
        "brulure" -> Vignette(modifier = modifier.size(taille), radius = 22.dp, fond = QI.encre, padding = 5.dp) {
            // At 76dp the logo is about 59dp (76 × 0.78).
            QuestoriumLogo(taille = taille * 0.78f)
        }
        "ibm" -> Vignette(modifier = modifier.size(taille), radius = 22.dp, fond = Color(0xFF00E5B4), padding = 5.dp) {
            // The opacity here is a fraction (0.7), despite the Pct in the parameter name.
            Picto(CalquesIcones.engrenage, null, taille * 0.8f, color = null, opacityPct = 0.7f)
        }
        else -> Vignette(modifier = modifier.size(taille), radius = 22.dp) {
            QuestoriumLogo(taille = taille * 0.78f)
        }
    }
}

/**
 * Only "brulure" asks for confirmation first. Every other id, including an unknown one, is
 * activated at once with the same toast.
 */
private fun choisirIcone(portee: CoroutineScope, ctx: android.content.Context, id: String) {
    // Activer l'alias brûlure redémarre le lanceur : on demande confirmation.
    if (id == "brulure") {
        afficherBoite(portee, ContenuBoite(
            titre = "Activer l'icône Brûlure ?",
            texte = "Changer l'icône redémarre le lanceur de Questorium — c'est la « revanche de la brûlure » : l'app se referme puis repart.",
            btnOui = "L'activer",
            onOui = { QIIcone.activer(ctx, id) { toast(ctx, "Icône activée") } },
        ))
    } else {
        QIIcone.activer(ctx, id) { toast(ctx, "Icône activée") }
    }
}

@Composable
fun EcranIcones(volet: Boolean) {
    val ui = LocalUi.current
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    val state = ui.defil.liste("icones")
    EcranGrandeBarre(titre = "Icône de l'application", listeState = state, volet = volet) {
        item {
            Texte(
                "Choisissez l'icône du lanceur. Changer implique un redémarrage de l'application.",
                optique = 12, poids = 500, opacite = 0.82f,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
        // 3 vignettes par rangée
        ICONES.chunked(3).forEach { rangee ->
            item {
                // Four entries give one row of three and one row of one. That single column takes
                // the full row weight, so it sits centred.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top
                ) {
                    rangee.forEach { (id, nom, resume) ->
                        val actif = ui.reglages.icone == id
                        // Descendants are merged so a screen reader announces one radio item with
                        // name and summary, not the image and label separately.
                        Column(
                            modifier = Modifier.weight(1f)
                                .selectable(selected = actif, role = Role.RadioButton, onClick = { choisirIcone(portee, ctx, id) })
                                .semantics(mergeDescendants = true) { contentDescription = "Icône $nom. $resume" }            .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // L'anneau de sélection fait le tour du cadre
                            Box(
                                modifier = Modifier.border(3.dp, if (actif) QI.papier else Color.Transparent, RoundedCornerShape(22.dp)).padding(3.dp)
                                    .border(2.dp, if (actif) QI.encre else Color.Transparent, RoundedCornerShape(20.dp)).padding(3.dp)
                            ) {
                                // The two 3dp paddings set each ring outside the 76dp thumbnail.
                                // The radii 22 and 20 keep the rings nested around the 22dp
                                // corners of the preview.
                                ApercuIcone(id, taille = 76.dp)
                                // The check badge is declared after the preview, so it draws on
                                // top of it, pinned to the top-right corner of the ringed box.
                                if (actif) Box(
                                    modifier = Modifier.align(Alignment.TopEnd).size(22.dp)
                                        .background(QI.encre, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) { Picto("ui_coche", size = 14.dp, color = QI.papier, strokeWidth = 3f) }
                            }
                            Text(
                                nom,
                                modifier = Modifier.padding(top = 6.dp),
                                style = Texte.petit.copy(fontWeight = FontWeight.ExtraBold)
                            )
                        }
                    }
                }
            }
        }
        item {
            Texte(
                "Le changement peut prendre quelques secondes ; si l'icône change d'apparence sans redémarrer, l'autre est simplement masquée du lanceur.",
                optique = 10, poids = 500, opacite = 0.6f,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }
}

/** Après une restauration : propose de redémarrer pour appliquer les JSON. */
private fun demanderRedemarrage(portee: CoroutineScope, ctx: android.content.Context) {
    // A restart is offered because the restored JSON files are read into memory. Files written to
    // disk take effect only on the next launch.
    afficherBoite(portee, ContenuBoite(
        titre = "Redémarrer Questorium ?",
        texte = "Les fichiers <b>.dortatec.json</b> de la sauvegarde sont arrivés dans <b>Downloads/Questorium/</b>, mais l'app les lit en mémoire pour qu'ils soient rapides : il faut donc la <b>relancer</b> pour les appliquer. <b>Redémarrer</b> ? (ou fermez-la et rouvrez-la vous-même quand vous voulez).",
        btnOui = "Redémarrer",
        onOui = { QuestoriumAccueil(ctx).redemarrerApp() },
    ))
}
