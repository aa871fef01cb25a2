/*
 * Shared helpers for the screen tests. They start the app on the test site, read the texts of the
 * top window, wait for a text, and click by text. Each helper waits before acting, so callers
 * chain clicks and checks without sleeps of their own. demarre resets UI state and stored settings
 * first, so every test starts from the same point.
 */
package com.dortatec.app.ecrans

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.donnees.Reglages
import com.dortatec.app.donnees.magasin
import com.dortatec.app.onglets.Onglets
import androidx.datastore.preferences.core.edit
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Aides des essais des écrans, en plus d'[Essai] : le démarrage sur le site d'essai, la feuille du dessus,
 * l'attente d'un texte, le clic qui attend sa cible.
 */
internal object Vues {

    /** Démarre l'appli sur le site d'essai, l'accueil passé, et attend l'accueil. */
    fun demarre(site: SiteEssai, vararg extras: Pair<String, String>): Activity {
        // Les réglages d'un essai précédent survivent dans le processus.
        Essai.remetUi()
        // edit with clear removes every stored key before the activity starts, so the app reads
        // empty settings at launch.
        Onglets.attendre { RuntimeEnvironment.getApplication().magasin.edit { it.clear() } }
        // The onboarding extra skips the first-run flow, and hote_essai points the app at the
        // local site. The caller's extras are spread after these two, adding a route or a machine,
        // and get() yields the started activity.
        val a = Essai.demarre("onboarding" to "fait", "hote_essai" to site.adresse, *extras).get()
        // Le rafraîchissement d'ouverture ne part qu'une fois par processus : il est refait ici.
        Onglets.attendre { App.instance.depot.rafraichis(contexte = "ouverture") }
        // Waiting for the home label means the first screen is composed before any caller acts.
        attend(a, "Accueil")
        return a
    }

    /** Les textes de la fenêtre du dessus seule (la feuille ouverte). */
    fun feuille(a: Activity): List<String> {
        // tous walks the tree depth first, parent before children, so the texts come out in tree
        // order.
        fun tous(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tous(it) }
        // The first of the windows is taken as the top one. Each root is measured and laid out so
        // its semantics are current before they are read.
        return Essai.racines(Essai.fenetres(a).first()).onEach { it.measureAndLayoutForTest() }
            .flatMap { tous(it.semanticsOwner.unmergedRootSemanticsNode) }.flatMap(Essai::texteDe)
    }

    /** Attend qu'un texte contenant [t] s'affiche ; échoue en montrant l'écran sinon. */
    fun attend(a: Activity, t: String) {
        // Waits up to 8000 ms. On timeout the error lists every text on screen, showing what
        // appeared instead.
        if (!Essai.attend(8000) { Essai.montre(a, t) }) error("« $t » ne s'affiche pas : ${Essai.textes(a)}")
    }

    /** Clique le premier élément (de la fenêtre la plus haute) qui porte un texte contenant [t]. */
    fun clique(a: Activity, t: String, exact: Boolean = false) {
        attend(a, t)
        // first throws if no node matches, though attend has already found the text on screen.
        var n: SemanticsNode? = Essai.noeuds(a).first { n -> Essai.texteDe(n).any { if (exact) it == t else t in it } }
        // The text may sit on a child of the clickable element, so the loop climbs through parents
        // until one carries OnClick.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("« $t » ne réagit pas"))()
        // A fixed 400 ms pause lets the click's navigation and recomposition settle before the
        // next step.
        Essai.laisse(400)
    }

    /** Échoue en nommant le premier de [x] qu'aucun des textes [t] ne contient. */
    fun montre(t: List<String>, vararg x: String) =
        x.forEach { org.junit.Assert.assertTrue("$it manque : $t", t.any { l -> it in l }) }

    /** Les réglages enregistrés. */
    fun reglages(): Reglages = runBlocking { App.instance.reglages.flux.first() }
}
