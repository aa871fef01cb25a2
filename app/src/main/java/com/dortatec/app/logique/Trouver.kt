package com.dortatec.app.logique

import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.Palier
import java.net.URLEncoder
import kotlin.math.floor

/**
 * Recommandation de modele en quatre questions : la tache (chaque tache porte
 * son propre classement), le budget en ligne, les poids, et l'utilisation (en
 * ligne ou sur une machine).
 *
 * Chaque recommandation porte son argument : pourquoi celui-ci, et ce que
 * coutent les autres options (la part de qualite, la memoire demandee, le prix).
 */
class Trouver(private val edition: Edition) {

    data class Choix(
        val v: String,
        val n: String,
        val court: String,
        val k: String,
        val icone: String,
        val famille: String? = null,
    )

    data class FamilleChoix(
        val id: String,
        val n: String,
        val k: String,
        val icone: String,
        val paliers: List<Choix>,
    )

    /**
     * Une question du formulaire ; son id sert de cle dans les reponses et dans le lien.
     *
     * @param court le nom court de la question.
     * @param titre la question posee.
     */
    data class Question(
        val id: String,
        val court: String,
        val titre: String,
        val aide: String,
        val choix: List<Choix>,
        /** Les paliers organises par famille de machine (memoire seulement). */
        val familles: List<FamilleChoix>? = null,
    )

    data class Reponses(
        val tache: String? = null,
        /** En euros par million de jetons, ou « libre ». */
        val budget: String? = null,
        /** « ouverts » ou « tous ». */
        val poids: String? = null,
        /** Un id de palier, ou bien « en-ligne » ou « inconnue ». */
        val memoire: String? = null,
    ) {
        /**
         * Unknown question ids read as unanswered.
         */
        operator fun get(question: String): String? = when (question) {
            "tache" -> tache
            "poids" -> poids
            "budget" -> budget
            "memoire" -> memoire
            else -> null
        }

        /**
         * Unknown question ids leave the answers unchanged.
         */
        fun avec(question: String, valeur: String): Reponses = when (question) {
            "tache" -> copy(tache = valeur)
            "poids" -> copy(poids = valeur)
            "budget" -> copy(budget = valeur)
            "memoire" -> copy(memoire = valeur)
            else -> this
        }

        /**
         * All four answers must be set.
         */
        val complet: Boolean
            get() = tache != null && budget != null && poids != null && memoire != null
    }

    /** Une recommandation, avec son role, sa pastille et ce qui la justifie. */
    data class Reco(
        val role: String,
        /** Intitule court de la pastille (« Le meilleur ici », « Plus léger », « Si vous passez en ligne »…). */
        val etiquette: String,
        /** Couleur propre a la pastille (vert, jaune ou bleu). */
        val couleur: String,
        val modele: Modele,
        val score: Double,
        val provisoire: Boolean,
        /** Une ou deux phrases completes, avec les mesures. */
        val pourquoi: String,
    )

    /**
     * @param remarque la mention sous le podium (famille non mesuree, aucun
     *   resultat…), ou null.
     */
    data class Resultat(val recos: List<Reco>, val remarque: String?) {
        /** Le titre du podium, au pluriel seulement s'il y en a plusieurs. */
        val titre: String
            get() = when {
                // A podium of two or more spells the count out in words.
                recos.size > 1 -> "Nos ${Francais.enLettres(recos.size)} recommandations"
                recos.size == 1 -> "Notre recommandation"
                else -> "Aucune recommandation"
            }
    }

    /** Les liens d'une recommandation (null quand la source n'est pas repertoriee). */
    data class LiensReco(
        val telecharger: String?,
        val telechargerTitre: String,
        val essayer: String?,
        val essayerTitre: String,
    )

    private val paliers: List<Palier> = edition.machines.paliers
    /**
     * This machine stands in for any device when the memory is unknown.
     */
    private val portable = Machines.portable(paliers)
    private val nomsTaches = edition.taches.associate { it.id to it.nom }

    /** Les machines du catalogue (jamais codees en dur), dans l'ordre de l'edition. */
    val famillesMachines: List<FamilleChoix> = edition.machines.familles.map { f ->
        val t = Machines.paliersDe(f.id, paliers)
        // A family with several tiers shows its nominal range. A single-tier family shows that
        // tier's usable memory instead.
        val dimension = if (t.size > 1)
            "De ${Francais.brut(t.minOf { it.nominal })} à ${goRond(t.maxOf { it.nominal })}"
        else
            "${goRond(t[0].utile)} utiles"
        // The generic family takes its first tier's own name rather than the family's short name.
        FamilleChoix(f.id, if (f.id == "generique") t[0].nom else f.court, dimension, f.icone,
            t.map { choixPalier(it) })
    }

