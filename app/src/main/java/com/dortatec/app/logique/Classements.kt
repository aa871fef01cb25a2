package com.dortatec.app.logique

import com.dortatec.app.donnees.Classement
import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.Palier
import com.dortatec.app.donnees.ScoreGeneral

/**
 * Préparation du classement affiché :
 * tri par score décroissant puis nom ; groupes par chevauchement des marges d'erreur ;
 * les modèles historiques sont exclus ; les provisoires existent mais ne reçoivent aucun rang.
 */
object Classements {

    const val GENERAL = "general"
    const val OUVERTS = "ouverts"
    const val LOCAUX = "locaux"

    /** Seuil entre grande et petite mémoire. */
    const val GRANDE_GAMME_GO = 128.0

    // ─────────────────────────────────────────────────────────────────────────────
    //  Les enums que le site trie et filtre
    // ─────────────────────────────────────────────────────────────────────────────

    enum class Poids(val valeur: String, val nom: String, val titre: String) {
        OUVERTS("ouverts", "Ouverts", "Poids ouverts"),
        FERMES("fermes", "Fermés", "Poids fermés"),
        INCONNUS("inconnus", "Non précisés", "Poids non précisés"),
    }

    enum class Reflexion(val code: String, val court: String, val titre: String) {
        MAXIMALE("max", "Maximale", "Réflexion maximale"),
        ELEVEE("ele", "Élevée", "Réflexion élevée"),
        MOYENNE("moy", "Moyenne", "Réflexion moyenne"),
        FAIBLE("fai", "Faible", "Réflexion faible"),
        BUDGET("bud", "À budget fixé", "Réflexion à budget fixé"),
        REGLABLE("reg", "Réglable", "Réflexion réglable"),
        SANS("sans", "Sans", "Sans réflexion"),
        INCONNUE("inc", "Inconnue", "Réflexion inconnue"),
    }

    enum class TranchePrix(val valeur: String, val nom: String, val min: Double, val max: Double) {
        /**
         * The 0.4999-style upper bounds work because prixMixte rounds to three decimals: the
         * largest value below 0.50 is 0.499, so no rounded price falls between two tranches.
         */
        MOINS_DE_0_50("moins-de-0-50", "Moins de 0,50\u202f€", 0.0, 0.4999),
        DE_0_50_A_2("0-50-a-2", "De 0,50 à 2\u202f€", 0.5, 1.9999),
        DE_2_A_10("2-a-10", "De 2 à 10\u202f€", 2.0, 9.9999),
        DIX_ET_PLUS("10-et-plus", "10\u202f€ et plus", 10.0, 99999.0),
        /**
         * The NaN bounds are never compared, since contient matches INCONNU only when the price is
         * null.
         */
        INCONNU("inconnu", "Prix inconnu", Double.NaN, Double.NaN),
        ;

        fun contient(mixte: Double?): Boolean =
            if (this == INCONNU) mixte == null
            else mixte != null && mixte in min..max
    }

    fun reflexion(m: Modele): Reflexion {
        val mesurees = m.reflexionsMesurees.orEmpty()
        val reglable = m.reflexion.size > 1
        return when {
            "maximale" in mesurees -> Reflexion.MAXIMALE
            reglable -> Reflexion.REGLABLE
            "elevee" in mesurees -> Reflexion.ELEVEE
            "moyenne" in mesurees -> Reflexion.MOYENNE
            "faible" in mesurees -> Reflexion.FAIBLE
            "budget" in mesurees -> Reflexion.BUDGET
            "sans" in mesurees -> Reflexion.SANS
            else -> Reflexion.INCONNUE
        }
    }

    fun poids(m: Modele): Poids = when (m.ouvert) {
        true -> Poids.OUVERTS
        false -> Poids.FERMES
        null -> Poids.INCONNUS
    }

