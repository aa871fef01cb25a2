package com.dortatec.app.ui.ecrans

import com.dortatec.app.App
import com.dortatec.app.donnees.Palier

suspend fun enregistrerMachine(palier: Palier) {
    val reglages = App.instance.reglages
    // Stores utile and id together; viderMachine clears both with null.
    reglages.maMachine(palier.utile, palier.id)
}

suspend fun viderMachine() {
    App.instance.reglages.maMachine(null, null)
}