    val questions: List<Question> = run {
        val tacheQ = Question(
            "tache",
            "Tâche",
            "Que voulez-vous en faire\u202f?",
            "Chaque tâche a son propre classement. « Un peu de tout » suit le score général.",
            listOf(Choix("general", "Un peu de tout", "Général", USAGES.getValue("general").k, "general"))
                + edition.ordreTaches.map { tache ->
                    val nom = nomsTaches[tache] ?: tache
                    // A task missing from USAGES gets an empty detail line.
                    Choix(tache, nom, nom, USAGES[tache]?.k ?: "", tache)
                },
        )
        val budgetQ = Question(
            "budget",
            "Budget",
            "Quel budget en ligne\u202f?",
            "Prix en entrée par l'API, en euros par million de jetons (« M »), au tarif des " +
                "fournisseurs. Avec un abonnement (ChatGPT, Claude, Gemini, Le Chat…), le prix " +
                "est forfaitaire : choisissez « Peu importe ». Un modèle qui tourne chez vous " +
                "ne coûte rien au jeton.",
            BUDGETS.map { b ->
                val label = "Moins de ${prixRond(b)} / M"
                Choix(Francais.brut(b), label, label, "", "prix")
            } + Choix(LIBRE, "Peu importe", "Peu importe", "", "reflexion_inconnue"),
        )
        val poidsQ = Question(
            "poids",
            "Poids",
            "Poids ouverts ou fermés\u202f?",
            "Un modèle à poids ouverts se télécharge et peut tourner sur votre machine. " +
                "Un modèle fermé ne s'utilise qu'en ligne, chez son éditeur.",
            listOf(
                Choix(OUVERTS, "Ouverts", "Ouverts", "", "poids_ouverts"),
                Choix(TOUS, "Peu importe", "Peu importe", "", "poids_fermes"),
            ),
        )
        val memoireQ = Question(
            "memoire",
            "Utilisation",
            "Où voulez-vous l'utiliser\u202f?",
            "En ligne, le modèle tourne chez un fournisseur : par un abonnement, une " +
                "application ou l'API. Sur votre machine, choisissez sa famille puis sa " +
                "mémoire : celle de la carte graphique, sur un PC de bureau ou dans un PC " +
                "portable, la mémoire unifiée d'un Mac, d'un mini-PC ou d'un PC portable " +
                "Ryzen AI Max ou d'un DGX Spark, ou celle qu'un PC portable Intel Core Ultra " +
                "ou Snapdragon X2 partage avec son processeur graphique. On compte la mémoire " +
                "utile de chaque machine et la version allégée à 4 bits de chaque modèle.",
            listOf(Choix(EN_LIGNE, "En ligne", "En ligne", "Abonnement, application ou API", "discussion"))
                + famillesMachines.flatMap { it.paliers }
                + Choix(INCONNUE, "Je ne sais pas", "Je ne sais pas", "Sur ma machine, sans connaître sa mémoire", "reflexion_inconnue"),
            familles = famillesMachines,
        )
        // This order sets the order of the link parameters and of lireReponses.
        listOf(tacheQ, budgetQ, poidsQ, memoireQ)
    }

    private fun choixPalier(p: Palier) = Choix(
        v = p.id,
        n = if (p.famille in PAR_NOM) {
            if (p.famille == "generique") p.nom else p.court
        } else {
            goRond(p.nominal)
        },
        court = p.court,
        k = "${goRond(p.utile)} utiles",
        icone = p.icone,
        famille = p.famille,
    )

    // Lecture des parametres du lien : on ne garde que les valeurs connues.
    fun lireReponses(params: Map<String, String>): Reponses {
        var r = Reponses()
        for (q in questions) {
            // Parameters that are absent leave that answer null.
            val valeur = params[q.id] ?: continue
            // A value outside the question's choices is dropped rather than kept, so the question
            // stays unanswered.
            if (q.choix.any { it.v == valeur }) r = r.avec(q.id, valeur)
        }
        return r
    }

