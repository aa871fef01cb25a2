package com.dortatec.app.ui.composants

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

import com.dortatec.app.ui.theme.QI

// Feuille : enveloppeur Material3 ModalBottomSheet aux couleurs encre / papier.
// Le conteneur Material3 est neutralise et remplace par :
//  - un trait de poignee dessine a l interieur du conteneur
//  - une ombre dure (Modifier.ombreDure) sur l enveloppe interne
//  - une bordure encree
// Hierarchie : ModalBottomSheet (Material3) > Column avec ombreDure + border + bg papier.
@Composable
fun FeuilleEncre(
    surFermeture: () -> Unit,
    etat: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
    contenu: @Composable ColumnScope.() -> Unit
) {
    // Only the top corners are rounded, and this one shape is shared by the shadow, background and
    // border so their outlines match.
    val forme = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomEnd = 0.dp, bottomStart = 0.dp)

    // With insets set to zero, the sheet content can run under the system bars, so callers must
    // add any inset padding inside contenu.
    ModalBottomSheet(
        onDismissRequest = surFermeture,
        sheetState = etat,
        // On neutralise le conteneur Material3 pour reprendre notre forme + ombre dure.
        shape = RectangleShape,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        scrimColor = QI.encre.copy(alpha = 0.32f),
        // Notre drag handle stylise est dessine a l interieur du conteneur.
        dragHandle = null,
        // insets neutralises.
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        // Order matters: background comes before border, so the 2dp border draws over the paper
        // fill instead of under it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .ombreDure(decalage = 6.dp, forme = forme, kY = (-6).dp)
                .background(QI.papier, forme)
                .border(2.dp, QI.encre, forme),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Drag handle stylise : court trait centre, encre.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                // A 2dp corner radius is half the 4dp height, which gives the handle fully rounded
                // ends.
                Box(
                    modifier = Modifier
                        .width(32.dp)
                        .height(4.dp)
                        .background(QI.encre, RoundedCornerShape(2.dp))
                )
            }
            // Caller content is placed below the handle, inside the bordered paper area.
            contenu()
        }
    }
}
