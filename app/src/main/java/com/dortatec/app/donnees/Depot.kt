package com.dortatec.app.donnees

import android.content.Context
import com.dortatec.app.widget.WidgetActu
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString

/**
 * Source de vérité Kotlin de l'application.
 *
 * L'éditorial (édition, fiches, classement, glossaire, voix) est rangé sous le numéro de
 * l'édition et gardé sur disque une fois lu. L'actu, elle, est relevée séparément. La version
 * du site décide de ce qu'il faut retélécharger.
 */
class Depot(private val ctx: Context) {

    /** Dernière version du site lue sur le réseau. */
    @Volatile
    var derniereVersion: VersionSite? = null

    private val dossier = File(ctx.filesDir, "cache-site").apply { mkdirs() }
    private val verrou = Mutex()

    /** L'édition active, lue dès la construction dans le cache ou l'embarqué. */
    private val _etat = MutableStateFlow(chargeInitial())
    val etat: StateFlow<EtatEdition> = _etat

    /** Incrémenté à chaque nouvelle édition tirée du réseau. */
    private val _generation = MutableStateFlow(0)
    val generation: StateFlow<Int> = _generation

    /** Actu, chargée de son côté : un changement d'édition ne la réécrit pas. */
    private val _actu = MutableStateFlow(chargeActuInitiale())
    val actu: StateFlow<EtatActu> = _actu

    val edition: Edition get() = _etat.value.edition

    // ------------------------------------------------------------------ initialisation

    private fun chargeInitial(): EtatEdition {
        // The bundled edition must exist and parse. Otherwise construction throws.
        val embarquee = jsonSite.decodeFromString<Edition>(lisAsset("secours/edition.json")!!)
        val enCache = File(dossier, "edition.json")
        val depuisCache = if (enCache.exists())
            runCatching { jsonSite.decodeFromString<Edition>(enCache.readText()) }.getOrNull()
        else null

        // Le cache ne l'emporte que s'il porte une édition plus récente que l'embarquée, ou la
        // même mais écrite après la dernière installation de l'application.
        val installation = runCatching {
            // If the install time can't be read it falls back to 0, so a cached file of the same
            // edition always wins.
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)
        // Example: cache at edition 42 and bundled at 41 means the cache wins. Both at 42 means
        // the cache wins only if the file was modified after the app's last install or update.
        val majRecente = depuisCache != null && when {
            depuisCache.edition > embarquee.edition -> true
            depuisCache.edition == embarquee.edition -> enCache.lastModified() > installation
            else -> false
        }
        return if (majRecente) {
            EtatEdition(edition = depuisCache!!, provenance = Provenance.Cache)
        } else {
            EtatEdition(edition = embarquee, provenance = Provenance.Embarquee)
        }
    }

    fun lisAsset(chemin: String): String? =
        try {
            ctx.assets.open(chemin).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: IOException) {
            null
        }

    // ------------------------------------------------------------------ mises à jour

    /** Résultat d'un rafraîchissement : ce qui a réellement été tiré du réseau. */
    data class Bilan(val enLigne: Boolean, val edition: Boolean, val actu: Boolean)

    /**
     * Rafraîchit l'édition et l'actu quand la version du site l'exige (ou toujours si `force`).
     * Renvoie la version lue, ou null hors ligne.
     */
    suspend fun rafraichis(force: Boolean = false, contexte: String = "fond"): VersionSite? =
        rafraichisAvecBilan(force, contexte).second

