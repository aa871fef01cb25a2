package com.dortatec.app.ui.composants

import androidx.compose.runtime.compositionLocalOf

/**
 * La forme sous laquelle un écran est présenté : page, boîte modale ou feuille.
 */
internal enum class Presentation {
  /** Une page qui couvre tout l'écran. */
  Page,

  /** Une boîte modale. */
  Modal,

  /** Une feuille remontée depuis le bas de l'écran. */
  Feuille,
}

/** La présentation de l'écran en cours ; une page par défaut. */
internal val LocalPresentation = compositionLocalOf { Presentation.Page }
