package com.dortatec.app.ui.ecrans

// Ordres de tri proposés, avec leur libellé affiché
internal enum class Tri(val nom: String) {
    Score("Score"),
    /**
     * The displayed label comes from nom, which can differ from the constant name, as with
     * "Récents".
     */
    Recents("Récents"),
    Nom("Nom")
}