    /** Comme [rafraichis], mais avec le bilan de ce qui a été chargé. */
    suspend fun rafraichisAvecBilan(
        force: Boolean = false,
        contexte: String = "fond",
    ): Pair<Bilan, VersionSite?> = withContext(Dispatchers.IO) {
        // Refreshes are serialised. A second caller waits for the first to finish instead of being
        // skipped.
        verrou.withLock {
        val version = runCatching {
            jsonSite.decodeFromString<VersionSite>(telecharge("/version.json", contexte))
        }.getOrNull() ?: run {
            _etat.value = _etat.value.copy(erreurReseau = true)
            return@withLock Bilan(false, false, false) to null
        }
        derniereVersion = version

        val decision = Rafraichissement.decide(
            version,
            versionConnue(),
            _etat.value.edition.edition,
            _actu.value.actu.maj,
        )
        var editionChargee = false
        if (force || decision.edition) {
            runCatching {
                val brute = telecharge("/app/v1/edition.json")
                // Decoding comes before any write, so a body that does not parse never replaces
                // the cached edition.
                val nouvelle = jsonSite.decodeFromString<Edition>(brute)
                ecrisAtomique(File(dossier, "edition.json"), brute)
                ecrisAtomique(
                    File(dossier, "version.json"),
                    jsonSite.encodeToString(VersionSite.serializer(), version)
                )
                // Les fiches et classements datent de l'ancienne édition : on jette tout,
                // le réseau les recharge à la demande pour la nouvelle seulement.
                videSecondaires()
                _etat.value = EtatEdition(nouvelle, Provenance.Reseau)
                // generation only moves on an edition actually taken from the network, never on
                // cache or bundled loads.
                _generation.value += 1
                editionChargee = true
            }.onFailure {
                _etat.value = _etat.value.copy(erreurReseau = true)
            }
        } else {
            // The error flag is only cleared on the path that needed no edition download.
            _etat.value = _etat.value.copy(erreurReseau = false)
        }

        // && short-circuits, so the network is only hit when forced or when decide asks for it.
        // The widget is refreshed only when the load reports success.
        val actuChargee = (force || decision.actu) && chargeActuReseau()
        if (actuChargee) WidgetActu.metAJour(ctx)
        Bilan(enLigne = true, edition = editionChargee, actu = actuChargee) to version
        }
    }

    /** Le numéro déjà en main, cache comme réseau : c'est sur lui qu'on décide du téléchargement. */
    private fun versionConnue(): VersionSite? {
        // A bundled edition is compared against the bundled version. Cache and network editions
        // are compared against the version.json written beside edition.json.
        val brut = if (_etat.value.provenance == Provenance.Embarquee) lisAsset("secours/version.json")
            else File(dossier, "version.json").takeIf { it.exists() }?.readText()
        return brut?.let { runCatching { jsonSite.decodeFromString<VersionSite>(it) }.getOrNull() }
    }

    private fun chargeActuInitiale(): EtatActu {
        val embarquee = lisAsset("secours/actu.json")
            ?.let { runCatching { jsonSite.decodeFromString<Actu>(it) }.getOrNull() }
            ?: Actu(articles = edition.actuIa)
        val enCache = File(dossier, "actu.json")
        val depuisCache = if (enCache.exists())
            runCatching { jsonSite.decodeFromString<Actu>(enCache.readText()) }.getOrNull()
        else null
        // Strictly newer only: on an equal maj the bundled actu is used.
        return if (depuisCache != null && depuisCache.maj > embarquee.maj)
            EtatActu(depuisCache, Provenance.Cache)
        else EtatActu(embarquee, Provenance.Embarquee)
    }

    /** Relit l'actu sur le réseau. Renvoie faux si le téléchargement a échoué. */
    internal fun chargeActuReseau(): Boolean = runCatching {
        val brute = telecharge("/app/v1/actu.json")
        val nouvelle = jsonSite.decodeFromString<Actu>(brute)
        // An empty article list counts as success but changes nothing: no file write, and the
        // current actu and suite are kept.
        if (nouvelle.articles.isEmpty()) return@runCatching true
        ecrisAtomique(File(dossier, "actu.json"), brute)
        // Nouvelle série d'articles : la suite déjà chargée ne s'y raccorde plus.
        if (nouvelle.articles.map { it.url } != _actu.value.actu.articles.map { it.url })
            _suite.value = EtatSuite()
        _actu.value = EtatActu(nouvelle, Provenance.Reseau)
        true
    }.getOrElse {
        _actu.value = _actu.value.copy(erreurReseau = true)
        false
    }

    /** État de l'actu affichée, avec sa provenance. */
    data class EtatActu(
        val actu: Actu,
        val provenance: Provenance,
        val erreurReseau: Boolean = false,
    )

    // ------------------------------------------------------------------ archive d'actu

    /** Dossier des pages d'archive d'actu, dans le cache du site. */
    private val dossierPages = File(dossier, "actu-pages").apply { mkdirs() }

