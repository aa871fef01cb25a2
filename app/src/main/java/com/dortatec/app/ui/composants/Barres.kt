/*
 * Provides screen headers and small list decorations. EcranGrandeBarre builds a LazyColumn. Its
 * first item is a PetiteBarre with an empty title over a large heading, and the caller's items
 * follow it. PetiteBarre and EnTeteRetour read the navigator from LocalUi.current to go back. The
 * remaining composables draw a coloured title bar, a faint rule, a sheet handle and an uppercase
 * section title. Every one of them that shows text marks it as a heading for accessibility.
 */
package com.dortatec.app.ui.composants

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * Un écran en liste sous un grand titre : retour (hors volet, s'il y a où revenir), titre, puis
 * [actions] à droite. [rafraichissable] : l'écran est déjà posé sous un tirer-pour-rafraîchir.
 */
@Composable
fun EcranGrandeBarre(
    titre: String,
    etat: LazyListState,
    volet: Boolean = false,
    rafraichissable: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
    marges: PaddingValues = PaddingValues(bottom = MARGE_BASSE),
    contenu: LazyListScope.() -> Unit,
) {
    // With volet the list starts flush at the top. Otherwise the status-bar height is added, so
    // the first row is not drawn under the status bar. Only the bottom of marges is used; its
    // start, end and top are ignored.
    LazyColumn(
        Modifier.fillMaxSize(),
        state = etat,
        contentPadding = PaddingValues(
            top = if (volet) 0.dp else WindowInsets.statusBars.asPaddingValues().calculateTopPadding(),
            bottom = marges.calculateBottomPadding(),
        ),
    ) {
        // The header uses the fixed key "grande-barre", so the caller's items must not reuse that
        // key. LazyColumn rejects duplicate keys.
        item(key = "grande-barre") {
            Column(Modifier.fillMaxWidth()) {
                // The small bar gets an empty title, so it shows only the back button and the
                // actions. The name shows in the large text below.
                PetiteBarre("", volet, rafraichissable, actions)
                Text(
                    titre,
                    Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp).semantics { heading() },
                    style = Texte.titre(30),
                )
            }
        }
        // Caller items are added after the header item, so the header always stays first.
        contenu()
    }
}

/** La barre d'un écran : retour (hors volet, s'il y a où revenir), titre court et [actions]. */
@Composable
fun PetiteBarre(
    titre: String,
    volet: Boolean = false,
    rafraichissable: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val nav = LocalUi.current.nav
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button appears only outside a pane and when the navigator reports somewhere to
        // return to. Otherwise a 12.dp spacer keeps the title off the edge.
        if (!volet && nav.peutRevenir) BoutonIcone("ui_retour", "Retour") { nav.retour() }
        else Box(Modifier.width(12.dp))
        // The title fills the remaining width and ellipsizes on one line. This pushes the actions
        // to the right edge.
        Text(
            titre, Modifier.weight(1f).semantics { heading() }, maxLines = 1,
            overflow = TextOverflow.Ellipsis, style = Texte.titre(20),
        )
        actions()
    }
}

/** Une barre de titre de couleur, avec un picto et une pastille ([badge]) facultatifs. */
@Composable
fun Barre(
    texte: String,
    couleur: Color,
    picto: String?,
    modifier: Modifier = Modifier,
    badge: Boolean = false,
) {
    // The border comes after the background and before the padding. So the 2.dp ink line frames
    // the coloured area, and the content sits 14 by 8 dp inside it.
    Row(
        modifier.fillMaxWidth().background(couleur).border(2.dp, QI.encre)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (picto != null) Picto(picto, taille = 18.dp)
        Text(texte, Modifier.weight(1f).semantics { heading() }, style = Texte.gras)
        // The text takes all the free width, so the 8.dp red dot always sits at the far right.
        if (badge) Box(Modifier.size(8.dp).background(QI.rouge, CircleShape))
    }
}

/** Un filet entre deux groupes d'une liste. */
@Composable
fun Separateur(modifier: Modifier = Modifier) {
    // Padding is applied before the size, so the 1.dp line is inset 16.dp on each side with 8.dp
    // of space above and below. Its ink is 15 % opaque.
    Box(modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth().height(1.dp).background(QI.encre.copy(alpha = 0.15f)))
}

/** La poignée en haut d'un écran présenté en feuille. */
@Composable
fun EnTeteOnglet(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        // The 40 by 4 dp bar is centred in the full width, drawn in ink at 30 % opacity.
        Box(Modifier.width(40.dp).height(4.dp).background(QI.encre.copy(alpha = 0.3f), CircleShape))
    }
}

/** Le titre d'une section d'écran. */
@Composable
fun EnTeteSection(titre: String, modifier: Modifier = Modifier) {
    // The title is uppercased only for display; the caller's string is unchanged.
    Text(
        titre.uppercase(),
        modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 6.dp).semantics { heading() },
        style = Texte.titre(16),
    )
}

/** Un en-tête qui ramène à l'écran précédent ([titre]) au toucher. */
@Composable
fun EnTeteRetour(titre: String, modifier: Modifier = Modifier) {
    val nav = LocalUi.current.nav
    // The whole row is one button with the accessibility label "revenir" and calls nav.retour() on
    // tap.
    Row(
        modifier.fillMaxWidth().clickable(role = Role.Button, onClickLabel = "revenir") { nav.retour() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Picto("ui_retour", taille = 20.dp)
        Text(titre, style = Texte.gras)
    }
}
