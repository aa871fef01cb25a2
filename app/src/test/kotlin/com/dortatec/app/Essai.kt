/*
 * Test helpers that start MainActivity under Robolectric, keep the process-wide Compose and
 * FileProvider state usable across tests, and read the screen through Compose semantics. The usual
 * flow is `demarre`, which calls `remetUi` itself, then `attend` or `laisse` to let work run, then
 * `textes`, `montre`, `clique` or `saisit`. These all go through `noeuds`, which walks every open
 * window with the topmost first. Time passes in two ways at once: the main looper's clock is
 * advanced in 16 ms steps while real sleeps let background threads run.
 */
package com.dortatec.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Aides des essais : démarre l'appli sous Robolectric, lit ce que l'écran montre, clique. */
object Essai {

    /** Démarre [MainActivity] avec ces extras, comme le lanceur ou une notification. */
    fun demarre(vararg extras: Pair<String, String>): ActivityController<MainActivity> {
        // Extras go on the intent before the activity is built, so `onCreate` already sees them,
        // as it would with a launcher or notification intent.
        val i = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        extras.forEach { (k, v) -> i.putExtra(k, v) }
        // `remetUi` must come before anything that could touch the settings, and `setup()` is
        // where the activity first reads them.
        remetUi()
        // FileProvider garde les dossiers du premier essai dans un cache statique.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        // `setup()` takes the activity through create, start, post-create, resume and visible, so
        // its content is composed before the first `laisse`.
        val c = Robolectric.buildActivity(MainActivity::class.java, i).setup()
        // Remembered so a later `remetUi` can destroy it once its test is over.
        ouvertes += c
        // 300 ms lets the first composition and the work it launches settle before the caller
        // inspects the screen.
        laisse(300)
        return c
    }

    /** Les activités démarrées ici : Robolectric ne détruit pas celles des essais finis. */
    private val ouvertes = mutableListOf<ActivityController<MainActivity>>()