    private val verrouSuite = Mutex()
    /**
     * SupervisorJob keeps one failed load from cancelling later ones. The network work itself
     * moves to IO inside pageActu.
     */
    private val porteeSuite = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate
    )

    // ------------------------------------------------------------------ suite d'Actu

    /** État de la suite d'Actu lue dans l'archive, page après page. */
    data class EtatSuite(
        /** Articles ajoutés au fil des pages. */
        val articles: List<Article> = emptyList(),
        /** Le numéro de la page à lire au prochain appui, ou rien si l'archive est à sec. */
        val pageSuivante: Int? = 1,
        val enCours: Boolean = false,
        val erreur: Boolean = false,
    )

    private val _suite = MutableStateFlow(EtatSuite())
    val suite: StateFlow<EtatSuite> = _suite

    /** Lance le chargement de la suite, sauf s'il est déjà en cours ou que l'archive est épuisée. */
    fun demandeSuiteActu(media: String? = null) {
        // enCours and isLocked only avoid launching useless coroutines. tryLock in chargeSuiteActu
        // is what actually prevents overlap.
        if (!_suite.value.enCours && _suite.value.pageSuivante != null && !verrouSuite.isLocked)
            porteeSuite.launch { chargeSuiteActu(media) }
    }

    /**
     * Charge les pages d'archive suivantes, six au plus, jusqu'à douze articles de plus
     * (du média donné, s'il y en a un).
     */
    suspend fun chargeSuiteActu(media: String? = null) {
        // tryLock makes a second caller return at once instead of waiting. The return sits before
        // the try, so finally only unlocks a lock this call holds.
        if (!verrouSuite.tryLock()) return
        try {
            // An exhausted archive returns here, and finally still releases the lock.
            val depart = _suite.value.pageSuivante ?: return
            // La suite appartient à la série lue. Si la liste bascule entre les deux, ce qui
            // revient ne se raccorde à rien d'affiché.
            val actu = _actu.value.actu.articles
            _suite.value = _suite.value.copy(enCours = true, erreur = false)
            var page = depart
            var ajouts = 0
            var pages = 0
            while (pages < SuiteActu.PAGES_PAR_COUP) {
                // On a failed page the loop stops with erreur set. pageSuivante still names the
                // failed page, so the next request retries it, and articles added earlier in this
                // call are kept.
                val lue = pageActu(page) ?: run {
                    _suite.value = _suite.value.copy(enCours = false, erreur = true)
                    return
                }
                // Reference check, not content equality. Any reload of the actu by
                // chargeActuReseau builds a new list, even with the same URLs, and that ends the
                // loop. A copy() that only flips erreurReseau keeps the same list and does not.
                // Pages already appended stay.
                if (_actu.value.actu.articles !== actu) break
                // Les ajouts se calculent contre ce qui s'affiche déjà, suite comprise.
                val base = actu.ifEmpty { edition.actuIa } + _suite.value.articles
                val neufs = SuiteActu.ajouts(base, lue.articles)
                // With a media filter only that media's articles count toward the 12, but every
                // new article from the page is appended.
                ajouts += (if (media == null) neufs.size else neufs.count { it.media == media })
                val suivante = SuiteActu.suivante(lue)
                _suite.value = _suite.value.copy(
                    articles = _suite.value.articles + neufs, pageSuivante = suivante,
                )
                when {
                    // Example: pages giving 5, 4 and then 4 matching articles reach 13 after page
                    // 3. Reading stops and pageSuivante points past page 3. The counter caps one
                    // call at 6 pages.
                    suivante == null || ajouts >= SuiteActu.AJOUT_MINIMUM -> break
                    else -> { page = suivante; pages++ }
                }
            }
        } finally {
            // Même en cas d'annulation, le drapeau enCours retombe.
            if (_suite.value.enCours)
                // The flag is only rewritten when still set, so an erreur state written on failure
                // is kept as is.
                _suite.value = _suite.value.copy(enCours = false)
            verrouSuite.unlock()
        }
    }

    /**
     * Une page d'archive, gardée avec sa marque (l'empreinte « actu_archive » de la version, ou
     * sa date d'actu) : tant que la marque ne bouge pas, on lit le cache sans repasser par le réseau.
     */
    suspend fun pageActu(n: Int, version: VersionSite? = derniereVersion): PageArchiveActu? =
        withContext(Dispatchers.IO) {
            val fichier = File(dossierPages, "page-$n.json")
            val marqueFichier = File(dossierPages, "page-$n.marque")
            // Without a known version there is no mark. The cached page is then never reused while
            // the network answers, and is only returned when the download fails.
            val marque = version?.let { it.empreintes["actu_archive"] ?: it.actuMaj }
            val enCache = fichier.takeIf { it.exists() }
                ?.let { runCatching { jsonSite.decodeFromString<PageArchiveActu>(it.readText()) }.getOrNull() }
            if (enCache != null && marque != null &&
                marqueFichier.takeIf { it.exists() }?.readText() == marque) return@withContext enCache

            runCatching {
                val brut = telecharge(PageArchiveActu.chemin(n))
                val page = jsonSite.decodeFromString<PageArchiveActu>(brut)
                ecrisAtomique(fichier, brut)
                ecrisAtomique(marqueFichier, marque.orEmpty())
                page
            }.getOrElse {
                // A download failure falls back to the cached page even if its mark is stale. The
                // result is null only when neither exists.
                enCache
            }
        }

    // ------------------------------------------------------------------ alertes

    /** Les alertes, relues en cache tant que leur date de mise à jour n'a pas bougé. */
    suspend fun alertes(versionLue: VersionSite? = null): List<Evenement> = withContext(Dispatchers.IO) {
        val cache = File(dossier, "alertes.json")
        val majVue = File(dossier, "alertes_maj.txt")
        val version = versionLue ?: runCatching {
            jsonSite.decodeFromString<VersionSite>(telecharge("/version.json", "fond"))
        }.getOrNull()
        val maj = version?.alertesMaj
        // The cache is reused only when the version gives an alert date equal to the one saved
        // with it.
        if (maj != null && cache.exists() && majVue.takeIf { it.exists() }?.readText() == maj)
            return@withContext ReglesAlertes.lis(cache.readText())

        val texte = runCatching { telecharge("/app/v1/alertes.json") }.getOrNull()
        // Only a body that parses as Alertes replaces the cache.
        if (texte != null && runCatching { jsonSite.decodeFromString<Alertes>(texte) }.isSuccess) {
            ecrisAtomique(cache, texte)
            ecrisAtomique(majVue, maj.orEmpty())
            return@withContext ReglesAlertes.lis(texte)
        }
        // Last resort: the cached text, or null when there is none.
        ReglesAlertes.lis(cache.takeIf { it.exists() }?.readText())
    }

    /** Relit la version du site sur le réseau et la retient si elle est lisible. */
    suspend fun versionEnLigne(): VersionSite? = withContext(Dispatchers.IO) {
        runCatching {
            jsonSite.decodeFromString<VersionSite>(telecharge("/version.json", "fond"))
        }.getOrNull()?.also { derniereVersion = it }
    }

    /** Efface les fichiers secondaires de l'édition, sauf le dossier v18. */
    private fun videSecondaires() {
        // Only directories are removed. Top-level files such as edition.json, version.json and
        // actu.json stay. The actu-pages folder goes too, and ecrisAtomique recreates it on the
        // next write.
        dossier.listFiles()
            ?.filter { it.isDirectory && it.name != "v18" }
            ?.forEach { it.deleteRecursively() }
    }

    // ------------------------------------------------------------------ v1 — fiches, classements, voix, glossaire

    suspend fun fiche(id: String): FicheComplete? =
        secondaire("modeles/$id.json", "/modeles/$id.json", FicheComplete.serializer())

    suspend fun classement(vue: String): Classement? =
        secondaire("classement/$vue.json", "/classement/$vue.json", Classement.serializer())

    suspend fun voix(): VoixFichier? =
        secondaire("voix.json", "/app/v1/voix.json", VoixFichier.serializer())

    /** Le lexique embarqué dans l'édition s'il y en a un, sinon le glossaire de l'édition. */
    suspend fun glossaire(): Glossaire? =
        edition.glossaire.takeIf { it.isNotEmpty() }?.let { Glossaire(edition.edition, it) }
            ?: secondaire(
                "glossaire.json",
                "/donnees/${edition.edition}/glossaire.json",
                Glossaire.serializer(),
                sousDossier = "glossaire",
            )

    /**
     * Blocs de l'éditorial : cache → réseau → embarqué.
     *
     * Rangés sous le numéro de l'édition, ils restent lisibles hors ligne une fois lus.
     */
    private suspend fun <T> secondaire(
        chemin: String,
        adresse: String,
        serializer: KSerializer<T>,
        sousDossier: String = "f",
    ): T? = withContext(Dispatchers.IO) {
        // The path includes the edition number, so blocks from a previous edition are never served
        // after a switch.
        val fichier = File(dossier, "${edition.edition}/$sousDossier/$chemin")
        if (fichier.exists()) {
            // A cached file that fails to decode falls through to the network.
            runCatching { return@withContext jsonSite.decodeFromString(serializer, fichier.readText()) }
        }
        val tiree = runCatching {
            val brut = telecharge(adresse)
            val valeur = jsonSite.decodeFromString(serializer, brut)
            fichier.parentFile?.mkdirs()
            ecrisAtomique(fichier, brut) // on garde le texte tel que reçu, pas sa version réécrite
            valeur
        }.getOrNull()
        tiree ?: lisAsset("secours/$chemin")?.let {
            runCatching { jsonSite.decodeFromString(serializer, it) }.getOrNull()
        }
    }

    // ------------------------------------------------------------------ v18 — les fichiers légers

    private val dossier18 = File(dossier, "v18").apply { mkdirs() }

    /**
     * Un fichier léger, gardé avec sa marque (l'empreinte `cle` de la version, ou sa date de mise
     * en ligne) : cache si la marque n'a pas bougé, sinon réseau, et l'embarqué en dernier recours.
     */
    suspend fun <T> fichier18(
        cle: String,
        adresse: String,
        s: KSerializer<T>,
        version: VersionSite? = derniereVersion,
    ): T? = withContext(Dispatchers.IO) {
        val fichier = File(dossier18, "$cle.json")
        val marqueFichier = File(dossier18, "$cle.marque")
        val marque = version?.let { it.empreintes[cle] ?: it.miseEnLigne }
        val enCache = fichier.takeIf { it.exists() }
            ?.let { runCatching { jsonSite.decodeFromString(s, it.readText()) }.getOrNull() }
        if (enCache != null) {
            // With no version known, any readable cache is returned without checking its mark.
            if (marque == null) return@withContext enCache
            if (marqueFichier.takeIf { it.exists() }?.readText() == marque) return@withContext enCache
        }
        if (marque != null || enCache == null) {
            val reseau = runCatching {
                val brut = telecharge(adresse)
                val valeur = jsonSite.decodeFromString(s, brut)
                ecrisAtomique(fichier, brut)
                ecrisAtomique(marqueFichier, marque.orEmpty())
                valeur
            }.getOrNull()
            if (reseau != null) return@withContext reseau
        }
        // When the network fails, a stale cache is preferred over the bundled copy.
        enCache ?: lisAsset("secours/$cle.json")?.let {
            runCatching { jsonSite.decodeFromString(s, it) }.getOrNull()
        }
    }

    /** Vrai si la marque de `cle` dans cette version diffère de celle gardée sur disque. */
    fun aChange(cle: String, version: VersionSite?): Boolean {
        if (version != null) {
            val marque = version.empreintes[cle] ?: version.miseEnLigne
            if (marque != null) {
                // A missing mark file counts as changed. With no version, or no mark in it, the
                // result is false.
                return File(dossier18, "$cle.marque").takeIf { it.exists() }?.readText() != marque
            }
        }
        return false
    }

    suspend fun nouveautes(version: VersionSite? = derniereVersion): NouveautesFichier? =
        fichier18("nouveautes", "/app/v1/nouveautes.json", NouveautesFichier.serializer(), version)

    /** Le suivi léger, ou à défaut les nouveautés. */
    suspend fun suiviLeger(version: VersionSite? = derniereVersion): NouveautesFichier? =
        fichier18("suivi", "/app/v1/suivi.json", NouveautesFichier.serializer(), version)
            ?: nouveautes(version)

    suspend fun medias(): MediasFichier? =
        fichier18("medias", "/app/v1/medias.json", MediasFichier.serializer())

    suspend fun abonnements(): AbonnementsFichier? =
        fichier18("abonnements", "/app/v1/abonnements.json", AbonnementsFichier.serializer())

    suspend fun guides(): GuidesFichier? =
        fichier18("guides", "/guides.json", GuidesFichier.serializer())

    /** L'actu pour un travail de fond : relue sur le réseau si la version annonce une autre date. */
    suspend fun actuFond(version: VersionSite?): Actu = withContext(Dispatchers.IO) {
        // A null version always triggers a reload. If the reload fails, the previous actu is
        // returned.
        if (version == null || version.actuMaj != _actu.value.actu.maj) chargeActuReseau()
        _actu.value.actu
    }

    /** Le texte d'un guide, gardé tant que sa date de relecture n'a pas changé. */
    suspend fun guideTexte(g: Guide, reseau: Boolean = true): String? = withContext(Dispatchers.IO) {
        val fichier = File(dossier18, "guides/${g.id}.md")
        val marqueFichier = File(dossier18, "guides/${g.id}.relu")
        val garde = fichier.takeIf { it.exists() }?.readText()
        if (garde != null && marqueFichier.takeIf { it.exists() }?.readText() == g.relu)
            return@withContext garde
        // Offline mode returns the kept text even when its relu date is out of date.
        if (!reseau) return@withContext garde

        val t = runCatching {
            telecharge(
                cheminDe(g.markdown.ifBlank { "/guides/${g.id}.md" }),
                accepte = "text/markdown",
            )
        }.getOrNull()
        if (t != null) {
            fichier.parentFile?.mkdirs()
            ecrisAtomique(fichier, t)
            ecrisAtomique(marqueFichier, g.relu)
            t
        } else {
            garde
        }
    }

    /** Une image de guide, gardée sur disque une fois téléchargée. */
    suspend fun imageGuide(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val chemin = cheminDe(url)
        // The path is flattened to one file name, so "/guides/img/a.png" becomes
        // "guides_img_a.png". Once saved, an image is never fetched again.
        val fichier = File(dossier18, "images/" + chemin.trimStart('/').replace('/', '_'))
        if (fichier.exists()) return@withContext fichier.readBytes()
        runCatching {
            val c = URL(hote() + chemin).openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 15000
            EnTetes.applique(c, null)
            try {
                // A non-200 answer gives null and writes nothing.
                if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
                val octets = c.inputStream.use { it.readBytes() }
                fichier.parentFile?.mkdirs()
                fichier.writeBytes(octets)
                octets
            } finally {
                c.disconnect()
            }
        }.getOrNull()
    }

    /** Met en cache le texte de chaque guide de la liste. */
    suspend fun garderGuides(g: GuidesFichier) {
        for (guide in g.guides) guideTexte(guide)
    }

    /** L'index de recherche, gardé tant que sa marque n'a pas bougé. */
    suspend fun indexRecherche(): String? = withContext(Dispatchers.IO) {
        val fichier = File(dossier18, "recherche.json")
        val marqueFichier = File(dossier18, "recherche.marque")
        val marque = derniereVersion?.let {
            // Precedence: the "recherche" fingerprint, then the edition fingerprint, then the
            // publication date.
            it.empreintes["recherche"] ?: it.editionEmpreinte ?: it.miseEnLigne
        }
        val garde = fichier.takeIf { it.exists() }?.readText()
        if (garde != null) {
            if (marque == null) return@withContext garde
            if (marqueFichier.takeIf { it.exists() }?.readText() == marque) return@withContext garde
        }
        // Without a mark nothing is downloaded, and the kept or bundled index is used.
        val t = if (marque != null)
            runCatching { telecharge("/recherche/index.json") }.getOrNull()
        else null
        // Seul un objet JSON est gardé comme index.
        if (t != null && t.startsWith("{")) {
            ecrisAtomique(fichier, t)
            // marque is non-null here, since t is only set when a mark exists.
            ecrisAtomique(marqueFichier, marque!!)
            return@withContext t
        }
        garde ?: lisAsset("secours/recherche/index.json")
    }

    // ------------------------------------------------------------------ utilitaires

    private fun cheminDe(url: String): String =
        if (url.startsWith("http")) URL(url).let { it.path + (it.query?.let { q -> "?$q" } ?: "") } else url

    private fun ecrisAtomique(f: File, texte: String) {
        f.parentFile?.mkdirs()
        // The temporary file sits in the same folder, so the rename never crosses file systems.
        val tmp = File(f.parentFile, "${f.name}.part")
        tmp.writeText(texte)
        // If renaming over an existing file fails, the target is deleted and the rename retried.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    @Throws(IOException::class)
    private fun telecharge(chemin: String, contexte: String? = null,
                           accepte: String = "application/json"): String {
        val c = (URL("${hote()}$chemin").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 15000
            setRequestProperty("Accept", accepte)
            // Le contexte d'appel n'accompagne que la lecture de version.json.
            EnTetes.applique(this, if (chemin == "/version.json") contexte else null)
        }
        try {
            // Anything but 200 throws. Every caller wraps telecharge in runCatching.
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode} sur $chemin")
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    companion object {
        const val HOTE = "https://site-revue.example"

        /** Hôte de remplacement pour les essais ; sinon [HOTE]. */
        @Volatile var hoteEssai: String? = null
        fun hote(): String = hoteEssai ?: HOTE
    }

}
