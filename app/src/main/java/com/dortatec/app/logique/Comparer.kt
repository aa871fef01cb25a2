/*
 * Builds every piece of text and layout data for comparing up to four models from one edition. The
 * margin verdict decides whether the scores are separated. Verdicts from verdict() are computed
 * once for the overall score and once per task. Their indices into the model list drive the
 * headline sentences, the cards, the per-task scale bars, the spec sheet, the answers to the
 * questions and the short summaries. The result is one immutable Comparaison. Only the private
 * Formules is mutated during assembly, when the caveats are appended to its phrase.
 */
package com.dortatec.app.logique

import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.ScoreGeneral
import com.dortatec.app.donnees.ScoreTache
import java.net.URLEncoder
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Marge du score général. */
fun ScoreGeneral.marge(): Marge = Marge(score, bas, haut, provisoire)

/** Marge du score d’une tâche. */
fun ScoreTache.marge(): Marge = Marge(score, bas, haut, provisoire)

/**
 * Assemblage des données de la vue de comparaison : verdict, tableau, fiche technique
 * et réponses aux questions, avec la date de l'édition en toutes lettres.
 * Aucune dépendance Android.
 */
object Comparer {

    // Label and hover title for the access-link block, exposed for the view to use next to the
    // lists returned by acces().
    const val ACCES = "Accès"
    const val ACCES_TITRE = "Liens directs, sans affiliation"
    // LETTRES, COULEURS and the "abcd" parameter letters in url() each have four entries. Anything
    // indexed by model position therefore relies on at most this many models.
    const val MAX_MODELES = 4

    // ─── Verdict ───

    enum class TypeVerdict { VIDE, EGAL, DEVANT, PARTIEL }

    /** Chaque index pointe dans la liste des modèles sélectionnés. */
    data class Verdict(
        val type: TypeVerdict,
        val meneur: Int,
        val tete: List<Int>,
        val suite: List<Int>
    )

    /**
     * Les marges se recouvrent-elles ? Si oui, ex æquo ou égalité partielle ; sinon,
     * le meneur (score le plus haut) devance.
     */
    fun verdict(marges: List<Marge?>): Verdict {
        /**
         * Positions are kept as indices into the original list, so callers can map the verdict
         * back to names and colours. Null margins are skipped, not removed.
         */
        val mesures = marges.indices.filter { marges[it] != null }
        /**
         * With fewer than two measured models there is nothing to compare. meneur is the only
         * measured index, or -1 when none is measured.
         */
        if (mesures.size < 2) return Verdict(TypeVerdict.VIDE, mesures.firstOrNull() ?: -1, emptyList(), emptyList())
        /**
         * Keeps the earlier index on equal scores, because only a strictly higher score replaces
         * the current leader.
         */
        val meneur = mesures.reduce { m, i -> if (marges[i]!!.score > marges[m]!!.score) i else m }
        val ref = marges[meneur]!!
        /**
         * Suppose the margins are 80 (75–85), 78 (72–82) and 60 (55–65), with the first as leader.
         * The head is then [0, 1] and the rest is [2], which gives PARTIEL. Overlap is tested only
         * against the leader's margin, not between the other models.
         */
        val tete = mesures
            .filter { it == meneur || marges[it]!!.recouvre(ref) }
            .sortedByDescending { marges[it]!!.score }
        val suite = mesures.filter { it !in tete }
        val type = when {
            // The head always contains the leader. A size of one means no other measured margin
            // overlaps it.
            tete.size == 1 -> TypeVerdict.DEVANT
            suite.isNotEmpty() -> TypeVerdict.PARTIEL
            else -> TypeVerdict.EGAL
        }
        return Verdict(type, meneur, tete, suite)
    }

    // ─── Accès local ───

    private fun go(v: Double) = "${Francais.nombre(v, 1)}\u202FGo"

    /** Mention d'exécution locale, pour la fiche technique. */
    fun executionLocale(m: Modele, edition: Edition): String? {
        // Checked first, so a model marked closed reports online only even if a memory size is
        // known.
        if (m.ouvert == false) return "En ligne seulement"
        val poids = m.memoire
        if (poids != null) {
            // The smallest machine tier found for the model, looked up in this edition's tiers.
            // When none is found the label falls back to server only. The first memory figure is
            // shown as the 4-bit size.
            val p = Machines.plusPetiteMachine(m, edition.machines.paliers)
            return "${p?.nom ?: "Serveur seulement"} · ${go(poids[0])} en 4 bits"
        }
        // Returns null, which leaves an empty cell, when openness is unknown and no size is given.
        return if (m.ouvert == true) "Ouvert, taille non communiquée" else null
    }

