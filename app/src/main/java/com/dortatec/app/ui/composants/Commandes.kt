/*
 * Reusable Compose controls for the app's screens: icon and pill buttons, selectable filter chips,
 * a horizontally scrolling tab strip, a themed switch, settings rows and group titles, coloured
 * tab labels, paragraphs, arrow links and the shared padding for scrolling content. Most of them
 * apply the caller's modifier first, then stack minimum height, outer padding, background, border
 * and click handling in a set order, so a 48 dp touch height is kept even when the drawn shape is
 * smaller. Colours come from QI and text styles from Texte, while Picto, PastilleTache and
 * CaseCoche draw the icons and markers. None of these controls changes its own selected or on/off
 * state; they report clicks through callbacks. The tab strip is the only one that keeps state, a
 * map of tab positions that it uses to scroll the active tab into view.
 */
package com.dortatec.app.ui.composants

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortatec.app.ui.theme.CaseCoche
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

// Marge basse unifiée du contenu défilant.
val MARGE_BASSE = 100.dp

/**Bouton-icône 48 dp — `IconButton` Material contenant un picto de 22 dp.
 * Le trait vaut [trait] si spécifié, sinon 2.2f.
 */
@Composable
fun BoutonIcone(
    picto: String,
    description: String,
    modifier: Modifier = Modifier,
    trait: Float = 2.2f,
    remplissage: Color? = null,
    surClic: () -> Unit,
) {
    // The 48 dp size makes the whole button the touch target while the picto is drawn at 22 dp;
    // the description is attached to the picto's semantics, so screen readers announce it from
    // there.
    IconButton(onClick = surClic, modifier = modifier.size(48.dp)) {
        Picto(
            picto,
            Modifier.semantics { contentDescription = description },
            taille = 22.dp,
            trait = trait,
            remplissage = remplissage,
        )
    }
}

/**Bouton pilule plein/cerné avec picto optionnel.
 * Hauteur minimale de cible 48 dp, retour haptique au clic.
 */
