package com.dortatec.app.donnees

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.dortatec.app.logique.ReglesSuivi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Réglages utilisateur persistés en local dans un DataStore de préférences.
 */
class MagasinReglages(private val magasin: DataStore<Preferences>) {
    constructor(ctx: Context) : this(ctx.magasin)

    /**
     * The key strings are the stored names. Renaming one makes existing values unreadable, and the
     * setting falls back to its default.
     */
    private object Cles {
        val notification = booleanPreferencesKey("notification")
        val tache = stringPreferencesKey("tache_ouverture")
        val provisoires = booleanPreferencesKey("provisoires")
        val serre = booleanPreferencesKey("serre")
        val animations = booleanPreferencesKey("animations")
        val icone = stringPreferencesKey("icone")
        // Ma machine : mémoire (Go) et palier choisis ; absents tant que rien n'est enregistré.
        val machineGo = doublePreferencesKey("ma_machine_go")
        // When absent, both values reach `Reglages` as null, with no default applied.
        val machinePalier = stringPreferencesKey("ma_machine_palier")
        // Onboarding déjà montré.
        val onboarding = booleanPreferencesKey("onboarding")
        // Identifiants des favoris.
        val favoris = stringSetPreferencesKey("favoris")
        // Dernière édition vue.
        val derniere = stringPreferencesKey("derniere_edition_vue")
        // Identifiants des actualités déjà vues.
        val actuVues = stringSetPreferencesKey("actu_vues")
        // Règles d'alertes.
        val alerteTop = booleanPreferencesKey("alerte_top")
        // The default of 10 is repeated in `flux` and `alertes`, so both must change together.
        val alerteTopN = intPreferencesKey("alerte_top_n")
        val alerteTaches = stringSetPreferencesKey("alerte_taches")
        // Instant (ms) où les alertes sont passées de l'inactivité à l'activité.
        val alerteDepuis = longPreferencesKey("alerte_depuis")
        // Identifiants de nouveautés déjà notifiées.
        val alertesVues = stringSetPreferencesKey("alertes_vues")
        // Mise à jour de l'app : version ignorée et instant (ms) de la dernière vérification.
        val majIgnoree = intPreferencesKey("maj_ignoree")
        val majVerifiee = longPreferencesKey("maj_verifiee")
        val neCompterPas = booleanPreferencesKey("ne_compter_pas")
        // Éditeurs suivis.
        val editeurs = stringSetPreferencesKey("editeurs_suivis")
        // Réglages du suivi des éditeurs (`ReglesSuivi`).
        val suiviNouveaux = stringPreferencesKey("suivi_nouveaux")
        val suiviScore = booleanPreferencesKey("suivi_score")
        val suiviOutils = booleanPreferencesKey("suivi_outils")
        val suiviArticles = booleanPreferencesKey("suivi_articles")
        val suiviRetraits = booleanPreferencesKey("suivi_retraits")
    }

    /** Tous les réglages, lus en bloc avec leurs valeurs par défaut. */
    val flux: Flow<Reglages> = magasin.data.map {
        // Arguments are positional, so their order must follow the `Reglages` constructor.
        // Swapping two Booleans would still compile and silently mix up the settings.
        Reglages(
            it[Cles.notification] ?: false,
            it[Cles.tache] ?: "general",
            it[Cles.provisoires] ?: true,
            it[Cles.serre] ?: false,
            it[Cles.animations] ?: true,
            it[Cles.icone] ?: "fiche",
            it[Cles.machineGo],
            it[Cles.machinePalier],
            it[Cles.onboarding] ?: false,
            it[Cles.favoris] ?: emptySet(),
            it[Cles.derniere],
            it[Cles.actuVues],
            ReglagesAlertes(
                top = it[Cles.alerteTop] ?: false,
                topN = it[Cles.alerteTopN] ?: 10,
                taches = it[Cles.alerteTaches] ?: emptySet(),
                depuis = it[Cles.alerteDepuis] ?: 0L,
            ),
            it[Cles.alertesVues] ?: emptySet(),
            it[Cles.majIgnoree],
            it[Cles.majVerifiee] ?: 0L,
            it[Cles.neCompterPas] ?: false,
            it[Cles.editeurs] ?: emptySet(),
            ReglesSuivi.Reglages(
                nouveaux = it[Cles.suiviNouveaux] ?: "aucun",
                score = it[Cles.suiviScore] ?: false,
                outils = it[Cles.suiviOutils] ?: false,
                articles = it[Cles.suiviArticles] ?: false,
                retraits = it[Cles.suiviRetraits] ?: false,
            ),
        )
    }

    /**
     * Each setter is its own edit transaction and returns the preferences as they stand after the
     * write.
     */
    suspend fun notification(v: Boolean): Preferences =
        magasin.edit { it[Cles.notification] = v }

    suspend fun tacheOuverture(v: String): Preferences =
        magasin.edit { it[Cles.tache] = v }

    suspend fun provisoires(v: Boolean): Preferences =
        magasin.edit { it[Cles.provisoires] = v }

