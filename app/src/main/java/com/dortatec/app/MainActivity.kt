package com.dortatec.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.dortatec.app.donnees.Depot
import com.dortatec.app.donnees.MiseAJour
import com.dortatec.app.partage.Images
import com.dortatec.app.ui.AppRacine
import com.dortatec.app.widget.RecepteurWidgetActu
import com.dortatec.app.widget.RecepteurWidgetActuGrand
import com.dortatec.app.widget.RecepteurWidgetActuPetit
import com.dortatec.app.widget.RecepteurWidgetTrio
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /** Route demandée par une intention de débogage. */
    val routeDemandee: MutableState<String?> = mutableStateOf<String?>(null)

    /** Article à ouvrir, demandé par l'intention. */
    val articleDemande: MutableState<String?> = mutableStateOf<String?>(null)

    /** Alerte à ouvrir, demandée par l'intention. */
    val alerteDemandee: MutableState<String?> = mutableStateOf<String?>(null)

    /** Contrôle de mise à jour à forcer depuis une intention de débogage. */
    val majForcee: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Barres système à fond transparent.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // Only on a fresh creation, so a recreated activity does not reopen the article or alert
        // again.
        if (savedInstanceState == null) lisIntention(intent)
        setContent { AppRacine(this) }
    }

    override fun onStart() {
        super.onStart()
        // Ouverture réelle (pas un simple changement de configuration) : chaque retour au
        // premier plan redemande la version courante.
        if (!auPremierPlan) {
            auPremierPlan = true
            lifecycleScope.launch { App.instance.depot.rafraichis(contexte = "ouverture") }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stays true across a configuration change, so the recreated activity's onStart skips the
        // refresh.
        if (!isChangingConfigurations) auPremierPlan = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lisIntention(intent)
    }

    /** Lit les extras d'une intention : ouverture ciblée et bancs de débogage. */
    private fun lisIntention(i: Intent?) {
        if (i == null) return
        i.getStringExtra(EXTRA_ARTICLE)?.let {
            articleDemande.value = it
            // Removed once consumed, so a later read of the same intent does not open it twice.
            i.removeExtra(EXTRA_ARTICLE)
        }
        i.getStringExtra(EXTRA_ALERTE)?.let {
            alerteDemandee.value = it
            i.removeExtra(EXTRA_ALERTE)
        }
        // Everything below is read only in debug builds.
        if (!BuildConfig.DEBUG) return
        i.getStringExtra("onboarding")?.let { valeur ->
            lifecycleScope.launch { App.instance.reglages.onboarding(valeur != "montrer") }
        }
        i.getStringExtra("machine")?.let { id ->
            val palier = App.instance.depot.edition.machines.paliers.firstOrNull { it.id == id }
            lifecycleScope.launch { App.instance.reglages.maMachine(palier?.utile, palier?.id) }
        }
        // Banc de débogage : écrit l'image de partage d'un modèle dans le cache de partage.
        i.getStringExtra("image")?.let { id ->
            val ed = App.instance.depot.edition
            // An unknown model id writes nothing.
            ed.modeles.firstOrNull { it.id == id }?.let { modele ->
                val png = Images.partageEmpreinte(this, modele, ed.edition, ed.date)
                val dos = File(cacheDir, "partage").apply { mkdirs() }
                // Id "x" gives "empreinte-x.png"; a later run with the same id overwrites it.
                File(dos, "empreinte-$id.png").outputStream().use {
                    png.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
        }
        // Banc de débogage des widgets : déclenche l'invite système d'épinglage.
        i.getStringExtra("widget")?.let { forme ->
            val cible = when (forme) {
                "actu-grand" -> RecepteurWidgetActuGrand::class.java
                "actu-petit" -> RecepteurWidgetActuPetit::class.java
                "actu" -> RecepteurWidgetActu::class.java
                else -> RecepteurWidgetTrio::class.java
            }
            getSystemService(AppWidgetManager::class.java)
                .requestPinAppWidget(ComponentName(this, cible), null, null)
        }
        i.getStringExtra("maj_hote")?.let { hote ->
            MiseAJour.hoteTest = hote
            // The test host is set before the check is forced, so the forced check uses it.
            majForcee.value = true
        }
        i.getStringExtra("route")?.let { routeDemandee.value = it }
        // Banc de débogage : hôte d'essai du dépôt.
        i.getStringExtra("hote_essai")?.let { Depot.hoteEssai = it }
    }

    companion object {
        const val EXTRA_ARTICLE = "article"
        const val EXTRA_ALERTE = "alerte"

        // Vrai tant que l'application est au premier plan, changements de configuration compris.
        @Volatile
        private var auPremierPlan = false
    }
}