@Composable
fun BoutonPilule(
    texte: String,
    modifier: Modifier = Modifier,
    plein: Boolean = true,
    picto: String? = null,
    surClic: () -> Unit,
) {
    // A corner value of 50 is a percentage of the shorter side, so the ends stay fully round
    // whatever height the label gives the pill.
    val forme = RoundedCornerShape(50)
    val haptique = LocalHapticFeedback.current
    // Order matters: heightIn(min = 48) is outermost and the 4 dp vertical padding comes before
    // the background and the click handling, so the drawn and clickable pill is at least 48 − 2 ×
    // 4 = 40 dp tall, with a transparent margin around it.
    val modif = modifier
        .heightIn(min = 48.dp)
        .padding(vertical = 4.dp)
        .then(
            if (plein) {
                // The filled style paints QI.encre and later draws the text and picto in
                // QI.papier. The outlined style draws only a 1.5 dp encre border and keeps its
                // content in encre.
                Modifier.background(QI.encre, forme)
            } else {
                Modifier.border(1.5.dp, QI.encre, forme)
            }
        )
    Row(
        modifier = modif
            .clickable(role = Role.Button) {
                // The haptic tick fires before the caller's callback on every click.
                haptique.performHapticFeedback(HapticFeedbackType.ContextClick)
                surClic()
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only together with the picto, so a pill with text alone has no
        // leading gap.
        if (picto != null) {
            Picto(picto, taille = 18.dp, couleur = if (plein) QI.papier else QI.encre)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            texte,
            maxLines = 2,
            style = Texte.gras.copy(
                color = if (plein) QI.papier else QI.encre,
                fontSize = 13.sp,
            ),
        )
    }
}

/**Puce de filtre sélectionnable : case à cocher (ou coche et chevron en mode menu),
 * pastille de couleur optionnelle et libellé sur [lignes] lignes au plus.
 */
@Composable
fun Puce(
    texte: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    menu: Boolean = false,
    couleur: Color? = null,
    lignes: Int = 1,
    surClic: () -> Unit,
) {
    val forme = RoundedCornerShape(8.dp)
    val haptique = LocalHapticFeedback.current
    // As in BoutonPilule, the 8 dp vertical padding sits outside the yellow or transparent fill,
    // so a 48 dp minimum row yields a drawn chip at least 32 dp tall.
    val modif = modifier
        .heightIn(min = 48.dp)
        .padding(vertical = 8.dp)
        .background(if (active) QI.jaune else Color.Transparent, forme)
        // contour 1.5 dp
        .border(1.5.dp, QI.encre, forme)
    Row(
        modifier = modif
            .selectable(selected = active, role = Role.Checkbox) {
                haptique.performHapticFeedback(HapticFeedbackType.SegmentTick)
                surClic()
            }
            .padding(start = if (menu) (if (active) 8.dp else 12.dp) else 8.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A normal chip always shows a checkbox, ticked or not. A menu chip shows a plain tick
        // only while active and nothing while inactive.
        if (!menu) {
            CaseCoche(active = active)
        } else if (active) {
            Picto("ui_coche", taille = 16.dp, trait = 2.8f)
        }
        if (couleur != null) PastilleTache(couleur, taille = 8.dp)
        // Libellé sur `lignes` lignes au plus, avec une marge verticale quand il en a plusieurs
        Text(
            texte,
            modifier = Modifier.padding(vertical = if (lignes > 1) 6.dp else 0.dp),
            maxLines = lignes,
            style = Texte.petit.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
        )
        // The trailing chevron marks menu chips only.
        if (menu) Picto("ui_chevron", taille = 14.dp, trait = 2.6f)
    }
}

/**Onglets secondaires défilant horizontalement : pastille de couleur et libellé,
 * souligné de 3 dp sous l'onglet actif, qui est ramené en vue à chaque changement.
 */
@Composable
fun OngletsSecondaires(
    onglets: List<Triple<String, String, Color>>,
    actif: String,
    modifier: Modifier = Modifier,
    surChoix: (String) -> Unit,
) {
    // Each triple is (key, label, dot colour). Keys must be unique, because they identify the
    // active tab and index the position map.
    val haptique = LocalHapticFeedback.current
    val defil = rememberScrollState()
    // Position horizontale de chaque onglet dans la ligne, par clé
    val positions = remember { mutableStateMapOf<String, Int>() }

    // The effect is keyed on the active key and on its recorded x, so it runs again when the
    // selection changes and also once the active tab is first measured. Until then
    // positions[actif] is null and nothing scrolls. The target keeps 120 pixels of the preceding
    // tabs visible and is clamped at 0; for example, a tab at x = 400 px scrolls to 280, and a tab
    // at x = 50 px scrolls to 0.
    LaunchedEffect(actif, positions[actif]) {
        positions[actif]?.let { x -> defil.animateScrollTo((x - 120).coerceAtLeast(0)) }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(defil)
            .padding(horizontal = 8.dp),
    ) {
        onglets.forEach { (cle, etiq, col) ->
            val actifOnglet = cle == actif
            // onGloballyPositioned writes the tab's x, in pixels relative to the row, into the
            // snapshot map after each layout, which feeds the LaunchedEffect key above.
            Column(
                modifier = Modifier
                    .onGloballyPositioned { positions[cle] = it.positionInParent().x.toInt() }
                    .selectable(selected = actifOnglet, role = Role.Tab) {
                        haptique.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        surChoix(cle)
                    }
                    .heightIn(min = 48.dp),
            ) {
                // The 45 dp label row plus the 3 dp underline below it gives 48 dp, matching the
                // column's minimum height.
                Row(
                    modifier = Modifier
                        .height(45.dp)
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PastilleTache(couleur = col)
                    Text(
                        etiq,
                        maxLines = 1,
                        style = Texte.corps.copy(
                            fontWeight = if (actifOnglet) FontWeight.ExtraBold else FontWeight.SemiBold,
                        ),
                    )
                }
                // The underline box is always laid out, transparent when the tab is inactive, so
                // every tab keeps the same height and the labels stay aligned.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(if (actifOnglet) QI.encre else Color.Transparent),
                )
            }
        }
    }
}

/**Interrupteur (Switch) aux couleurs du thème, avec une coche dans le pouce à l'état actif.
 */
@Composable
fun Interrupteur(
    actif: Boolean,
    modifier: Modifier = Modifier,
    surChange: ((Boolean) -> Unit)?,
) {
    // When surChange is null the Switch has no click handler of its own. LigneReglage relies on
    // this so that its row does the toggling.
    Switch(
        checked = actif,
        onCheckedChange = surChange,
        modifier = modifier,
        thumbContent = if (actif) { { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(22.dp), tint = QI.papier) } } else null,
        colors = SwitchDefaults.colors(
            checkedThumbColor = QI.encre,
            checkedTrackColor = QI.bleu,
            checkedBorderColor = QI.encre,
            checkedIconColor = QI.papier,
            uncheckedThumbColor = QI.encre2,
            uncheckedTrackColor = QI.papier,
            uncheckedBorderColor = QI.encre,
        ),
    )
}

/**Ligne de réglage : pastille-pictogramme ronde à gauche, titre gras et sous-titre optionnel,
 * puis valeur et/ou interrupteur à droite. La ligne entière bascule si [interrupteur] et
 * [surBascule] sont fournis, sinon elle est cliquable si [surClic] l'est.
 */
