/*
 * Reads and drives Compose screens across every window of the test process, since modal sheets
 * live in their own window outside the activity's view. vues lists the window root views, pose
 * measures each Compose root, and noeuds flattens their unmerged semantics trees. The other
 * helpers search that flat list by text. Every lookup accepts an anchor, apres: searching starts
 * at the last node whose text contains it, so the topmost screen or sheet wins over content behind
 * it.
 */
package com.dortatec.app.modaux

import android.content.Intent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dortatec.app.Essai
import kotlinx.coroutines.flow.first
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Lecture de toutes les fenêtres (l'activité, ses feuilles et ses menus) : les feuilles
 * modales de Compose ont leur propre fenêtre, hors de la vue de l'activité.
 */
object Fenetres {

    private fun vues(): List<View> {
        // WindowManagerGlobal is hidden platform API, so it is reached by reflection; its mViews
        // field holds the root view of every added window, and toList takes a copy of it.
        val g = Class.forName("android.view.WindowManagerGlobal")
        val instance = g.getMethod("getInstance").invoke(null)
        val champ = g.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (champ.get(instance) as List<View>).toList()
    }

    /** Mesure et place chaque racine Compose : Robolectric ne repasse pas seul sur les fenêtres des feuilles. */
    fun pose() = vues().flatMap { Essai.racines(it) }.forEach { it.measureAndLayoutForTest() }

    fun noeuds(): List<SemanticsNode> {
        // Layout runs first so the semantics reflect the latest state before the tree is read.
        pose()
        fun tous(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tous(it) }
        // Unmerged trees keep each text on its own node, so a label inside a button is still found
        // by itself.
        return vues().flatMap { Essai.racines(it) }.flatMap { tous(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** Les textes du nœud, espaces insécables ramenés à l'espace simple. */
    fun texteDe(n: SemanticsNode): List<String> = (
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
        ).map { it.replace('\u202f', ' ').replace('\u00a0', ' ') }

    /** Les textes à l'écran, à partir du dernier nœud qui porte [apres] (l'écran du dessus). */
    fun textes(apres: String? = null): List<String> {
        val t = noeuds().map { texteDe(it) }
        // indexOfLast gives -1 when no node carries the anchor, and coerceAtLeast turns that into
        // 0, so the search then covers the whole screen. For example, an anchor at node 12 of 40
        // keeps nodes 12 to 39.
        val debut = apres?.let { r -> t.indexOfLast { l -> l.any { r in it } } }?.coerceAtLeast(0) ?: 0
        return t.drop(debut).flatten()
    }

    fun montre(t: String, apres: String? = null) = textes(apres).any { t in it }

    /** Attend que [t] s'affiche après [apres] ; échoue en montrant l'écran sinon. */
    fun voit(t: String, apres: String? = null) {
        if (!Essai.attend(8000) { montre(t, apres) }) error("« $t » ne s'affiche pas : ${textes(apres)}")
    }

    /** Clique le premier nœud portant [t] après le dernier nœud portant [apres]. */
    fun clique(t: String, apres: String? = null, exact: Boolean = false) {
        voit(t, apres)
        val n = noeuds()
        val debut = apres?.let { r -> n.indexOfLast { x -> texteDe(x).any { r in it } } }?.coerceAtLeast(0) ?: 0
        // With exact, the whole string must match; otherwise a substring is enough, so a short
        // label also matches any longer text that contains it.
        var c: SemanticsNode? = n.drop(debut).firstOrNull { x -> texteDe(x).any { if (exact) it == t else t in it } }
            ?: error("« $t » n'est pas à l'écran : ${textes(apres)}")
        // Text nodes are often children of the clickable element, so the loop climbs parents until
        // one carries an OnClick action.
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        (c?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("« $t » n'est pas cliquable"))()
        // The short wait lets recomposition and any navigation settle before the next lookup.
        Essai.laisse(300)
    }

    /** Saisit [t] dans le premier champ de texte après [apres]. */
    fun saisit(t: String, apres: String? = null) {
        val n = noeuds()
        val debut = apres?.let { r -> n.indexOfLast { x -> texteDe(x).any { r in it } } }?.coerceAtLeast(0) ?: 0
        // first throws when no editable field follows the anchor.
        val champ = n.drop(debut).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        champ.config[SemanticsActions.SetText].action?.invoke(androidx.compose.ui.text.AnnotatedString(t))
        Essai.laisse(300)
    }

    /** Les réglages tels qu'enregistrés. */
    fun reglages() = kotlinx.coroutines.runBlocking { com.dortatec.app.App.instance.reglages.flux.first() }

    /** Le texte du dernier partage lancé (sélecteur d'envoi), ou null. */
    fun partage(): String? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var dernier: Intent? = null
        // Drains the queue of started activities, keeping only the last one; if that one is not a
        // chooser, it has no EXTRA_INTENT and the result is null.
        while (true) dernier = app.nextStartedActivity ?: break
        val envoi = dernier?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: return null
        return envoi.getStringExtra(Intent.EXTRA_TEXT)
    }
}