    /**
     * AndroidUiDispatcher.Main survit d'un essai à l'autre : il garde le Choreographer du premier
     * essai et croit encore attendus les appels que Robolectric a effacés de la boucle. Sans cela,
     * rien ne se recompose ni ne se met en page après le premier essai, et ce qui restait dans sa
     * file n'est jamais repris : une écriture de réglages lancée par un écran de l'essai d'avant y
     * garde le verrou du DataStore, commun au processus. À appeler avant tout accès aux réglages.
     * Les activités des essais finis suivent encore ces réglages et se recomposeraient sur des
     * fenêtres dont la boucle a été vidée : elles sont détruites d'abord, sans réarmer le
     * rafraîchissement d'ouverture que leur arrêt remet à zéro.
     */
    fun remetUi() {
        // `auPremierPlan` is a static field of MainActivity, read with a null receiver. Tearing
        // down old activities changes it, so its value is saved here and written back after the
        // cleanup.
        val premierPlan = MainActivity::class.java.getDeclaredField("auPremierPlan").apply { isAccessible = true }
        val etait = premierPlan.getBoolean(null)
        // An activity whose application is no longer the current test's belongs to a finished
        // test. It is taken through pause, stop and destroy, and dropped from the list.
        // `runCatching` swallows any failure from that teardown, and the current test's activities
        // are kept.
        ouvertes.removeAll { c ->
            (c.get().application !== RuntimeEnvironment.getApplication()).also { finie ->
                if (finie) runCatching { c.pause().stop().destroy() }
            }
        }
        premierPlan.setBoolean(null, etait)
        // `element` is the dispatcher inside AndroidUiDispatcher.Main. It is rebound to this
        // thread's current Choreographer, and both "scheduled" flags are cleared so it no longer
        // waits on callbacks the looper has dropped.
        ReflectionHelpers.getField<CoroutineDispatcher>(AndroidUiDispatcher.Main, "element").let { d ->
            ReflectionHelpers.setField(d, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(d, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(d, "scheduledFrameDispatch", false)
            // An empty task forces the dispatcher to schedule itself again on the new
            // Choreographer. The pending work of earlier tests is then drained with it.
            d.dispatch(EmptyCoroutineContext, Runnable {})
        }
        laisse(50)
    }

    /** Fait tourner la boucle principale et les fils de fond pendant [ms] millisecondes. */
    fun laisse(ms: Long) {
        // Runs on wall-clock time with a do-while, so even `ms` = 0 makes one pass. Each pass
        // advances the looper clock 16 ms and sleeps 4 ms of real time. That means `laisse(300)`
        // runs at most about 75 passes and moves looper time by up to about 1.2 s.
        val fin = System.currentTimeMillis() + ms
        do {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(4)
        } while (System.currentTimeMillis() < fin)
    }

    /** Attend que [cond] soit vraie (au plus [ms] millisecondes) ; rend sa dernière valeur. */
    fun attend(ms: Long = 5000, cond: () -> Boolean): Boolean {
        // Polls every 50 ms of real time, returning true as soon as `cond` holds. At the deadline
        // `cond` is evaluated once more, so the result reflects the final state. With `ms` = 0
        // only that last check runs.
        val fin = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fin) {
            if (cond()) return true
            laisse(50)
        }
        return cond()
    }

    /**
     * Depth first and in child order, with the view itself ahead of its children. This finds
     * Compose roots nested anywhere inside a window's decor view.
     */
    fun racines(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { racines(v.getChildAt(it)) } else emptyList())

    /** Les vues racines des fenêtres ouvertes, la plus haute d'abord (une feuille ou un dialogue avant l'activité). */
    @Suppress("UNCHECKED_CAST")
    fun fenetres(a: Activity): List<View> = runCatching {
        // WindowManagerGlobal's private list holds the root view of every window added in the
        // process, in order of addition. Reversing it puts the newest window first, such as a
        // sheet or a dialog. If reflection fails or the list is empty, only the activity's decor
        // view is used.
        val g = Class.forName("android.view.WindowManagerGlobal")
        (g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<View>).reversed()
    }.getOrDefault(emptyList()).ifEmpty { listOf(a.window.decorView) }

    /** Tous les nœuds de sémantique des fenêtres ouvertes (l'activité et ses feuilles). */
    fun noeuds(a: Activity): List<SemanticsNode> {
        // Pre-order: a node comes before its children, so the returned list keeps tree order
        // inside each root.
        fun tous(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tous(it) }
        // Sous Robolectric rien ne dessine : la mise en page en attente se fait ici.
        return fenetres(a).flatMap { racines(it) }.onEach { it.measureAndLayoutForTest() }
            .flatMap { tous(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * A node's texts in a fixed order: displayed text, then editable text, then content
     * descriptions. A node with none of them gives an empty list.
     */
    fun texteDe(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Les textes visibles (et descriptions) dans l'ordre de l'arbre. */
    fun textes(a: Activity): List<String> = noeuds(a).flatMap { texteDe(it) }

    /** Vrai si un texte affiché contient [t]. */
    fun montre(a: Activity, t: String): Boolean = textes(a).any { t in it }

    /** Clique le premier élément cliquable qui porte (ou contient) un texte contenant [t]. */
    fun clique(a: Activity, t: String, exact: Boolean = false) {
        // The first match in window-then-tree order wins. Matching is by substring unless `exact`,
        // so a tab label also matches any longer text that contains it. A miss fails with every
        // visible text in the message.
        val n = noeuds(a).firstOrNull { n -> texteDe(n).any { if (exact) it == t else t in it } }
            ?: error("« $t » n'est pas à l'écran : ${textes(a)}")
        var c: SemanticsNode? = n
        // The matching text usually sits inside its clickable parent, so the search climbs parents
        // until one has an OnClick action. Reaching the root without one leaves `c` null and the
        // next step fails.
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        val action = c?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("« $t » n'est pas cliquable")
        action()
        // Gives the click's recomposition and any navigation it starts time to run before the next
        // check.
        laisse(300)
    }

    /** Saisit [t] dans le premier champ de texte. */
    fun saisit(a: Activity, t: String) {
        // `first` throws NoSuchElementException when no editable field is on screen. The indexed
        // lookup that follows cannot fail, because the filter already found SetText.
        val n = noeuds(a).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        n.config[SemanticsActions.SetText].action?.invoke(androidx.compose.ui.text.AnnotatedString(t))
        laisse(300)
    }

    /** Écrit ce que montre l'écran dans un PNG. */
    fun capture(a: Activity, f: File) {
        val v = a.window.decorView
        // Bitmap.createBitmap rejects a zero width or height, which a not-yet-laid-out view would
        // give, hence the minimum of 1. Only the activity's decor view is drawn, so a separate
        // dialog or sheet window is not in the image.
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        f.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 does not change the output.
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
