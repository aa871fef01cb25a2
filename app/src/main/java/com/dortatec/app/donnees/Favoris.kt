package com.dortatec.app.donnees

/**
 * Le suivi des modèles : l'étoile ajoute ou retire un modèle des suivis,
 * et le filtre ne garde que les modèles suivis quand on le demande.
 */
object Favoris {

    /**
     * Toggles membership and returns a new set, leaving the given one unchanged, so two presses on
     * the same id give back the original membership.
     */
    fun bascule(f: Set<String>, id: String): Set<String> =
        if (id in f) f - id else f + id

    /**
     * When the filter is off every model passes, even with no follows; when on, an empty set hides
     * everything.
     */
    fun garde(id: String, favoris: Set<String>, seulementFavoris: Boolean): Boolean =
        !seulementFavoris || id in favoris

    /**
     * Les textes de l'étoile : l'action offerte, l'état, puis le retour
     * donné après l'appui.
     */
    fun etoile(favori: Boolean) = if (favori) {
        Etoile(
            pleine = true,
            description = "Ne plus suivre ce modèle",
            etat = "suivi",
            apresAppui = "Modèle suivi : ses alertes se règlent dans Mes suivis",
        )
    } else {
        Etoile(
            pleine = false,
            description = "Suivre ce modèle",
            etat = "pas suivi",
            apresAppui = "Vous ne suivez plus ce modèle",
        )
    }

    /**
     * Ce que donne l'étoile d'un modèle : `pleine` quand le modèle est suivi,
     * la description de l'action, l'état et le retour après l'appui.
     */
    data class Etoile(
        val pleine: Boolean,
        val description: String,
        val etat: String,
        val apresAppui: String,
    )
}