    suspend fun serre(v: Boolean): Preferences =
        magasin.edit { it[Cles.serre] = v }

    suspend fun animations(v: Boolean): Preferences =
        magasin.edit { it[Cles.animations] = v }

    suspend fun icone(v: String): Preferences =
        magasin.edit { it[Cles.icone] = v }

    /**
     * This has the same effect as `onboarding(true)`.
     */
    suspend fun onboardingFait(): Preferences =
        magasin.edit { it[Cles.onboarding] = true }

    /** Réécrit le drapeau d'onboarding vu. */
    suspend fun onboarding(fait: Boolean): Preferences =
        magasin.edit { it[Cles.onboarding] = fait }

    /** Marque les actualités comme vues (réécrit l'ensemble mémorisé). */
    suspend fun actuVue(cles: Collection<String>): Preferences =
        magasin.edit { it[Cles.actuVues] = cles.toSet() }

    suspend fun majIgnoree(code: Int): Preferences =
        magasin.edit { it[Cles.majIgnoree] = code }

    suspend fun majVerifiee(quand: Long): Preferences =
        magasin.edit { it[Cles.majVerifiee] = quand }

    suspend fun neCompterPas(v: Boolean): Preferences =
        magasin.edit { it[Cles.neCompterPas] = v }

    suspend fun derniereEditionVue(v: String): Preferences =
        magasin.edit { it[Cles.derniere] = v }

    /** Enregistre ma machine ; une valeur `null` efface la clé correspondante. */
    suspend fun maMachine(go: Double?, palier: String?): Preferences =
        magasin.edit {
            // A null removes the key, so `flux` yields null again rather than a stored
            // placeholder.
            if (go == null) {
                it.remove(Cles.machineGo)
            } else {
                it[Cles.machineGo] = go
            }
            if (palier == null) {
                it.remove(Cles.machinePalier)
            } else {
                it[Cles.machinePalier] = palier
            }
        }

    /** Ajoute ou retire `id` des favoris, selon sa présence. */
    suspend fun basculeFavori(id: String): Preferences =
        magasin.edit { notes ->
            notes[Cles.favoris] = Favoris.bascule(notes[Cles.favoris] ?: emptySet(), id)
        }

    /** Ajoute ou retire `nom` des éditeurs suivis, selon sa présence. */
    suspend fun basculeEditeur(nom: String): Preferences =
        magasin.edit { notes ->
            notes[Cles.editeurs] = Favoris.bascule(notes[Cles.editeurs] ?: emptySet(), nom)
        }

    /** Réécrit les cinq réglages du suivi. */
    suspend fun suivi(r: ReglesSuivi.Reglages): Preferences =
        magasin.edit {
            // All five are written in one edit, so readers never see a mix of old and new suivi
            // settings.
            it[Cles.suiviNouveaux] = r.nouveaux
            it[Cles.suiviScore] = r.score
            it[Cles.suiviOutils] = r.outils
            it[Cles.suiviArticles] = r.articles
            it[Cles.suiviRetraits] = r.retraits
        }

    /**
     * Met à jour les réglages d'alertes en bloc. Si leur état passe de l'inactivité à l'activité,
     * on fixe `depuis = maintenant`.
     */
    suspend fun alertes(transforme: (ReglagesAlertes) -> ReglagesAlertes): Preferences =
        magasin.edit { n ->
            val avant = ReglagesAlertes(
                n[Cles.alerteTop] ?: false,
                n[Cles.alerteTopN] ?: 10,
                n[Cles.alerteTaches] ?: emptySet(),
                n[Cles.alerteDepuis] ?: 0L,
            )
            // `transforme` runs inside the edit transaction, so the read and the rewrite cannot
            // interleave with another edit on this DataStore.
            val apres = transforme(avant)
            // `depuis` is stamped only when the alerts go from inactive to active. If they stay
            // active, the earlier instant is kept. In every other case, whatever `transforme` put
            // in `depuis` is written as is.
            val misesAJour = if (!avant.actives && apres.actives) {
                apres.copy(depuis = System.currentTimeMillis())
            } else apres
            // All four keys are written even when unchanged, which turns the defaults into stored
            // values.
            n[Cles.alerteTop] = misesAJour.top
            n[Cles.alerteTopN] = misesAJour.topN
            n[Cles.alerteTaches] = misesAJour.taches
            n[Cles.alerteDepuis] = misesAJour.depuis
        }

    /** Mémorise des identifiants déjà notifiés (borné aux 400 derniers). */
    suspend fun alertesVues(ids: Collection<String>): Preferences =
        magasin.edit { n ->
            val avant = n[Cles.alertesVues] ?: emptySet()
            // The existing ids come first, then new ones not already stored, and only the last 400
            // are kept. With 398 stored and 5 new, the 3 entries that iterate first are dropped.
            // Duplicates within `ids` count once.
            n[Cles.alertesVues] = (avant + ids).toList().takeLast(400).toSet()
        }
}
