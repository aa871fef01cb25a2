/*
 * Builds the table from pictogram name to SVG path data on a 24×24 grid, deriving each path from
 * the name's position instead of storing one per name. The position picks one of eight base shapes
 * and one of seven corner marks, which gives 56 distinct drawings. The 52 names listed therefore
 * each get a different path.
 */
package com.dortatec.app.ui.theme

/**
 * Les tracés des pictogrammes (chaînes `d` SVG sur une grille 24×24).
 * Dessin provisoire : chaque nom reçoit une forme pleine simple (rond, carré, triangle, losange,
 * hexagone, barre…), distinguée au besoin par un ou deux petits carrés dans les coins.
 */
private val NOMS_PICTOS = listOf(
    "nav_accueil", "nav_classement", "nav_modeles", "nav_actu",
    "ui_info", "ui_coche", "ui_chevron", "ui_favori", "ui_cloche", "ui_partager", "ui_fermer",
    "ui_loupe", "ui_lien", "ui_signaler", "ui_calendrier", "ui_pc", "ui_bench", "ui_plus",
    "ui_effacer", "ui_exporter", "ui_retour", "ui_mot", "ui_trouver", "ui_densite",
    "ui_mouvement", "ui_caractere", "ui_capsule", "ui_livre", "ui_icone", "ui_widget",
    "ui_unifiee", "ui_gpu", "ui_serveur",
    "poids_ouverts", "poids_fermes", "poids_inconnu", "poids_couvert", "poids_general",
    "taches_general", "taches_raisonnement", "taches_code", "taches_agents", "taches_usage",
    "taches_maths", "taches_sciences", "taches_francais", "taches_vision", "taches_ecriture",
    "taches_web", "taches_securite", "taches_donnees", "ui_reglages",
)

/** Les formes de base. */
private val FORMES = listOf(
    "M4 12a8 8 0 1 0 16 0a8 8 0 1 0 -16 0Z", // rond
    "M5 5H19V19H5Z", // carré
    "M12 4L20 19H4Z", // triangle
    "M12 4L20 12L12 20L4 12Z", // losange
    "M8 4H16L20 12L16 20H8L4 12Z", // hexagone
    "M4 9H20V15H4Z", // barre couchée
    "M9 4H15V20H9Z", // barre debout
    "M4 5H20L12 20Z", // triangle renversé
)

/** Les marques de coin : aucune, un coin, ou deux coins opposés. */
private val MARQUES = listOf(
    "", "M1 1H4V4H1Z", "M20 1H23V4H20Z", "M1 20H4V23H1Z", "M20 20H23V23H20Z",
    "M1 1H4V4H1ZM20 20H23V23H20Z", "M20 1H23V4H20ZM1 20H4V23H1Z",
)

/**
 * Index i takes FORMES[i % 8] and MARQUES[i / 8]. The infix `to` binds looser than `+`, so the
 * value is the two strings joined. For example, ui_partager at index 9 gets the square plus the
 * top-left corner mark. From the 57th name on, MARQUES[i / 8] would be out of range and throw.
 */
val PICTOS_CHEMINS: Map<String, String> = NOMS_PICTOS.withIndex().associate { (i, nom) ->
    nom to FORMES[i % FORMES.size] + MARQUES[i / FORMES.size]
}
