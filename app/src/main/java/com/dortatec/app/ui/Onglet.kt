package com.dortatec.app.ui

/** Les 4 onglets de la barre de navigation. */
enum class Onglet(val route: String, val nom: String, val picto: String) {
    /**
     * Navigateur.onglet matches these routes against the pile's first entry.
     */
    Accueil("accueil", "Accueil", "nav_accueil"),
    Classement("classement", "Classement", "nav_classement"),
    Modeles("modeles", "Modèles", "nav_modeles"),
    Actu("actu", "Actu", "nav_actu"),
}
