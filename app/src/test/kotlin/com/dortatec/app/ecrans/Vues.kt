package com.dortatec.app.ecrans

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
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
 * Aides des essais des écrans : comme [Essai], sur toutes les fenêtres (une feuille a la sienne),
 * la plus haute d'abord, après la mise en page en attente (sous Robolectric rien ne la déclenche).
 */
internal object Vues {

    /** Démarre l'appli sur le site d'essai, l'accueil passé, et attend l'accueil. */
    fun demarre(site: SiteEssai, vararg extras: Pair<String, String>): Activity {
        // Les réglages d'un essai précédent survivent dans le processus.
        Onglets.attendre { RuntimeEnvironment.getApplication().magasin.edit { it.clear() } }
        val a = Essai.demarre("onboarding" to "fait", "hote_essai" to site.adresse, *extras).get()
        // Le rafraîchissement d'ouverture ne part qu'une fois par processus : il est refait ici.
        Onglets.attendre { App.instance.depot.rafraichis(contexte = "ouverture") }
        attend(a, "Accueil")
        return a
    }

    private fun fenetres(a: Activity): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val f = g.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return ((f.get(g.getMethod("getInstance").invoke(null)) as List<View>).reversed() + a.window.decorView).distinct()
    }

    private fun racines(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { racines(v.getChildAt(it)) } else emptyList())

    private fun noeuds(a: Activity): List<SemanticsNode> {
        fun tous(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tous(it) }
        return fenetres(a).flatMap(::racines).distinct().onEach { it.measureAndLayoutForTest() }
            .flatMap { tous(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun texteDe(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun textes(a: Activity): List<String> = noeuds(a).flatMap(::texteDe)

    /** Les textes de la fenêtre du dessus seule (la feuille ouverte). */
    fun feuille(a: Activity): List<String> {
        fun tous(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tous(it) }
        return racines(fenetres(a).first()).onEach { it.measureAndLayoutForTest() }
            .flatMap { tous(it.semanticsOwner.unmergedRootSemanticsNode) }.flatMap(::texteDe)
    }

    /** Attend qu'un texte contenant [t] s'affiche ; échoue en montrant l'écran sinon. */
    fun attend(a: Activity, t: String) {
        if (!Essai.attend(8000) { textes(a).any { t in it } }) error("« $t » ne s'affiche pas : ${textes(a)}")
    }

    /** Clique le premier élément (de la fenêtre la plus haute) qui porte un texte contenant [t]. */
    fun clique(a: Activity, t: String, exact: Boolean = false) {
        attend(a, t)
        var n: SemanticsNode? = noeuds(a).first { n -> texteDe(n).any { if (exact) it == t else t in it } }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("« $t » ne réagit pas"))()
        Essai.laisse(400)
    }

    /** Les réglages enregistrés. */
    fun reglages(): Reglages = runBlocking { App.instance.reglages.flux.first() }
}
