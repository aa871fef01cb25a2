/*
 * Draws a yellow banner at the top of the screen from the update state in MiseAJour.etat,
 * recomposing on every change of that state. Each state maps to a message and, when one is
 * present, the version to act on. That version decides whether the Ignore and Update buttons
 * appear. Both buttons run their work in a coroutine from rememberCoroutineScope, so the click
 * handler returns at once.
 */
package com.dortatec.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dortatec.app.donnees.MiseAJour
import com.dortatec.app.ui.ecrans.ignorerMiseAJour
import com.dortatec.app.ui.ecrans.installerMiseAJour
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import kotlinx.coroutines.launch

/** Annonce d'une mise à jour de l'appli ([MiseAJour.etat]) : installer ou ignorer la version. */
@Composable
fun BandeauMiseAJour() {
    val etat by MiseAJour.etat.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The pair holds the text to show and the version the buttons act on. A null version means the
    // state has nothing to act on yet.
    val (texte, v) = when (val e = etat) {
        MiseAJour.Etat.Rien -> return
        is MiseAJour.Etat.Disponible -> "La version ${e.v.versionName} est disponible." to e.v
        is MiseAJour.Etat.Telechargement -> "Téléchargement de la version ${e.v.versionName}… ${(e.progres * 100).toInt()} %" to null
        is MiseAJour.Etat.Erreur -> e.message to e.v
    }
    Column(Modifier.fillMaxWidth().background(QI.jaune).statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(texte, style = Texte.corps, color = QI.encre)
        // Buttons appear only for Disponible and Erreur, because both states carry their version.
        // After an error the user can still retry or ignore.
        if (v != null) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // MiseAJour.masque() runs only after ignorerMiseAJour has returned, in the same
            // coroutine.
            TextButton(onClick = { scope.launch { ignorerMiseAJour(v); MiseAJour.masque() } }) {
                Text("Ignorer", style = Texte.gras, color = QI.encre)
            }
            TextButton(onClick = { scope.launch { installerMiseAJour(ctx, v) } }) {
                Text("Mettre à jour", style = Texte.gras, color = QI.encre)
            }
        }
    }
}