    /** Phrase d'exécution locale d'un modèle, pour les réponses aux questions. */
    fun phraseLocale(m: Modele, edition: Edition): String {
        // Same three-way split as executionLocale, but worded as a full sentence for the question
        // on local execution.
        if (m.ouvert == false) return "${m.nom} est un modèle fermé, accessible en ligne seulement."
        val poids = m.memoire
        if (poids != null) {
            val p = Machines.plusPetiteMachine(m, edition.machines.paliers)
            // The machine's article form lets the sentence name it as a complement, and the 4-bit
            // size is added in parentheses.
            return if (p != null) "${m.nom} tourne sur ${p.article} (${go(poids[0])} en version allégée à 4 bits)."
            else "${m.nom} est ouvert mais trop lourd pour les machines que suit QUELLE IA (${go(poids[0])} en version allégée à 4 bits)\u202F: il lui faut un serveur."
        }
        // The last branch covers ouvert being null with no memory figure.
        return if (m.ouvert == true) "${m.nom} a des poids ouverts, mais sa taille n'est pas communiquée."
        else "Aucune source ne dit si les poids de ${m.nom} sont publiés."
    }

    // ─── Accès au modèle ───

    data class Acces(val n: String, val url: String, val titre: String)

    /** Liens d'accès au modèle ; téléchargement, puis Ollama, puis essai, OpenRouter, API. */
    fun acces(m: Modele): List<Acces> {
        val l = m.liens
        val liens = mutableListOf<Acces>()
        /**
         * Only one download link is emitted. The direct download is preferred, and the search for
         * lighter versions is the fallback.
         */
        if (l.telecharger != null) liens.add(Acces("Télécharger", l.telecharger, "Télécharger ${m.nom} sur Hugging Face"))
        else if (l.allegees != null) liens.add(Acces("Télécharger", l.allegees, "Chercher les versions allégées de ${m.nom} sur Hugging Face"))
        if (l.ollama != null) liens.add(Acces("Ollama", l.ollama, "Chercher ${m.nom} sur Ollama"))
        if (l.essayer != null) liens.add(Acces("Essayer", l.essayer, "Essayer sur ${l.essayerNom}"))
        if (l.openrouter != null) liens.add(Acces("OpenRouter", l.openrouter, "${m.nom} par API sur OpenRouter"))
        /**
         * The publisher is added in parentheses only when it is neither null nor empty.
         */
        if (l.api != null) liens.add(Acces("API", l.api, "Documentation de l'API${if (m.editeur.isNullOrEmpty()) "" else " (${m.editeur})"}"))
        return liens
    }

    // ─── Lien partageable ───

    val LETTRES = listOf("A", "B", "C", "D")

    /** Une couleur par place de comparaison, alignée sur LETTRES (A bleu, B jaune, C vert, D rouge). */
    data class Couleur(val vive: String, val pale: String)
    // Each entry holds a strong colour for marks and a pale one for backgrounds, indexed by the
    // model's position.
    val COULEURS = listOf(
        Couleur("#6CC4FF", "#DDF0FF"),
        Couleur("#FFD84A", "#FFF3C0"),
        Couleur("#8EF0B0", "#DDF9E6"),
        Couleur("#FF9E9E", "#FFE3E3")
    )

    /** URL partageable de la vue de comparaison. */
    fun url(ids: List<String>) =
        "https://dortatec.com/comparer/?" +
            ids.mapIndexed { i, id -> "${"abcd"[i]}=${URLEncoder.encode(id, "UTF-8")}" }.joinToString("&")

    // ─── Tableau ───

    /** Carte d'un modèle : lettre, couleur, origine et score général. */
    data class Carte(
        val id: String,
        val lettre: String,
        val couleur: Couleur,
        val nom: String,
        val origine: String,
        val score: String?,
        val marge: String?,
        val rang: String?,
        val provisoire: Boolean,
        val vide: Boolean
    )