    /** Le lien vers la page /trouver du site, avec les reponses donnees, dans l'ordre des questions. */
    fun urlTrouver(r: Reponses): String {
        // Parameters follow question order, not map order, and unanswered questions are left out.
        // URLEncoder encodes spaces as "+".
        val query = questions.mapNotNull { q -> r[q.id]?.let { "${q.id}=${URLEncoder.encode(it, "UTF-8")}" } }
            .joinToString("&")
        // With no answers, the link carries no "?".
        return "https://modeles-ia.example/trouver/" + if (query.isEmpty()) "" else "?$query"
    }

    /** La note d'un modele pour une tache (« general » ou un usage). */
    fun note(m: Modele, tache: String): Marge? {
        // A general score marked historique counts as no score, so that model drops out of the
        // general ranking.
        if (tache == "general") return m.general?.takeUnless { it.historique }?.let { Marge(it.score, it.bas, it.haut, it.provisoire) }
        // m.taches follows the order of edition.ordreTaches. An unknown task gives index -1,
        // getOrNull then yields null, and no model qualifies.
        val note = m.taches.getOrNull(edition.ordreTaches.indexOf(tache))
        return note?.let { Marge(it.score, it.bas, it.haut, it.provisoire) }
    }

    /** Les modeles notes pour une tache, du meilleur au moins bon. */
    fun candidats(tache: String = "general"): List<Modele> =
        edition.modeles.filter { note(it, tache) != null }
            .sortedByDescending { note(it, tache)!!.score }

    /**
     * Utilisable en ligne dans le budget (prix en entree sous le plafond), sur
     * des poids ouverts si c'est exige. Sans budget, il suffit d'un prix ou d'un
     * lien pour l'essayer.
     */
    fun enLigne(m: Modele, budget: String = LIBRE, poids: String = TOUS): Boolean {
        // An unknown openness (null) is treated as closed when open weights are required.
        if (poids == OUVERTS && m.ouvert != true) return false
        if (budget != LIBRE) {
            val entree = m.prix?.entree ?: return false
            // The ceiling is strict. Example: an input price of 2.00 with budget "2" is excluded.
            return entree < budget.toDouble()
        }
        // Without a budget, any price or any way to try the model online is enough.
        return m.prix != null || m.liens.essayer != null || m.liens.openrouter != null || m.liens.api != null
    }

    /**
     * An id missing from the tiers, INCONNUE and EN_LIGNE all give null here.
     */
    private fun machineDe(cle: String?): Palier? = cle?.let { id -> paliers.firstOrNull { it.id == id } }

    /** Le detail affiche sous un choix : combien de modeles il laisse. */
    fun detailChoix(r: Reponses, question: String, valeur: String): String? {
        // Counts are taken within the current task's ranking, combined with the other answers
        // already given.
        val pool = candidats(r.tache ?: "general")
        return when (question) {
            "budget" -> "${modeles(pool.count { enLigne(it, valeur, r.poids ?: TOUS) })}"
            "poids" -> {
                val pile = pool.count { enLigne(it, r.budget ?: LIBRE, valeur) }
                "${if (valeur == OUVERTS) "Téléchargeables" else "Ouverts ou fermés"} · ${modeles(pile).lowercase()}"
            }
            "memoire" -> if (valeur == EN_LIGNE)
                modeles(pool.count { enLigne(it, r.budget ?: LIBRE, r.poids ?: TOUS) })
            else {
                // A value that is not a tier gets no detail line.
                val machine = machineDe(valeur) ?: return null
                "${goRond(machine.utile)} utiles · ${modeles(pool.count { Machines.tientSur(it, machine) }).lowercase()}"
            }
            else -> null
        }
    }

