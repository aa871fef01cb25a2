/*
 * Shared helpers for the tab tests, built on Essai. demarre resets every piece of process-wide
 * state and then launches the app past onboarding. The other helpers work on the Compose semantics
 * tree: a long press, reading the text field, scrolling every list, and reading the next launched
 * intent. attendre runs suspending code off the main thread while the test thread keeps polling,
 * so the looper keeps turning. demarre must come first in each test, and the other helpers take
 * the Activity it returns.
 */
package com.dortatec.app.onglets

import org.robolectric.RuntimeEnvironment
import androidx.datastore.preferences.core.edit
import com.dortatec.app.donnees.magasin
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dortatec.app.App
import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.logique.MoteurRecherche
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Aides des essais des onglets, en plus d'[Essai] : l'appui long, le défilement, le partage. */
internal object Onglets {

    /** Démarre l'appli sur le site d'essai, l'accueil passé. */
    fun demarre(site: SiteEssai, vararg extras: Pair<String, String>): Activity {
        // Le moteur de recherche survit d'un essai à l'autre : sa page appartient à l'appli d'avant.
        MoteurRecherche.oublie()
        // Les réglages aussi : un essai précédent a pu choisir un autre classement d'ouverture.
        Essai.remetUi()
        // Clears the DataStore preferences. This goes through attendre because edit suspends and
        // the main looper must keep running while it does.
        attendre { RuntimeEnvironment.getApplication().magasin.edit { it.clear() } }
        // The "onboarding" pair skips the welcome flow, and the test site address is passed as
        // "hote_essai". The test's own pairs are spread after these, so a test can add settings
        // such as a machine.
        val a = Essai.demarre("onboarding" to "fait", "hote_essai" to site.adresse, *extras).get()
        // Le rafraîchissement d'ouverture de MainActivity ne part qu'une fois par processus
        // (auPremierPlan n'est remis à faux que par onStop) : il est refait ici.
        attendre { App.instance.depot.rafraichis(contexte = "ouverture") }
        // Waits for the tab bar, then pauses so the first loads can settle before the test starts
        // clicking.
        Essai.attend { Essai.montre(a, "Classement") }
        Essai.laisse(800)
        return a
    }

    /** Appui long sur le premier élément qui porte un texte contenant [t]. */
    fun appuieLong(a: Activity, t: String) {
        // Picks the first node with any text containing t, and fails with the list of on-screen
        // texts if there is none.
        var n: SemanticsNode? = Essai.noeuds(a).firstOrNull { n -> Essai.texteDe(n).any { t in it } }
            ?: error("« $t » n'est pas à l'écran : ${Essai.textes(a)}")
        // Climbs the parent chain until a node carries a long-click action, because the node with
        // the text is often a child of the clickable container.
        while (n != null && n.config.getOrNull(SemanticsActions.OnLongClick) == null) n = n.parent
        (n?.config?.getOrNull(SemanticsActions.OnLongClick)?.action ?: error("« $t » : pas d'appui long"))()
        Essai.laisse(400)
    }

    /** Le texte saisi dans le champ. */
    fun saisie(a: Activity): String? =
        Essai.noeuds(a).firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** Le résultat de [bloc], lancé hors du fil principal pendant que celui-ci tourne. */
    fun <T> attendre(bloc: suspend () -> T): T {
        // The block runs on the Default dispatcher rather than directly in runBlocking on the test
        // thread, which would stop the main looper the block may depend on.
        val d = CoroutineScope(Dispatchers.Default).async { bloc() }
        // Polls through Essai.attend with a limit of 15000 and fails with "pas de réponse" if the
        // block has not finished by then.
        check(Essai.attend(15000) { d.isCompleted }) { "pas de réponse" }
        // The deferred is already complete here, so await returns at once; any exception thrown by
        // the block is rethrown at this point.
        return runBlocking { d.await() }
    }

    /** Fait défiler vers le bas toutes les listes de l'écran. */
    fun defile(a: Activity, fois: Int = 8) = repeat(fois) {
        // Sends a downward ScrollBy of 4000 to every scrollable node on each pass, eight passes by
        // default, so long lists reach their end.
        Essai.noeuds(a).mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy)?.action }.forEach { it(0f, 4000f) }
        Essai.laisse(300)
    }

    /** L'activité lancée ensuite (le sélecteur de partage est déballé). */
    fun lancee(a: Activity): Intent? = shadowOf(a).nextStartedActivity?.let {
        // A share goes through ACTION_CHOOSER, so the inner EXTRA_INTENT is returned in its place.
        // The result is null when no activity was started.
        if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else it
    }
}
