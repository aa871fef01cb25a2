package com.dortatec.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.toMutableStateList

/**
 * Pile de navigation minimale : une liste de routes, et le retour ferme la feuille, puis le
 * modal, puis dépile avant de remonter à l'accueil.
 * Deux niveaux « au-dessus » de l'onglet :
 *   - modal, ouvert par `comparer`, `trouver`, `recherche`, `reglages` ;
 *   - feuille, ouverte par les routes de [FEUILLES].
 */
class Navigateur(
    initiale: List<String>,
    vue: String,
    modalInitial: String? = null,
    feuilleInitiale: String? = null,
) {
    /**
     * The pile must never be empty, and its first route must be a tab route, because sommet and
     * onglet read both ends.
     */
    val pile = initiale.toMutableStateList()

    /** Vue de classement retenue (persistée). */
    var vueClassement by mutableStateOf(vue)

    /** Modal ouvert (`comparer`, `trouver`, `recherche`, `reglages`) — le retour le ferme. */
    var modal by mutableStateOf(modalInitial)

    /** Feuille ouverte par-dessus la pile des onglets — le retour la ferme avant le modal.
     *  Persistée par `rememberSaveable` via le Saver de la classe. */
    var feuille by mutableStateOf(feuilleInitiale)

    /** Filtre de l'onglet Actu — `null` = « Tous » (défaut). Non persisté. */
    var filtreActu by mutableStateOf<String?>(null)

    /** Tri de l'écran Modèles (« Score » par défaut). Non persisté. */
    var triModeles by mutableStateOf("Score")

    val sommet: String get() = pile.last()
    /**
     * first throws if the bottom route matches no Onglet route.
     */
    val onglet: Onglet get() = Onglet.entries.first { it.route == pile.first() }
    /**
     * This is true exactly when retour would consume the back press.
     */
    val peutRevenir: Boolean get() = feuille != null || modal != null || pile.size > 1 || onglet != Onglet.Accueil

    fun va(route: String) {
        // Only the part before ':' picks the level, so "pourquoi:x" opens a sheet while the full
        // route is stored.
        val base = route.substringBefore(':')
        when (base) {
            in MODAUX -> {
                // Fermer d'abord une feuille éventuelle.
                feuille = null
                modal = route
            }
            in FEUILLES -> {
                // La feuille se pose au-dessus de la pile des onglets, sans la modifier.
                feuille = route
            }
            else -> {
                feuille = null
                modal = null
                // Route déjà au sommet ⇒ rien à faire.
                // Pile réduite à l'onglet ⇒ on empile la route ; sinon, elle remplace le sommet.
                if (sommet == route) return
                // For example, [accueil] plus "a" gives [accueil, a], and then "b" gives [accueil,
                // b]. Through va the depth never exceeds two.
                when {
                    pile.size <= 1 -> {
                        while (pile.size > 1) pile.removeAt(pile.lastIndex)
                        pile += route
                    }
                    else -> pile[pile.lastIndex] = route
                }
            }
        }
    }

    /** Ferme la feuille courante, sinon le modal. */
    fun ferme() { if (feuille != null) feuille = null else modal = null }

    /** Bascule d'onglet : efface modal + feuille et repart de la route de l'onglet. */
    fun onglet(o: Onglet) {
        feuille = null; modal = null
        // A tab switch drops the previous tab's history.
        pile.clear(); pile += o.route
    }

    /** Onglet Classement avec une vue précise. */
    fun classement(vue: String) {
        // The view is set before switching so the tab opens on it.
        vueClassement = vue
        onglet(Onglet.Classement)
    }

    /**
     * Back closes the sheet, then the modal, then one route, then returns to Accueil. It returns
     * false only on Accueil with nothing open.
     */
    fun retour(): Boolean = when {
        feuille != null -> { feuille = null; true }
        modal != null -> { modal = null; true }
        pile.size > 1 -> { pile.removeAt(pile.lastIndex); true }
        onglet != Onglet.Accueil -> { onglet(Onglet.Accueil); true }   // retour → Accueil avant de sortir
        else -> false
    }

    companion object {
        /**
         * A route in both sets would open as a modal, since MODAUX is checked first.
         */
        val MODAUX = setOf("comparer", "trouver", "recherche", "reglages")
        val FEUILLES = setOf(
            "pourquoi", "tache", "icones", "machine",
            "demarche", "glossaire",
            "alertes", "voix", "nouveaux", "cequichange", "suivis", "guides", "medias",
        )

        /**
         * The layout is view, modal, sheet, then pile routes. A null is written as an empty string
         * and read back as null.
         */
        val Saver = listSaver<Navigateur, Any>(
            save = { nav ->
                listOf<Any>(nav.vueClassement, nav.modal ?: "", nav.feuille ?: "") + nav.pile.toList()
            },
            restore = { liste ->
                val défaut = liste[0] as String
                val m = (liste[1] as String).ifEmpty { null }
                val f = (liste[2] as String).ifEmpty { null }
                Navigateur(
                    // Après les trois premiers éléments, la sauvegarde ne contient que les routes de la pile.
                    liste.drop(3) as List<String>,
                    défaut,
                    modalInitial = m,
                    feuilleInitiale = f,
                )
            },
        )
    }
}