    /** Les recommandations pour ces reponses, et la remarque qui les accompagne. */
    fun recommander(r: Reponses): Resultat {
        val tache = r.tache ?: "general"
        val budget = r.budget ?: LIBRE
        val poids = r.poids ?: TOUS
        val notionTache = enTache(tache)
        val classement = candidats(tache)
        val machine = machineDe(r.memoire)
        val recos = ArrayList<Reco>()
        val lesquels = if (poids == OUVERTS) "des modèles ouverts" else "de tous les modèles"

        // Only models from classement are passed in, so each one has a score.
        fun score(m: Modele) = note(m, tache)!!.score

        fun reco(role: String, label: String, couleur: String, m: Modele, pourquoi: String) {
            val n = note(m, tache)!!
            // Provisional scores append a warning sentence to the reason.
            recos += Reco(role, label, couleur, m, n.score, n.provisoire,
                if (n.provisoire) "$pourquoi Score provisoire\u202f: il repose encore sur peu de mesures." else pourquoi)
        }

        fun prixEnLigne(budget: String, m: Modele): String {
            val entree = m.prix?.entree ?: return "Son prix n'est pas communiqué."
            return if (budget != LIBRE)
                "Par l'API, il reste sous ${prixRond(budget.toDouble())}\u202f: " +
                    "${Francais.euros(entree)} en entrée par million de jetons."
            else "Par l'API, il coûte ${Francais.euros(entree)} en entrée par million de jetons."
        }

        // image keeps classement's order, best first, and is empty when no machine is chosen.
        val image = if (machine != null) classement.filter { Machines.tientSur(it, machine) } else emptyList()

        // Une machine, et au moins un modele qui tient dessus.
        if (machine != null && image.isNotEmpty()) {
            val top = image[0]
            // top fits the machine, so a version for it is expected to exist.
            val version = Machines.versionSur(top, machine)!!
            reco("meilleur", "Le meilleur ici", VERT, top,
                "Le mieux noté $notionTache des modèles ouverts qui tiennent sur ${machine.article}, " +
                    "en version ${version.version.nom} (${go(version.go)}).")

            // Le plus leger, sinon le suivant au classement.
            val leger = image.firstOrNull { it !== top && it.memoire!![0] <= top.memoire!![0] * PART_LEGER }
            // With no lighter model, the second entry of image is offered instead. That entry may
            // be absent when only one model fits.
            val suivant = leger ?: image.getOrNull(1)
            if (leger != null) {
                val petite = Machines.plusPetiteMachine(leger, paliers)
                // The smaller machine is mentioned only when it differs from the chosen one.
                val cote = if (petite != null && petite.id != machine.id) "\u202f: il tient aussi sur ${petite.article}" else ""
                reco("leger", "Plus léger", JAUNE, leger,
                    "Demande ${go(leger.memoire!![0])} en version allégée à 4 bits, contre " +
                        "${go(top.memoire!![0])} pour ${top.nom}$cote. Il cède " +
                        "${points(score(top) - score(leger))} $notionTache.")
            } else if (suivant != null) {
                // suivant comes from image, so it fits the machine as well.
                val lv = Machines.versionSur(suivant, machine)!!
                reco("suivant", "Juste derrière", JAUNE, suivant,
                    "Le suivant $notionTache sur ${machine.article}\u202f: ${go(lv.go)} en version " +
                        "${lv.version.nom}, à ${points(score(top) - score(suivant))} de ${top.nom}.")
            }

            // En ligne : le meilleur modele qui ne tient pas sur la machine fait-il mieux ?
            val horsMachine = classement.firstOrNull { enLigne(it, budget, poids) && !Machines.tientSur(it, machine) }
            // The when yields null after adding the online recommendation, so the podium then has
            // no remark.
            val remarque = when {
                horsMachine == null -> "En ligne, aucun modèle mesuré $notionTache ne tient dans ce budget."
                // The comparison is strict, so an online model tied with top only produces the "no
                // better" remark.
                score(horsMachine) > score(top) -> {
                    val deux = when (horsMachine.ouvert) {
                        true -> if (horsMachine.memoire != null)
                            "Ouvert mais trop gros pour ${machine.article} (${go(horsMachine.memoire!![0])} en 4 bits)."
                        else "Ouvert, mais sa taille n'est pas communiquée."
                        false -> "Modèle fermé, en ligne seulement."
                        null -> "En ligne seulement."
                    }
                    reco("ligne", "Si vous passez en ligne", BLEU, horsMachine,
                        "$deux ${prixEnLigne(budget, horsMachine)} " +
                            "Il gagne ${points(score(horsMachine) - score(top))} $notionTache sur ${top.nom}.")
                    null
                }
                else -> "En ligne, aucun modèle de ce budget ne fait mieux que ${top.nom} $notionTache."
            }
            // Returning here skips the online section whenever something fits on the chosen
            // machine.
            return Resultat(recos, remarque)
        }

        // En ligne : le meilleur dans le budget, et un moins cher.
        val offre = classement.filter { enLigne(it, budget, poids) }
        if (offre.isNotEmpty()) {
            val premier = offre[0]
            // When a budget is set, enLigne has already rejected every model without an input
            // price. That makes the non-null assertions on premier's price hold in this branch.
            val choix = if (budget != LIBRE)
                "Le mieux noté $notionTache $lesquels à moins de ${prixRond(budget.toDouble())}\u202f: " +
                    "${Francais.euros(premier.prix!!.entree!!)} en entrée par million de jetons."
            else "Le mieux noté $notionTache $lesquels. ${prixEnLigne(budget, premier)}"
            reco("meilleur-ligne", "Le meilleur en ligne", VERT, premier, choix)
            // A missing price becomes NaN, and any comparison with NaN is false, so unpriced
            // models are never picked as cheaper. With no price on the top model, the let skips
            // the search. Example: top at 4.00 € per million tokens gives a ceiling of 4.00 × 0.5
            // = 2.00 €.
            val pasCher = premier.prix?.entree?.let { p -> offre.firstOrNull { it !== premier && (it.prix?.entree ?: Double.NaN) <= p * PART_MOINS_CHER } }
            if (pasCher != null) reco("moins-cher", "Moins cher", JAUNE, pasCher,
                "${Francais.euros(pasCher.prix!!.entree!!)} en entrée par million de jetons, " +
                    "contre ${Francais.euros(premier.prix!!.entree!!)} pour ${premier.nom}. " +
                    "Il cède ${points(score(premier) - score(pasCher))} $notionTache.")
        }

        // A known machine with nothing that fits falls through to the online offers above. A null
        // memory or INCONNUE takes the middle branch.
        var remarque = if (machine != null)
            "Aucun modèle mesuré $notionTache ne tient sur ${machine.article}\u202f: " +
                "voici ce que l'édition propose en ligne."
        else if (r.memoire != EN_LIGNE) {
            // Memoire inconnue : un modele qui tient sur un PC portable courant.
            val sur = classement.firstOrNull { m -> Machines.tientSur(m, portable) && recos.none { it.modele === m } }
            if (sur != null) {
                val v = Machines.versionSur(sur, portable)!!
                reco("chez-vous", "Pour essayer chez vous", BLEU, sur,
                    "Tient sur ${portable.article} (${go(v.go)} en version ${v.version.nom})" +
                        "\u202f: le choix sûr tant que vous ne connaissez pas votre mémoire.")
            }
            "Pour connaître votre mémoire\u202f: sous Windows, le Gestionnaire des tâches puis " +
                "Performance\u202f; sur Mac, le menu Pomme puis À propos de ce Mac\u202f; sous Linux, " +
                "la commande free -h. Si vous avez une carte graphique, c'est sa mémoire qui compte. " +
                "La page « Sur ma machine » détaille chaque machine."
        } else {
            // En ligne : un modele ouvert, s'il n'est pas deja propose.
            val ouvert = if (poids != OUVERTS)
                // With OUVERTS required, every offer is already open, so this extra suggestion is
                // only looked for otherwise.
                offre.firstOrNull { m -> m.ouvert == true && recos.none { it.modele === m } }
            else null
            if (ouvert != null) reco("ouvert", "Ouvert, aussi chez vous", BLEU, ouvert,
                "Le mieux noté $notionTache des modèles à poids ouverts utilisables en ligne\u202f: " +
                    "il se télécharge aussi, pour le faire tourner sur un serveur ou une grosse machine. " +
                    prixEnLigne(budget, ouvert))
            "En ligne, le prix affiché est celui de l'API, au million de jetons. Un abonnement " +
                "(ChatGPT, Claude, Gemini, Le Chat…) donne accès aux modèles de son éditeur pour " +
                "un prix fixe par mois."
        }
        // No recommendation at all replaces whatever remark a branch produced.
        if (recos.isEmpty()) {
            remarque = "Aucun modèle mesuré $notionTache ne répond à ces critères. " +
                "Élargissez le budget ou acceptez les poids fermés."
        }
        return Resultat(recos, remarque)
    }

