package com.dortatec.app.donnees

import java.net.URI
import java.net.URLDecoder

/**
 * Analyse pure des liens d'un guide : quelles adresses ouvrent une page du site, laquelle,
 * et quelles adresses vont ailleurs (externes) ?
 */
object LiensGuide {
    const val SITE = "https://site-guides.example"

    /**
     * Ce que pointe une adresse vue dans un guide :
     * - [Site]  → une page du site ; [chemin] est son chemin (l'ancre retirée), [url]
     *             l'adresse canonique ([SITE] + chemin, requête et fragment).
     * - [Ancre] → un point dans le guide courant, sans changer de page.
     * - [Externe] → un autre site (ou un mailto:).
     */
    sealed interface Cible
    data class Site(val chemin: String, val url: String) : Cible
    data class Ancre(val id: String) : Cible
    data class Externe(val url: String) : Cible

    // Hôtes traités comme le site lui-même. Le reste est externe.
    private val HOTES_SITE = setOf("site-guides.example", "", "alias.example")
    
        /** Une adresse vue en texte nu (dans un intitulé ou une source). Le motif s'arrête aux
     *  blancs et à <, >, [, ], ` et ". */
    val ADRESSE_NUE = """https?://[^\s<>\[\]`"]+"""
    fun cible(brut: String, page: String = "$SITE/"): Cible? {
        val x = brut.trim()
        if (x.isEmpty() || x.lowercase().startsWith("javascript:")) return null
        if (x.startsWith("#")) {                       // purement une ancre
            val id = x.drop(1)
            if (id.isEmpty()) return null
            val decode = try {
                URLDecoder.decode(id, "UTF-8")
            } catch (e: Throwable) { id }
            return Ancre(decode)
        }
        val uri = try {
            URI(page).resolve(URI(echappe(x)))
        } catch (e: Throwable) { return null }
        val sch = uri.scheme?.lowercase() ?: return null
        if (sch == "http" || sch == "https") {
            val hote = uri.host?.lowercase() ?: ""
            if (hote in HOTES_SITE) {
                val cheminBrut = uri.rawPath ?: ""
                val chemin = if (cheminBrut.isEmpty()) "/" else cheminBrut
                val query = uri.rawQuery?.let { "?$it" } ?: ""
                val frag = uri.rawFragment?.let { "#$it" } ?: ""
                val urlC = "$SITE$chemin$query$frag"
                val cheminNu = uri.path ?: ""
                val cheminDecode = if (cheminNu.isEmpty()) "/" else cheminNu
                return Site(cheminDecode, urlC)
            }
        }
        if (sch == "http" || sch == "https" || sch == "mailto") return Externe(uri.toString())
        return null
    }

    /**
     * Échappement minimum d'une adresse pour que URI() accepte un intitulé avec espaces
     * ou accents.
     */
    private fun echappe(s: String): String {
        val sb = StringBuilder()
        for (c in s) if (" \"<>\\^`{|}".contains(c)) sb.append("%%%02X".format(c.code)) else sb.append(c)
        return sb.toString()
    }