@Composable
fun LigneReglage(
    titre: String,
    picto: String,
    couleur: Color,
    modifier: Modifier = Modifier,
    sousTitre: String? = null,
    valeur: String? = null,
    interrupteur: Boolean? = null,
    surClic: (() -> Unit)? = null,
    surBascule: ((Boolean) -> Unit)? = null,
) {
    // The row's interaction modifier is built in steps so that it gets at most one of toggleable
    // or clickable.
    var m: Modifier = modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
    // Toggling wins only when both the value and surBascule are given. If the value is set but
    // surBascule is null, the row falls back to surClic when that exists. toggleable passes the
    // negated value, so a row showing true calls surBascule(false).
    if (interrupteur != null && surBascule != null) {
        m = m.toggleable(value = interrupteur, role = Role.Switch, onValueChange = surBascule)
    } else if (surClic != null) {
        // A plain clickable row is used for navigation-style settings; with neither callback the
        // row does not respond to clicks.
        m = m.clickable(role = Role.Button, onClick = surClic)
    }
    Row(
        modifier = m.padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(couleur, CircleShape)
                .border(1.5.dp, QI.encre, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Picto(picto, taille = 20.dp)
        }
        // weight(1f) gives the title column all remaining width, which pushes the value and the
        // switch to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(titre, style = Texte.corps.copy(fontWeight = FontWeight.Bold, fontSize = 15.sp))
            if (sousTitre != null) {
                Text(sousTitre, style = Texte.legende.copy(fontWeight = FontWeight.SemiBold))
            }
        }
        // The value is capped at two lines with an ellipsis so that long values cannot push the
        // row's layout out of shape.
        if (valeur != null) {
            Text(
                valeur,
                style = Texte.corps.copy(
                    color = QI.encre2,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (interrupteur != null) {
            // The switch is shown for display only, with a null callback; tapping it reaches the
            // row's toggleable, keeping a single handler and a single accessibility target.
            Interrupteur(actif = interrupteur, surChange = null)
        }
    }
}

/**Titre d'un groupe de réglages.
 */
@Composable
fun TitreGroupe(texte: String, modifier: Modifier = Modifier) {
    Text(
        texte,
        style = Texte.petit.copy(color = QI.encre2, fontWeight = FontWeight.ExtraBold),
        modifier = modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 6.dp),
    )
}

/**Intercalaire : pictogramme et libellé gras sur fond de couleur, bordure noire 1,5 dp.
 */
@Composable
fun Intercalaire(
    nom: String,
    picto: String,
    couleur: Color,
    modifier: Modifier = Modifier,
    surClic: () -> Unit,
) {
    val forme = RoundedCornerShape(8.dp)
    // The vertical padding comes before the fill and border, so the coloured tab is at least 48 −
    // 16 = 32 dp tall. The clickable comes after them, so the clickable area matches the drawn
    // shape.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .padding(vertical = 8.dp)
            .background(couleur, forme)
            .border(1.5.dp, QI.encre, forme)
            .clickable(role = Role.Button, onClick = surClic)
            .padding(start = 10.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Picto(picto, taille = 16.dp)
        Text(
            nom,
            style = Texte.petit.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
            maxLines = 1,
        )
    }
}

/**Paragraphe : `Texte.corps` en [taille] sp (14 par défaut), interligne 1,45 × la taille,
 * couleur surchargeable.
 */
@Composable
fun Paragraphe(
    texte: String,
    modifier: Modifier = Modifier,
    couleur: Color = QI.encre,
    taille: Int = 14,
) {
    // The line height scales with the size; for example, 14 gives 14 × 1.45 = 20.3 sp, and 18
    // gives 26.1 sp.
    Text(
        texte,
        style = Texte.corps.copy(
            fontSize = taille.sp,
            lineHeight = (taille * 1.45).sp,
            color = couleur,
        ),
        modifier = modifier,
    )
}

/** Marges du contenu défilant : [cote] sur les côtés, [haut] en haut et [MARGE_BASSE] en bas.
 */
fun contenuPadding(haut: Dp = 0.dp, cote: Dp = 16.dp): PaddingValues =
    PaddingValues(start = cote, top = haut, end = cote, bottom = MARGE_BASSE)

/**Lien fléché : texte gras suivi de « → », souligné de 2 dp, hauteur minimale 48 dp.
 */
@Composable
fun LienFleche(
    texte: String,
    modifier: Modifier = Modifier,
    surClic: () -> Unit,
) {
    // The clickable comes before the 8 dp vertical padding, so that padding lies inside the 48 dp
    // touch area.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = surClic)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The arrow is part of the same string, so it inherits the bold style and the underline.
        Text(
            "$texte →",
            style = Texte.gras.copy(fontSize = 14.sp, fontWeight = FontWeight.ExtraBold),
            modifier = Modifier
                .drawBehind {
                    // Soulignement de 2 dp en bas du texte
                    val epaisseur = 2.dp.toPx()
                    // drawBehind runs on a size that includes the 3 dp bottom padding added after
                    // it, so the 2 dp bar sits at the very bottom, leaving 1 dp between the text
                    // and the line. The bar spans the full width, including the arrow.
                    drawRect(
                        color = QI.encre,
                        topLeft = Offset(0f, size.height - epaisseur),
                        size = Size(size.width, epaisseur),
                    )
                }.padding(bottom = 3.dp),
        )
    }
}