    /** La regle de recommandation, datee de l'edition. */
    fun regle(): String =
        "La règle\u202f: parmi les modèles mesurés dans la tâche choisie, on écarte ceux " +
            "qui dépassent votre budget (prix en entrée par million de jetons) et, si vous " +
            "voulez le faire tourner chez vous, votre mémoire (version allégée à 4 bits), " +
            "puis on garde le mieux noté de l'édition du ${Francais.dateLongue(edition.date)}."

    fun regleComplete(): String =
        regle() + " Le budget ne compte que pour l'usage en ligne. Liens directs, sans affiliation."

    /** Les liens d'une recommandation (null quand la source n'est pas repertoriee). */
    fun liensReco(m: Modele): LiensReco {
        val l = m.liens
        // The download link falls back from telecharger to allegees to ollama, and the title
        // follows the same order. When all three are null, the link is null while the title still
        // names Ollama.
        val telecharger = l.telecharger ?: l.allegees ?: l.ollama
        val telechargerTitre = when {
            l.telecharger != null -> "Télécharger ${m.nom} sur Hugging Face"
            l.allegees != null -> "Chercher les versions allégées de ${m.nom} sur Hugging Face"
            else -> "Chercher ${m.nom} sur Ollama"
        }
        // The try link prefers the listed provider, then OpenRouter.
        val essayer = l.essayer ?: l.openrouter
        val essayerTitre = if (l.essayer != null) "Essayer sur ${l.essayerNom}"
            else "Essayer ${m.nom} sur OpenRouter"
        return LiensReco(telecharger, telechargerTitre, essayer, essayerTitre)
    }

