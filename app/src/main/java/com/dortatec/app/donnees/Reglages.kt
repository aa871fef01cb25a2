package com.dortatec.app.donnees

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.dortatec.app.logique.ReglesSuivi

/** Réglages de l'application. */
data class Reglages(
    val notification: Boolean = false,
    val tacheOuverture: String = "general",
    val provisoires: Boolean = true,
    val serre: Boolean = false,
    val animations: Boolean = true,
    val icone: String = "fiche",
    val maMachineGo: Double? = null,
    val maMachinePalier: String? = null,
    val onboardingFait: Boolean = false,
    val favoris: Set<String> = emptySet(),
    val derniereEditionVue: String? = null,
    val actuVues: Set<String>? = null,
    val alertes: ReglagesAlertes = ReglagesAlertes(),
    val alertesVues: Set<String> = emptySet(),
    val majIgnoree: Int? = null,
    val majVerifiee: Long = 0L,
    val neCompterPas: Boolean = false,
    val editeursSuivis: Set<String> = emptySet(),
    val suivi: ReglesSuivi.Reglages = ReglesSuivi.Reglages()
)

/**
 * The delegate keeps a single DataStore per process for the file "reglages"; a second DataStore on
 * the same file fails.
 */
internal val Context.magasin: DataStore<Preferences> by preferencesDataStore(name = "reglages")
