package com.dortatec.app.onglets

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.logique.MoteurRecherche
import org.robolectric.Shadows.shadowOf

/**
 * Aides des essais des onglets : comme [Essai], mais sur toutes les fenêtres (les menus
 * déroulants s'ouvrent dans une fenêtre à part), avec l'appui long et le défilement.
 */
internal object Onglets {

    /** Démarre l'appli sur le site d'essai, l'accueil passé. */
    fun demarre(site: SiteEssai, vararg extras: Pair<String, String>): Activity {
        // Le moteur de recherche survit d'un essai à l'autre : sa page appartient à l'appli d'avant.
        MoteurRecherche.oublie()
        val a = Essai.demarre("onboarding" to "fait", "hote_essai" to site.adresse, *extras).get()
        Essai.attend { montre(a, "Classement") }
        Essai.laisse(800)
        return a
    }

    private fun fenetres(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val inst = g.getMethod("getInstance").invoke(null)
        val f = g.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (f.get(inst) as List<View>).toList()
    }

    private fun racines(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { racines(v.getChildAt(it)) } else emptyList())

    private fun noeuds(a: Activity): List<SemanticsNode> {
        fun tous(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tous(it) }
        return (listOf(a.window.decorView) + fenetres()).distinct().flatMap(::racines).distinct()
            // Sous Robolectric rien ne dessine : la mise en page en attente se fait ici.
            .onEach { it.measureAndLayoutForTest() }
            .flatMap { tous(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun texteDe(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun textes(a: Activity): List<String> = noeuds(a).flatMap(::texteDe)

    fun montre(a: Activity, t: String): Boolean = textes(a).any { t in it }

    /** Le texte saisi dans le champ. */
    fun saisie(a: Activity): String? =
        noeuds(a).firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** Clique (ou appuie longuement sur) le premier élément qui porte un texte contenant [t]. */
    fun clique(a: Activity, t: String, exact: Boolean = false, long: Boolean = false) {
        val cle = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        var n: SemanticsNode? = noeuds(a).firstOrNull { n -> texteDe(n).any { if (exact) it == t else t in it } }
            ?: error("« $t » n'est pas à l'écran : ${textes(a)}")
        while (n != null && n.config.getOrNull(cle) == null) n = n.parent
        (n?.config?.getOrNull(cle)?.action ?: error("« $t » ne réagit pas"))()
        Essai.laisse(400)
    }

    /** Saisit [t] dans le champ de texte. */
    fun saisit(a: Activity, t: String) {
        noeuds(a).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(t))
        Essai.laisse(400)
    }

    /** Le résultat de [bloc], lancé hors du fil principal pendant que celui-ci tourne. */
    fun <T> attendre(bloc: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.Default).async { bloc() }
        check(Essai.attend(15000) { d.isCompleted }) { "pas de réponse" }
        return runBlocking { d.await() }
    }

    /** Fait défiler vers le bas toutes les listes de l'écran. */
    fun defile(a: Activity, fois: Int = 8) = repeat(fois) {
        noeuds(a).mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy)?.action }.forEach { it(0f, 4000f) }
        Essai.laisse(300)
    }

    /** L'activité lancée ensuite (le sélecteur de partage est déballé). */
    fun lancee(a: Activity): Intent? = shadowOf(a).nextStartedActivity?.let {
        if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else it
    }
}