    companion object {
        const val EN_LIGNE = "en-ligne"
        const val INCONNUE = "inconnue"
        const val OUVERTS = "ouverts"
        const val LIBRE = "libre"
        const val TOUS = "tous"
        const val VERT = "#8EF0B0"
        const val JAUNE = "#FFD84A"
        const val BLEU = "#6CC4FF"

        // Le plus leger demande au plus les trois quarts de la memoire du
        // meilleur ; le moins cher, au plus la moitie de son prix.
        private const val PART_LEGER = 0.75
        /**
         * Both shares are upper bounds, and the comparisons in recommander include the limit
         * itself.
         */
        private const val PART_MOINS_CHER = 0.5

        /** Les budgets offerts, en euros par million de jetons. */
        val BUDGETS: List<Double> = listOf(0.5, 2.0, 10.0)

        /** Les familles dont les paliers se nomment par leur nom plutot qu'en Go. */
        private val PAR_NOM = listOf("generique", "nvidia")

        private data class Usage(val k: String, val en: String)

        // Pour chaque tache, la description du choix et la phrase qui la cite.
        private val USAGES = mapOf(
            "general" to Usage("Le score général, toutes tâches", "au score général"),
            "raisonnement" to Usage("Résoudre des problèmes", "en raisonnement"),
            "code" to Usage("Écrire et corriger du code", "en code"),
            "agents" to Usage("Enchaîner des actions seul", "pour les agents"),
            "usage" to Usage("Questions de tous les jours", "en usage courant"),
            "maths" to Usage("Calculer, démontrer", "en maths"),
            "sciences" to Usage("Sciences et savoir expert", "en sciences"),
            "francais" to Usage("Comprendre et écrire le français", "en français"),
            "vision" to Usage("Lire des images", "en vision"),
            "ecriture" to Usage("Rédiger", "en écriture"),
            "web" to Usage("Pages web et interfaces", "pour le web"),
        )

        /** « en code », « pour les agents » : la phrase du theme (sinon le score general). */
        fun enTache(tache: String): String = (USAGES[tache] ?: USAGES.getValue("general")).en

        private fun go(v: Double) = "${Francais.nombre(v, 1)}\u202fGo"
        /**
         * Whole values are written through brut and others with one decimal. Example: 16.0 versus
         * 13.5.
         */
        private fun goRond(v: Double) = "${if (v == floor(v)) Francais.brut(v) else Francais.nombre(v, 1)}\u202fGo"
        /**
         * Prices work the same way but keep two decimals. Example: 0.5 gives a two-decimal amount.
         */
        private fun prixRond(v: Double) = "${if (v == floor(v)) Francais.brut(v) else Francais.nombre(v, 2)}\u202f€"
        /**
         * The plural starts at 2, so 1.5 takes the singular, as French usage has it.
         */
        private fun points(v: Double) = "${Francais.nombre(v)} point${if (v >= 2) "s" else ""}"

        private fun modeles(n: Int): String = when (n) {
            0 -> "Aucun modèle"
            1 -> "1 modèle"
            else -> "$n modèles"
        }
    }
}