    fun prixMixte(m: Modele): Double? {
        val e = m.prix?.entree ?: return null
        val s = m.prix?.sortie ?: return null
        // A zero price on either side is treated as unknown, not as free.
        if (e == 0.0 || s == 0.0) return null
        // Input counts three times as much as output, rounded to three decimals. For example,
        // input 0.2 and output 0.8 give (0.6 + 0.8) / 4 = 0.35.
        return Math.round((3 * e + s) / 4 * 1000.0) / 1000.0
    }

    /**
     * Strictly greater: a 128 GB machine is not counted as large.
     */
    fun estGrosse(p: Palier?): Boolean = p != null && p.nominal > GRANDE_GAMME_GO

    // ─────────────────────────────────────────────────────────────────────────────
    //  Le classement
    // ─────────────────────────────────────────────────────────────────────────────

    // Ce qui classe face au score, avec son rang et son rang provisoire éventuel.
    private class Candidat(
        val m: Modele, val score: Double, val bas: Double, val haut: Double,
        val classe: Boolean, val ordre: Int, val historique: Boolean, val provisoire: Boolean,
    )

    /**
     * @param actuels écarte les modèles historiques.
     * @param site le classement du site, dont les rangs départagent l'ordre et complètent
     *   les rangs manquants ; ignoré s'il décrit une autre édition.
     */
    fun classer(
        edition: Edition,
        vue: String,
        actuels: Boolean = true,
        site: Classement? = null,
    ): Liste {
        val paliers = edition.machines.paliers
        // Le classement du site ne vaut que pour l'édition qu'il décrit.
        val siteValable = site?.takeIf { it.edition.isEmpty() || it.edition == edition.edition }
        val carteSite = siteValable?.modeles?.associate { it.id to it.rang }

        // Ordre : le rang du site, à défaut le rang propre, à défaut rien.
        val rangProvisoire = { general: ScoreGeneral, id: String -> carteSite?.get(id) ?: general.rang }

        val candidats: List<Candidat> = when (vue) {
            GENERAL -> edition.modeles.filter { it.general != null && !(actuels && it.general?.historique == true) }.map { m ->
                val g = m.general!!
                Candidat(m, g.score, g.bas, g.haut, g.rang != null,
                    rangProvisoire(g, m.id) ?: Int.MAX_VALUE, g.historique, g.provisoire)
            }
            OUVERTS -> edition.modeles
                .filter { it.general != null && !(actuels && it.general!!.historique) && it.ouvert == true }
                .map { m ->
                    val g = m.general!!
                    Candidat(m, g.score, g.bas, g.haut, g.rang != null,
                        rangProvisoire(g, m.id) ?: Int.MAX_VALUE, g.historique, g.provisoire)
                }
            LOCAUX -> edition.modeles
                .filter { it.general != null && !(actuels && it.general!!.historique) && Machines.plusPetiteMachine(it, paliers) != null }
                .map { m ->
                    val g = m.general!!
                    Candidat(m, g.score, g.bas, g.haut, g.rang != null,
                        rangProvisoire(g, m.id) ?: Int.MAX_VALUE, g.historique, g.provisoire)
                }
            else -> {
                val i = edition.ordreTaches.indexOf(vue)
                require(i >= 0) { "Vue inconnue : $vue" }
                edition.modeles.filter { !(actuels && it.general?.historique == true) }.mapNotNull { m ->
                    val t = m.taches.getOrNull(i) ?: return@mapNotNull null
                    val rang = t.rang
                        ?: carteSite?.get(m.id)
                        ?: (if (!t.provisoire && carteSite == null) 0 else Int.MAX_VALUE)
                    Candidat(m, t.score, t.bas, t.haut, classe = !t.provisoire, rang,
                        historique = m.general?.historique == true, provisoire = t.provisoire)
                }
            }
        }

        // Tri : score décroissant, puis rang, puis nom français.
        val ordonnes = candidats.sortedWith(
            compareByDescending<Candidat> { it.score }
                .thenBy { it.ordre }
                .thenBy(Francais.ordreFrancais) { it.m.nom },
        )

        data class Place(val c: Candidat, val rang: Int?, val groupe: Int?)

        var rang = 0
        /**
         * Groups are computed only for ranked candidates and in sorted order, so the iterator
         * yields exactly one number per ranked line and next() never runs dry.
         */
        val groupeSuivant = numerosDeGroupe(ordonnes.filter { it.classe }.map { it.bas to it.haut }).iterator()
        val sorties: List<Place> = ordonnes.map { c ->
            if (!c.classe) Place(c, null, null)
            else {
                rang += 1
                val groupe = groupeSuivant.next()
                val (rangGroupe, numeroGroupe) = when (vue) {
                    // These views are subsets of the general ranking, so they are renumbered 1, 2,
                    // 3… instead of reusing general ranks that would leave gaps.
                    OUVERTS, LOCAUX -> rang to groupe
                    // Non-null here because classe was set from g.rang != null. The model's stored
                    // group wins over the computed one.
                    GENERAL -> c.m.general!!.rang to (c.m.groupe ?: groupe)
                    else -> {
                        // The task exists: candidates without it were dropped by getOrNull above.
                        val t = c.m.taches[edition.ordreTaches.indexOf(vue)]!!
                        (t.rang ?: carteSite?.get(c.m.id) ?: rang) to (t.groupe ?: groupe)
                    }
                }
                Place(c, rangGroupe, numeroGroupe)
            }
        }

        val taillesGroupes = sorties.mapNotNull { it.groupe }
            .groupingBy { it }.eachCount()
        // Rang du premier modèle rencontré dans chaque groupe.
        val rangPremier = HashMap<Int, Int>()
        /**
         * Lines are in sorted order, so putIfAbsent keeps the rank of the group's top model.
         * Unranked lines have no group and are skipped.
         */
        for (p in sorties) {
            if (p.groupe != null && p.rang != null) {
                rangPremier.putIfAbsent(p.groupe, p.rang)
            }
        }

        // Chaque modèle rappelle sa machine locale la plus petite.
        val lignes = sorties.map { (c, rg, ng) ->
            Ligne(
                modele = c.m, score = c.score, bas = c.bas, haut = c.haut,
                rang = rg, groupe = ng,
                tailleGroupe = ng?.let { taillesGroupes[it] } ?: 0,
                rangGroupe = ng?.let { rangPremier[it] },
                historique = c.historique, scoreProvisoire = c.provisoire,
                machine = Machines.plusPetiteMachine(c.m, paliers),
            )
        }
        return Liste(vue, lignes)
    }

