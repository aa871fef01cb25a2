/*
 * Gathers the app's Compose colours, most of them built from the ARGB values in Lisibilite, so the
 * colours and their readability measures share one source. `tache` and `hex` turn strings from
 * data into colours and fall back to a default instead of failing.
 */
package com.dortatec.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Les couleurs de l'appli : papier, encres, kraft et les couleurs des tâches.
 * Les valeurs sont celles que mesure [Lisibilite].
 */
object QI {
    val papier = Color(Lisibilite.PAPIER)
    val encre = Color(Lisibilite.ENCRE)
    val encre2 = Color(Lisibilite.ENCRE2)
    val rouge = Color(Lisibilite.ROUGE)
    /**
     * `getValue` throws during object initialisation when FONDS lacks one of these names, so the
     * first access to QI would fail.
     */
    val kraft = fond("kraft")
    val kraftFonce = fond("kraft foncé")
    val chrome = fond("chrome")
    val survol = fond("survol")
    val bleu = fond("bleu")
    val jaune = fond("jaune")
    val menthe = fond("menthe")
    val hachure = fond("hachure")
    val cyan = fond("sciences")
    val fuchsia = fond("vision")
    val orange = Color(0xFFFF6A3D)
    val bleuRoi = Color(0xFF0F00A4)
    val sature = rouge
    val gris2 = Color(0xFF7A6E80)

    private fun fond(nom: String) = Color(Lisibilite.FONDS.getValue(nom))

    /** La couleur d'une tâche (`raisonnement`, `francais`…) ; kraft foncé pour une tâche sans couleur. */
    fun tache(id: String): Color {
        // Task ids come without accents while the FONDS keys carry them, so these two ids are
        // translated before the lookup.
        val nom = when (id) { "francais" -> "français"; "donnees" -> "données"; else -> id }
        return Lisibilite.FONDS[nom]?.let { Color(it) } ?: kraftFonce
    }

    /** Une couleur écrite « #RRGGBB » (ou « #AARRGGBB ») ; l'encre si illisible. */
    fun hex(s: String): Color = runCatching {
        val h = s.removePrefix("#")
        // Six digits get an opaque alpha, so "#1A1026" becomes 0xFF1A1026. Any other length is
        // parsed as given. A parse failure is caught by `runCatching` and yields `encre`.
        Color(if (h.length == 6) 0xFF000000 or h.toLong(16) else h.toLong(16))
    }.getOrDefault(encre)
}
