package com.dortatec.app.ui.ecrans

import com.dortatec.app.donnees.MagasinReglages

/**
 * Active la notification dans les réglages.
 */
suspend fun activerNotification(magasin: MagasinReglages) {
    // Always passes true, so this never disables the notification.
    magasin.notification(true)
}
