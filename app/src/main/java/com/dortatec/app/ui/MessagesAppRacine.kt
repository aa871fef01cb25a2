/*
 * Gives the app one snackbar renderer. It draws each SnackbarData as a dark rounded bar with its
 * message. An action button and a close icon are added only when that message's visuals ask for
 * them.
 */
package com.dortatec.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * The object holds no state, only the lambda. Its type matches the snackbar slot of SnackbarHost,
 * so the same value can be handed to every host.
 */
object MessagesAppRacine {

  /**
   * Shows an action button only when actionLabel is non-null.
   */
  internal val messageSnackbar: @Composable (SnackbarData) -> Unit = { data ->
      Snackbar(
          actionOnNewLine = false,
          shape = RoundedCornerShape(8.dp),
          containerColor = QI.encre,
          contentColor = QI.papier,
          action = data.visuals.actionLabel?.let { libelle ->
              {
                  // remember(data) keeps one click lambda per message and builds a new one when
                  // data changes.
                  TextButton(onClick = remember(data) {
                      { data.performAction() }
                  }
                  ) {
                      // copy builds a new style from Texte.gras with the yellow colour and leaves
                      // the shared theme style unchanged.
                      Text(libelle, style = Texte.gras.copy(color = QI.jaune))
                  }
              }
          },
          dismissAction = if (data.visuals.withDismissAction) {
              {
                  // Same keying as the action button, so each message dismisses itself.
                  IconButton(onClick = remember(data) {
                      { data.dismiss() }
                  }
                  ) {
                      // The icon gets a spoken label through semantics, so a screen reader can
                      // name a button that shows no text.
                      Picto(
                          "ui_fermer",
                          Modifier.semantics { contentDescription = "Fermer le message" },
                          18.dp,
                          QI.papier,
                      )
                  }
              }
          } else {
              // Null omits the close button when the message did not ask for one.
              null
          }
      ) {
          // The message reuses the body style, turned bold and set to the paper colour through
          // copy, to match the bar's contentColor.
          Text(
              data.visuals.message,
              style = Texte.corps.copy(color = QI.papier, fontWeight = FontWeight.Bold),
          )
      }
  }
}