    /** Une cellule de réglette ; les positions sont des pourcentages du gradué. */
    data class Cellule(
        val valeur: String,
        val gauche: Double,
        val largeur: Double,
        val repere: Double,
        val provisoire: Boolean,
        val devant: Boolean,
        val titre: String
    )

    // For a tie, nom is the empty string and texte does not use it.
    data class VerdictTache(val devant: Boolean, val nom: String, val titre: String) {
        val texte get() = if (devant) "$nom devant" else "Ex æquo"
    }

    // cellules holds one entry per model, in selection order, with null where that model has no
    // score for the task.
    data class LigneTache(
        val id: String,
        val nom: String,
        val couleur: String,
        val cellules: List<Cellule?>,
        val verdict: VerdictTache?
    )

    // v holds one value per model. Null means the detail is unknown for that model.
    data class LigneTech(val n: String, val titre: String, val v: List<String?>)

    data class Question(val q: String, val r: String)

    // Every list in this type is aligned on the order of ids. echelle is the common range of all
    // scale bars.
    data class Comparaison(
        val ids: List<String>,
        val noms: List<String>,
        val date: String,
        val phrase: String,
        val courte: String,
        val verdict: TypeVerdict,
        val bref: String,
        val meneur: String?,
        val cartes: List<Carte>,
        val echelle: Pair<Int, Int>,
        val lignes: List<LigneTache>,
        val tech: List<LigneTech>,
        val acces: List<List<Acces>>,
        val questions: List<Question>,
        val resume: String,
        val note: String
    )

    /** Position de x sur la réglette, en pourcentage borné entre 0 et 100. */
    private fun position(bas: Int, haut: Int, x: Double) = max(0.0, min(100.0, (x - bas) / (haut - bas) * 100))

    // Returns every item tied at the minimum, not just one. minOf throws on an empty list, and the
    // only callers pass at least two items.
    private fun <T> mini(tarifes: List<T>, sel: (T) -> Double): List<T> {
        val min = tarifes.minOf(sel)
        return tarifes.filter { sel(it) == min }
    }

