package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.MagasinReglages

/** Coupe le réglage des notifications. */
internal suspend fun desactiverNotifications(magasin: MagasinReglages) = magasin.notification(false)