    /**
     * Destination pour un lien de guide, ou null si l'adresse ne correspond à aucune page
     * connue. Les tests « modèle connu » et « tâche connue » sont injectés : ce module reste
     * pur, sans dépendance à la liste de modèles.
     */
    fun destination(
        c: Cible,
        modeleConnu: (String) -> Boolean,
        tacheConnue: (String) -> Boolean
    ): String? {
        if (c !is Site) return null
        val seg = c.chemin.split('/').filter { it.isNotEmpty() }
        val p0 = seg.firstOrNull()
        return when {
            p0 == "modeles" && seg.size == 2 && modeleConnu(seg[1]) -> "fiche:${seg[1]}"
            p0 == "nouveaux-modeles" && seg.size == 1 -> "nouveaux"
            p0 == "trouver" -> "trouver"
            p0 == "comparer" -> {
                val ids = c.url.substringAfter('?', "").substringBefore('#').split('&')
                    .mapNotNull { pair -> (pair.split('=', limit = 2) + "").take(2).let { (k, v) -> if (k in listOf("a", "b", "c", "d") && v.isNotEmpty()) k to v else null } }
                    .sortedBy { it.first }.map { it.second }
                if (ids.isEmpty()) null else "comparer:" + ids.joinToString(",")
            }
            p0 == "ce-qui-change" && seg.size == 1 -> "cequichange"
            p0 == "guides" && seg.size == 1 -> "guides"
            p0 == "guides" && seg.size == 2 -> {
                val sl = seg[1].removeSuffix(".html")
                "guides:$sl"
            }
            p0 == "images" && seg.size == 1 -> "classement:images"
            p0 == "video" && seg.size == 1 -> "classement:video"
            p0 == "voix" && seg.size == 2 && seg[1] == "transcription" -> "voix:transcription"
            p0 == "voix" && seg.size == 2 && seg[1] == "synthese-vocale" -> "voix:synthese"
            p0 == "demarche" && seg.size == 1 -> "demarche"
            p0 == "glossaire" && seg.size == 1 -> "glossaire"
            p0 == "classement" && seg.size == 2 && tacheConnue(seg[1]) -> "classement:${seg[1]}"
            else -> null
        }
    }

    /**
     * Identifiant d'une ancre de titre : on garde les lettres (y compris accentuées), les
     * chiffres, - et _, espaces → tirets, tout le reste retiré.
     */
        fun ancre(titre: String): String {
        val sansLiens = titre.replace(Regex("""\[([^\]]*)\]\([^)]*\)"""), "\$1")
        val nu = sansLiens.replace("**", "").replace("`", "")
        val sb = StringBuilder()
        for (c in nu.lowercase()) {
            when {
                c == ' ' || c == '\u00A0' -> sb.append('-')
                Character.isLetterOrDigit(c) || c == '-' || c == '_' -> sb.append(c)
                // autre → retiré
            }
        }
        return sb.toString()
    }

    /** Sépare d'une adresse collée la ponctuation finale qui appartient à la prose. Rend
     *  (adresse, reste détaché). */
    fun coupeFin(x: String): Pair<String, String> {
        var url = x; var reste = ""
        while (url.isNotEmpty()) {
            val c = url.last()
            // une parenthèse fermante appartient à l'adresse si elle y ferme une ouvrante
            val ferme = ".,;:!?".contains(c) ||
                (c == ')' && url.count { it == ')' } > url.count { it == '(' })
            if (!ferme) break
            // ce qui est détaché est gardé dans l'ordre d'origine
            reste = "$c$reste"; url = url.dropLast(1)
        }
        return url to reste
    }

    /** L'adresse qu'on montre : sans le schéma. */
    fun montre(url: String): String = url.removePrefix("https://")
        .removePrefix("http://").removePrefix("www.")

    /** Le domaine d'une adresse, en minuscules, ou null s'il ne peut pas être lu. */
    fun domaine(url: String): String? = try {
        val h = URI(echappe(url)).host?.lowercase()?.removePrefix("www.")
        h?.ifEmpty { null }
    } catch (e: Throwable) { null }

    /** Une ligne de source réécrite sous la forme « [domaine](adresse), suite », ou null si
     *  elle ne correspond pas ou si l'adresse n'a pas de domaine lisible. */
    fun ligneSource(item: String): String? {
        val m = Regex("""^(https?://[^\s<>\[\]`"]+?),?\s+(.+)$""").find(item.trim()) ?: return null
        val url = m.groupValues[1]
        val dom = domaine(url) ?: return null
        return "[$dom]($url), ${m.groupValues[2]}"
    }

    /**
     * L'identifiant du guide qu'une source désigne par son lien, ou null si le lien ne mène
     * pas à un guide.
     */
    fun guideVise(item: String): String? {
        val u = Regex("""\]\(([^)\s]+)\)""").find(item)?.groupValues?.get(1) ?: return null
        val c = cible(u) ?: return null
        val d = destination(c, { false }, { false }) ?: return null
        return if (d.startsWith("guides:")) d.removePrefix("guides:") else null
    }

}