    // Matches runs of ordinary and Unicode space characters, including the no-break variants and
    // U+FEFF. At the question step each run becomes one plain space.
    private val ESPACES_JS = Regex("[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

    /** Compose toutes les formulations de la comparaison pour les modèles donnés, dans l'ordre demandé. */
    fun comparaison(modeles: List<Modele>, edition: Edition): Comparaison {
        val n = modeles.size
        val noms = modeles.map { it.nom }
        val date = Francais.dateLongue(edition.date)
        val deux = n == 2
        // A model without an overall score gets a null margin, which verdict() skips.
        val marges = modeles.map { it.general?.let { g -> g.marge() } }
        val v = verdict(marges)
        val sansScore = modeles.filter { it.general == null }.map { it.nom }

        val s = when (v.type) {
            TypeVerdict.VIDE -> {
                // If no model is scored the sentence names them all. Otherwise it names only the
                // unscored ones and says the comparison falls back to price and spec sheet.
                val phrase = if (sansScore.size == n) {
                    (if (n == 1) "${noms[0]} n'a" else "${Francais.liste(noms)} n'ont") + " pas encore de score."
                } else "${Francais.liste(sansScore)} ${if (sansScore.size > 1) "n'ont" else "n'a"} pas encore de score\u202F: la comparaison porte sur le prix et la fiche technique."
                // A single scored model gets an invitation to add another instead of the no-score
                // sentence.
                val final = if (n == 1 && modeles[0].general != null) "Ajoutez un mod\u00e8le pour le comparer \u00e0 ${noms[0]}." else phrase
                // The three strings are the headline phrase, the short label and the conclusion
                // reused in the first answer.
                Formules(final, if (n == 1 && modeles[0].general != null) "Ajoutez un mod\u00e8le à comparer." else "Pas encore de score à comparer.", final)
            }
            TypeVerdict.EGAL -> {
                val tetes = nomsDe(noms, v.tete)
                Formules("${Francais.liste(tetes)} sont ex æquo\u202F: leurs marges se recouvrent.", "Ex æquo\u202F: les marges se recouvrent.", "Leurs marges se recouvrent\u202F: ${if (deux) "les deux mod\u00e8les" else "ces mod\u00e8les"} sont ex æquo.")
            }
            TypeVerdict.DEVANT -> {
                val meneur = noms[v.meneur]
                val autres = nomsDe(noms, v.suite)
                // With exactly two models in DEVANT the rest holds one index, so both scores can
                // be quoted. With more, the sentence stays general.
                val phrase = if (deux) {
                    val sMeneur = Francais.nombre(modeles[v.meneur].general!!.score)
                    val sAutre = Francais.nombre(modeles[v.suite[0]].general!!.score)
                    "$meneur devance ${autres[0]}\u202F: $sMeneur contre $sAutre, sans recouvrement des marges."
                } else "$meneur devance ${Francais.liste(autres)}\u202F: sa marge reste au-dessus des leurs."
                Formules(phrase, "$meneur est devant\u202F: sa marge reste au-dessus.", "${if (deux) "Les deux marges sont disjointes" else "La marge de $meneur reste au-dessus des autres"}\u202F: $meneur est devant.")
            }
            TypeVerdict.PARTIEL -> {
                val tetes = nomsDe(noms, v.tete)
                val derriere = nomsDe(noms, v.suite)
                // The plural verb for the trailing models follows how many are behind. The head is
                // always plural, because PARTIEL means at least two.
                Formules("${Francais.liste(tetes)} sont ex æquo en tête\u202F: leurs marges se recouvrent. ${Francais.liste(derriere)} ${if (derriere.size > 1) "sont" else "est"} derrière.", "Ex æquo en tête\u202F: ${Francais.liste(tetes)}.", "${Francais.liste(tetes)} sont ex æquo en tête, leurs marges se recouvrent\u202F; ${Francais.liste(derriere)} ${if (derriere.size > 1) "sont" else "est"} derrière.")
            }
        }

        // Les réserves s'ajoutent au constat du verdict ; elles ne le remplacent jamais.
        val provisoires = modeles.filter { it.general?.provisoire == true && it.general?.historique != true }.map { it.nom }
        // Provisional scores that are also historical are counted only as historical, so no model
        // gets both caveats.
        val historiques = modeles.filter { it.general?.historique == true }.map { it.nom }
        var reserve = ""
        if (provisoires.isNotEmpty()) reserve += " ${if (provisoires.size > 1) "Les scores de ${Francais.liste(provisoires)} sont provisoires" else "Le score de ${provisoires[0]} est provisoire"}."
        if (historiques.isNotEmpty()) reserve += " ${if (historiques.size > 1) "Les scores de ${Francais.liste(historiques)} sont historiques" else "Le score de ${historiques[0]} est historique"}\u202F: plus aucun benchmark vivant ne ${if (historiques.size > 1) "les" else "le"} mesure."
        // Outside VIDE the unscored models are named here. In VIDE the headline already names
        // them.
        if (v.type != TypeVerdict.VIDE && sansScore.isNotEmpty()) reserve += " ${Francais.liste(sansScore)} ${if (sansScore.size > 1) "n'ont" else "n'a"} pas encore de score."
        // Only phrase gets the caveats. conclusion stays bare, and the caveats are appended to it
        // separately in the answer.
        s.phrase += reserve

        // Cartes
        val cartes = modeles.mapIndexed { i, m ->
            val g = m.general
            // The rank label prefers a rank, then historical, else provisional. The provisional
            // flag is true whenever there is no rank, historical scores included. vide is true
            // when every task entry is null, and also when the list is empty.
            Carte(
                m.id, LETTRES[i], COULEURS[i], m.nom,
                listOfNotNull(m.editeur, m.pays).filter { it.isNotEmpty() }.joinToString(" · "),
                g?.let { Francais.nombre(it.score) },
                g?.let { "de ${Francais.nombre(it.bas)} à ${Francais.nombre(it.haut)}" },
                g?.let { when { it.rang != null -> "rang ${it.rang}"; it.historique -> "historique"; else -> "provisoire" } },
                provisoire = g != null && g.rang == null, vide = m.taches.all { it == null }
            )
        }

        // Échelle commune des réglettes, en crans de 5 ; de 50 à 110 faute de score par tâche.
        val (bas, haut) = run {
            // Gathers every non-null task margin of every model, and the scale bounds come from
            // these.
            val bornes = modeles.flatMap { m -> m.taches.mapNotNull { it } }
            // The top is rounded up to a multiple of 5, and the bottom is the lowest bound minus
            // 3, rounded down to a multiple of 5. The range is at least 35 wide. For example,
            // bounds 61 to 87.3 give 90 for the top, 55 from 58, and 55 from 90 − 35, so the scale
            // is 55 to 90.
            if (bornes.isEmpty()) 50 to 110
            else {
                val haut = ceil(bornes.maxOf { it.haut } / 5.0).toInt() * 5
                min(floor((bornes.minOf { it.bas } - 3) / 5.0).toInt() * 5, haut - 35) to haut
            }
        }

        // Tâches et verdict propre à chaque tâche
        val devantDans = modeles.map { mutableListOf<String>() }
        // Counts comparable tasks that ended in a tie, whether EGAL or PARTIEL.
        var egalite = 0
        // Counts tasks where at least two models have a score.
        var comparables = 0
        // Task order comes from ordreTaches. Each model's taches list is read at the same position
        // t, so the two must be aligned.
        val nomsTaches = edition.taches.associateBy { it.id }
        val lignes = edition.ordreTaches.mapIndexed { t, id ->
            val tache = nomsTaches[id]
            // A task id missing from the edition's task list is shown under the raw id, with the
            // default colour below.
            val nom = tache?.nom ?: id
            // getOrNull treats a model with fewer task entries as unscored on the later tasks.
            val cel = modeles.map { it.taches.getOrNull(t)?.let { tt -> tt.marge() } }
            val vt = verdict(cel)
            if (vt.type != TypeVerdict.VIDE) comparables++
            if (vt.type == TypeVerdict.DEVANT) devantDans[vt.meneur].add(nom.lowercase())
            else if (vt.type != TypeVerdict.VIDE) egalite++
            val couleur = tache?.couleur ?: "#D9C3A5"
            // For a scale of 55 to 90 and a margin of 62–76 with a score of 69, the cell has left
            // 20, width 60 − 20 = 40 and mark 40. Positions are clamped to 0–100.
            val cellules = cel.mapIndexed { i, c ->
                c?.let { cc ->
                    Cellule(
                        Francais.nombre(cc.score), position(bas, haut, cc.bas), position(bas, haut, cc.haut) - position(bas, haut, cc.bas),
                        position(bas, haut, cc.score), cc.provisoire, vt.type == TypeVerdict.DEVANT && vt.meneur == i,
                        "$nom, ${noms[i]}\u202F: ${Francais.nombre(cc.score)}, de ${Francais.nombre(cc.bas)} à ${Francais.nombre(cc.haut)}${if (cc.provisoire) " (provisoire)" else ""}"
                    )
                }
            }
            // EGAL and PARTIEL both fall to the tie branch, which lists only the head models, so a
            // trailing model in PARTIEL is not named.
            val verdict = when (vt.type) {
                TypeVerdict.VIDE -> null
                TypeVerdict.DEVANT -> {
                    val tete = noms[vt.meneur]
                    VerdictTache(true, tete, "$nom\u202F: $tete est devant, sa marge ne recouvre ${if (deux) "pas l'autre" else "aucune autre"}")
                }
                else -> {
                    val tetes = nomsDe(noms, vt.tete)
                    VerdictTache(false, "", "$nom\u202F: ${Francais.liste(tetes)} sont ex æquo, leurs marges se recouvrent")
                }
            }
            LigneTache(id, nom, couleur, cellules, verdict)
        }

        // Fiche technique
        val prixLignes = modeles.map { it.prix?.let { p -> if (p.entree != null && p.sortie != null) "${Francais.euros(p.entree)} / ${Francais.euros(p.sortie)}" else null } }
        // A context size of zero or less is treated as unknown.
        val contexteLignes = modeles.map { m -> m.contexte?.let { if (it > 0) "${Francais.nombre(it.toDouble(), 0)} jetons" else null } }
        val locales = modeles.map { executionLocale(it, edition) }
        // Same source as the card's origin line, but joined with a comma. An empty result becomes
        // null so the cell reads as unknown.
        val origines = modeles.map { listOfNotNull(it.editeur, it.pays).filter { s -> s.isNotEmpty() }.joinToString(", ").ifEmpty { null } }
        val tech = listOf(
            LigneTech("Prix / M jetons", "Prix en entrée et en sortie, en euros par million de jetons", prixLignes),
            LigneTech("Contexte", "Fenêtre de contexte", contexteLignes),
            LigneTech("Exécution locale", "Plus petite machine sur laquelle tient la version allégée à 4 bits", locales),
            LigneTech("Origine", "Éditeur et pays", origines)
        )

        // Réponses aux questions
        val questions = mutableListOf<Question>()
        // Scored models in selection order. This list feeds both the first answer and the summary.
        val notes = modeles.filter { it.general != null }
        // The "which is best" question needs at least two models and at least one score.
        if (n >= 2 && notes.isNotEmpty()) {
            // Only the first clause carries the full verb. The following ones start with "de" so
            // the joined list reads as one sentence.
            val lesNotes = notes.mapIndexed { i, m ->
                "${m.nom} ${if (i == 0) "obtient un score IA de" else "de"} ${Francais.nombre(m.general!!.score)} (marge de ${Francais.nombre(m.general!!.bas)} à ${Francais.nombre(m.general!!.haut)})"
            }
            val qMeilleur = if (deux) "Lequel est le meilleur, ${noms[0]} ou ${noms[1]}\u202F?" else "Lequel est le meilleur parmi ${Francais.liste(noms)}\u202F?"
            // When VIDE, the conclusion is the sentence naming the models without a score, which
            // reserve leaves out. The ESPACES_JS replacement below removes any double space.
            val rMeilleur = "Dans l'édition du $date, ${Francais.liste(lesNotes)}. " + s.conclusion + reserve
            // Collapses the double spaces left by empty parts and trims the ends.
            questions.add(Question(qMeilleur, rMeilleur.replace(ESPACES_JS, " ").trim()))
        }
        if (comparables > 0) {
            // One sentence per model that leads at least one task, giving the count and the task
            // names.
            val gagnantsTaches = devantDans.mapIndexedNotNull { i, t -> if (t.isNotEmpty()) "${noms[i]} est devant dans ${if (t.size > 1) "${Francais.enLettres(t.size)} tâches" else "une tâche"} (${Francais.liste(t)})." else null }
            // With no task winner, every comparable task is a tie. With winners and ties, the
            // sentence counts the ties. With winners and no ties, prochaine stays empty and is
            // filtered out below.
            var prochaine = if (gagnantsTaches.isNotEmpty()) "" else
                "Aucune des ${Francais.enLettres(comparables)} tâches mesurées de part et d'autre ne les départage\u202F: les marges se recouvrent partout."
            // For example, five comparable tasks where one model leads two, the other leads one,
            // and two are ties give two winner sentences plus the sentence on the two other tied
            // tasks.
            if (gagnantsTaches.isNotEmpty() && egalite > 0)
                prochaine = "${if (egalite > 1) "Les ${Francais.enLettres(egalite)} autres tâches comparables sont" else "La dernière tâche comparable est"} ex æquo."
            val qTaches = if (deux) "Dans quelles tâches ${noms[0]} et ${noms[1]} se départagent-ils\u202F?" else "Qui est devant, tâche par tâche\u202F?"
            questions.add(Question(qTaches, (gagnantsTaches + prochaine).filter { it.isNotEmpty() }.joinToString(" ")))
        }
        // A model counts as priced only if both input and output prices are known.
        val tarifes = modeles.filter { it.prix?.entree != null && it.prix.sortie != null }
        if (n >= 2 && tarifes.isNotEmpty()) {
            val detail = tarifes.map { "${it.nom} coûte ${Francais.euros(it.prix!!.entree!!)} par million de jetons en entrée et ${Francais.euros(it.prix.sortie!!)} en sortie." }
            var bilan = ""
            // The comparison of prices needs at least two priced models. With one, only its detail
            // sentence is given.
            if (tarifes.size >= 2) {
                val minEntree = mini(tarifes) { it.prix!!.entree!! }
                val minSortie = mini(tarifes) { it.prix!!.sortie!! }
                bilan = when {
                    // Every priced model shares both minimums, which means all prices are equal.
                    minEntree.size == tarifes.size && minSortie.size == tarifes.size -> "Ils sont au même prix."
                    // Identity check: the single cheapest input model is also the single cheapest
                    // output model.
                    minEntree.size == 1 && minSortie.size == 1 && minEntree[0] === minSortie[0] -> "${minEntree[0].nom} est le moins cher, en entrée comme en sortie."
                    else -> "Le moins cher en entrée\u202F: ${Francais.liste(minEntree.map { it.nom })}. Le moins cher en sortie\u202F: ${Francais.liste(minSortie.map { it.nom })}."
                }
            }
            // Models without a full price are listed together after the price details.
            val inconnus = modeles.filter { !tarifes.contains(it) }.map { it.nom }
            // Empty parts, such as a missing comparison or no unknown prices, are dropped before
            // joining.
            val reponse = (detail + bilan + if (inconnus.isNotEmpty()) "Le prix de ${Francais.liste(inconnus)} n'est pas communiqué." else "").filter { it.isNotEmpty() }.joinToString(" ")
            questions.add(Question("Lequel est le moins cher\u202F?", reponse))
        }
        if (n >= 2) {
            // When every model is closed, one collective sentence replaces the per-model
            // sentences.
            val tousFermes = modeles.all { it.ouvert == false }
            val qLocal = if (deux) "Lequel peut tourner en local\u202F?" else "Lesquels peuvent tourner en local\u202F?"
            val rLocal = if (tousFermes) "Aucun${if (deux) " des deux" else ""}\u202F: ${Francais.liste(noms)} sont des modèles fermés, accessibles en ligne seulement."
            else modeles.joinToString(" ") { phraseLocale(it, edition) }
            questions.add(Question(qLocal, rLocal))
        }

        // Formulations de synthèse
        val resume = when (v.type) {
            // In VIDE the summary reuses the headline, including its caveats.
            TypeVerdict.VIDE -> s.phrase
            else -> {
                // Lists only the scored models with their scores, before the verdict clause.
                val les = Francais.liste(notes.map { "${it.nom} (${Francais.nombre(it.general!!.score)})" })
                val r = when (v.type) {
                    TypeVerdict.EGAL -> "ex æquo, leurs marges se recouvrent"
                    TypeVerdict.DEVANT -> "${noms[v.meneur]} est devant"
                    else -> "${Francais.liste(nomsDe(noms, v.tete))} ex æquo en tête"
                }
                "$les\u202F: $r, dans l'édition du $date."
            }
        }
        // Left empty in VIDE because there is no verdict to state.
        val bref = when (v.type) {
            TypeVerdict.VIDE -> ""
            TypeVerdict.EGAL -> "${Francais.liste(nomsDe(noms, v.tete))} sont ex æquo"
            TypeVerdict.DEVANT -> "${noms[v.meneur]} devance ${Francais.liste(nomsDe(noms, v.suite))}"
            TypeVerdict.PARTIEL -> "${Francais.liste(nomsDe(noms, v.tete))} sont ex æquo en tête"
        }

        // The hatching sentence is added to the legend only if at least one task cell is
        // provisional.
        val provisoireTaches = lignes.any { l -> l.cellules.any { it?.provisoire == true } }
        val note = "Réglettes graduées de $bas à $haut. La bande couvre la marge à 90\u202F%, le trait marque le score${if (provisoireTaches) ", les hachures un score provisoire" else ""}. Deux marges qui se recouvrent font un ex æquo."

        // meneur is set only for DEVANT. The index in the other verdict types can point to a
        // leader that is tied.
        return Comparaison(
            ids = modeles.map { it.id }, noms = noms, date = date,
            phrase = s.phrase, courte = s.courte, verdict = v.type, bref = bref,
            meneur = if (v.type == TypeVerdict.DEVANT) noms[v.meneur] else null,
            cartes = cartes, echelle = bas to haut, lignes = lignes, tech = tech,
            acces = modeles.map { acces(it) }, questions = questions, resume = resume, note = note
        )
    }

    // Maps verdict indices back to display names, keeping the order of the indices.
    private fun nomsDe(noms: List<String>, indices: List<Int>) = indices.map { noms[it] }

    // phrase is mutable only so the caveats can be appended after the verdict text is chosen.
    private data class Formules(
        var phrase: String, val courte: String, val conclusion: String
    )
}