    /**
     * Numéros des groupes (« ex æquo ») à partir des marges d'erreur des modèles classés,
     * dans l'ordre du classement. Un modèle ouvre un nouveau groupe quand sa borne haute
     * passe sous la borne basse du premier modèle du groupe courant.
     */
    fun numerosDeGroupe(marges: List<Pair<Double, Double>>): List<Int> {
        // Worked example with (bas, haut) pairs (80, 90), (78, 88), (70, 79) gives groups 1, 1, 2.
        // The floor stays at 80, the first model's low bound, until 79 < 80 opens group 2 with
        // floor 70. The test is strict, so a high bound equal to the floor stays in the group. An
        // empty list gives an empty list.
        var groupe = 0
        var plancher: Double? = null
        return marges.map { (bas, haut) ->
            val actuel = plancher
            if (actuel == null || haut < actuel) {
                groupe += 1
                // The floor is only reset when a group opens, so later members never lower it.
                plancher = bas
            }
            groupe
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Types de présentation
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Un modèle dans le classement affiché.
     *
     * @param rang `null` pour un score provisoire : jamais classé ni dans un groupe.
     * @param groupe numéro du groupe (« ex æquo »). `null` quand le modèle n'est pas classé.
     */
    data class Ligne(
        val modele: Modele,
        val score: Double,
        val bas: Double,
        val haut: Double,
        val rang: Int?,
        val groupe: Int?,
        val tailleGroupe: Int,
        val rangGroupe: Int?,
        val historique: Boolean,
        val scoreProvisoire: Boolean,
        val machine: Palier?,
    ) {
        val classe: Boolean get() = rang != null

        val provisoire: Boolean get() = rang == null

        /**
         * Group sizes only count ranked lines, because unranked lines never carry a group.
         */
        val exAequo: Boolean get() = rang != null && tailleGroupe > 1

        val etiquette: String
            get() = when {
                // Every unranked line is labelled either historical or provisional, even when its
                // score is not provisional.
                rang == null -> if (historique) "Historique" else "Provisoire"
                exAequo -> "Rang $rangGroupe · ex æquo"
                else -> "Rang $rang"
            }

        /** Étiquette de maquette : « provisoire » prime sur « nouveau ». */
        val tampon: String?
            get() = when {
                provisoire -> "provisoire"
                modele.nouveau -> "nouveau"
                else -> null
            }

        val reflexion: Reflexion get() = Classements.reflexion(modele)

        val poids: Poids get() = Classements.poids(modele)

        val prixMixte: Double? get() = Classements.prixMixte(modele)

        /** Prix d'entrée et de sortie, « entrée / sortie ». */
        val prixTexte: String?
            get() = prixMixte?.let {
                "${Francais.prixCourt(modele.prix!!.entree!!)} / ${Francais.prixCourt(modele.prix!!.sortie!!)}"
            }

        /** Mémoire du modèle, quand une machine locale le fait tourner. */
        val memoireTexte: String?
            get() = machine?.let { "${Francais.nombre(modele.memoire!![0].toDouble())}\u202fGo" }

        /** Vrai quand la machine dépasse la grande gamme de mémoire. */
        val grosseConfiguration: Boolean get() = estGrosse(machine)
    }

    /**
     * Groupe « ex æquo » tel qu'affiché : ce qui se chevauche est encadré et porte un tampon.
     * Un groupe sans numéro n'a ni tampon ni texte.
     */
    data class Groupe(val numero: Int?, val lignes: List<Ligne>) {
        /** Modèles classés du groupe. */
        val taille: Int get() = lignes.count { it.classe }

        /**
         * Group 1 is the top of the ranking, because numerosDeGroupe starts counting at 1.
         */
        val premier: Boolean get() = numero == 1

        /** Tampon de maquette : « RANG 1 », « GROUPE 2 », « EX ÆQUO · RANG 1 »… */
        val tampon: String?
            get() = when {
                numero == null -> null
                premier -> if (taille > 1) "EX ÆQUO · RANG 1" else "RANG 1"
                else -> "GROUPE $numero"
            }

        /** Phrase de la maquette sous le tampon. */
        val texte: String?
            get() = when {
                numero == null -> null
                premier -> if (taille > 1)
                    "L'écart entre ces modèles est plus petit que la marge d'erreur."
                else
                    "Seul en tête\u202f: sa marge ne recouvre celle d'aucun autre modèle."
                taille > 1 -> "Ex æquo · $taille modèles"
                else -> "Un seul modèle dans ce groupe"
            }
    }

    /** Classement affiché pour une vue, filtré ou non. */
    data class Liste(val vue: String, val lignes: List<Ligne>) {
        val nbClasses: Int get() = lignes.count { it.classe }

        val nbProvisoires: Int get() = lignes.size - nbClasses

        /** Les groupes dans leur ordre d'apparition ; une ligne sans groupe rejoint le groupe précédent. */
        val groupes: List<Groupe>
            get() {
                // A line without a group that comes before any grouped line goes into a leading
                // group numbered null. Later ungrouped lines join the preceding group.
                val sortie = ArrayList<Pair<Int?, MutableList<Ligne>>>()
                var dernier: Int? = null
                for (l in lignes) {
                    // Comparing with the previous number, not with a set of seen numbers, means a
                    // group number that reappears after another group opens a second block.
                    if (l.groupe != null && l.groupe != dernier) {
                        sortie.add(l.groupe to mutableListOf())
                        dernier = l.groupe
                    } else if (sortie.isEmpty()) {
                        sortie.add(null to mutableListOf())
                    }
                    sortie.last().second.add(l)
                }
                return sortie.map { (numero, membres) -> Groupe(numero, membres) }
            }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Filtres (section « Filtres » du site)
    // ─────────────────────────────────────────────────────────────────────────────

    /** Filtres facultatifs. Un ensemble vide laisse passer tous les modèles. */
    data class Filtres(
        val poids: Set<Poids> = emptySet(),
        val reflexion: Set<Reflexion> = emptySet(),
        val prix: Set<TranchePrix> = emptySet(),
        val avecProvisoires: Boolean = true,
    ) {
        val actif: Boolean get() = poids.isNotEmpty() || reflexion.isNotEmpty() || prix.isNotEmpty()

        /** Nombre de critères renseignés, pour le badge du bouton. */
        val nombre: Int get() = listOf(poids, reflexion, prix).count { it.isNotEmpty() }

        /**
         * Options within one criterion are combined with OR, and the criteria are combined with
         * AND.
         */
        fun passe(l: Ligne): Boolean =
            (poids.isEmpty() || l.poids in poids) &&
                (reflexion.isEmpty() || l.reflexion in reflexion) &&
                (prix.isEmpty() || prix.any { it.contient(l.prixMixte) })
    }

    /** Options d'un filtre et le nombre de modèles concernés. */
    data class Option<T>(val valeur: T, val nom: String, val n: Int)

    data class Choix(
        val poids: List<Option<Poids>>,
        val reflexion: List<Option<Reflexion>>,
        val prix: List<Option<TranchePrix>>,
    ) {
        /** Un critère n'est utile qu'avec au moins deux options. */
        val poidsUtile get() = poids.size > 1

        val reflexionUtile get() = reflexion.size > 1

        val prixUtile get() = prix.size > 1
    }

    fun filtrer(liste: Liste, filtres: Filtres): Liste =
        liste.copy(lignes = liste.lignes.filter { filtres.passe(it) && (filtres.avecProvisoires || it.classe) })

    /**
     * Groupes tels qu'affichés. Après un filtre, un groupe réduit à zéro classé perd son numéro.
     */
    fun groupesVisibles(filtree: Liste): List<Groupe> =
        filtree.groupes.map { g ->
            if (g.numero == null || g.taille > 0) g else Groupe(null, g.lignes)
        }

    /**
     * Phrase d'état du classement quand un filtre est actif, sinon `null`.
     */
    fun note(filtree: Liste, filtres: Filtres): String? {
        if (!filtres.actif) return null
        val classes = filtree.nbClasses
        // Provisional lines are only counted when they are kept by the filter. Otherwise filtrer
        // has already removed them.
        val provis = if (filtres.avecProvisoires) filtree.nbProvisoires else 0
        // With a filter active but nothing left, this sentence is returned instead of an empty
        // join.
        if (classes + provis == 0) return "Aucun modèle ne correspond aux filtres."
        val parties = listOfNotNull(
            if (classes > 0) "${Francais.pluriel(classes, "modèle")}${if (classes > 1) " classés" else " classé"}" else null,
            if (provis > 0) "${Francais.pluriel(provis, "modèle")}${if (provis > 1) " provisoires" else " provisoire"}" else null,
        )
        return parties.joinToString(" et ") +
            (if (classes + provis > 1) " correspondent" else " correspond") + " aux filtres."
    }

    /**
     * Options offertes par chaque filtre, avec le nombre de modèles concernés ;
     * les options sans aucun modèle sont écartées.
     */
    fun choix(liste: Liste): Choix = Choix(
        poids = Poids.entries
            .map { Option(it, it.nom, liste.lignes.count { l -> l.poids == it }) }
            .filter { it.n > 0 },
        reflexion = Reflexion.entries
            .map { Option(it, it.court, liste.lignes.count { l -> l.reflexion == it }) }
            .filter { it.n > 0 },
        prix = TranchePrix.entries
            .map { Option(it, it.nom, liste.lignes.count { l -> it.contient(l.prixMixte) }) }
            .filter { it.n > 0 },
    )
}
