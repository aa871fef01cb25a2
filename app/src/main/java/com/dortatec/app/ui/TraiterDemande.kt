package com.dortatec.app.ui

import androidx.compose.runtime.MutableState

/** Consomme une demande de navigation « racine:vue/étape/… » et la vide ensuite. */
suspend fun traiterDemande(demande: MutableState<String?>?, nav: Navigateur) {
    // A null state or no pending request returns without navigating.
    val route = demande?.value ?: return
    val parties = route.split('/')
    val racine = parties.first().substringBefore(':')
    val arg = parties.first().substringAfter(':', "")
    val onglet = Onglet.entries.firstOrNull { it.route == racine }
    if (racine == "classement" && arg.isNotEmpty()) {
        nav.classement(arg)
    } else {
        nav.onglet(onglet ?: Onglet.Accueil)
    }
    // Sur l'onglet Actu, la vue nommée sert de filtre (aucun filtre si elle est vide).
    if (racine == "actu") nav.filtreActu = arg.ifEmpty { null }
    // For "actu:v/a", Actu opens and then goes to "a". An unknown root opens Accueil and replays
    // every part, the first included.
    for (p in if (onglet != null || racine == "classement") parties.drop(1) else parties)
        nav.va(p)
    // Cleared only after navigating, so each request is consumed once.
    demande.value = null
}
