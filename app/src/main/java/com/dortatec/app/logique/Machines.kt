package com.dortatec.app.logique

import com.dortatec.app.donnees.Famille
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.Palier

/**
 * La couche de calcul de QUELLE IA : quelle machine fait tourner quel modèle,
 * et en quelle version.
 *
 * Ce fichier ne fait aucune entrée/sortie : les tables lui sont passées en
 * argument.
 */
object Machines {

    const val TAILLE_NON_COMMUNIQUEE = "Ouvert, taille non communiquée"
    const val NON_COMMUNIQUE = "Non communiqué"
    const val TROP_JUSTE = "Trop juste"
    const val EN_LIGNE_SEULEMENT = "En ligne seulement"
    const val SERVEUR = "Oui" // verdict de la ligne du serveur

    /**
     * Le premier palier de la liste dont la mémoire utile suffit à la version
     * allégée à 4 bits. null si aucun, ou si la taille du modèle est inconnue.
     */
    fun plusPetiteMachine(m: Modele, paliers: List<Palier>): Palier? {
        val memoire = m.memoire
        if (memoire == null || memoire.isEmpty()) return null
        // Only memoire[0], the 4-bit size, decides. "Smallest" holds only if paliers is sorted by
        // increasing usable memory.
        return paliers.firstOrNull { memoire[0] <= it.utile }
    }

    /** La plus petite machine d'une famille qui ferait tourner le modèle. */
    fun plusPetiteDe(m: Modele, famille: String, paliers: List<Palier>): Palier? {
        val memoire = m.memoire
        if (memoire == null || memoire.isEmpty()) return null
        return paliers.firstOrNull { it.famille == famille && memoire[0] <= it.utile }
    }

    /** Le modèle tient-il, en version allégée à 4 bits, dans cette mémoire utile (en Go) ? */
    fun tientSur(m: Modele, utile: Double): Boolean {
        val memoire = m.memoire
        if (memoire == null || memoire.isEmpty()) return false
        return memoire[0] <= utile
    }

    fun tientSur(m: Modele, machine: Palier): Boolean = tientSur(m, machine.utile)

    /**
     * La version la plus fidèle qui tient dans la mémoire utile : on part de
     * la plus fidèle connue et on descend jusqu'à la version à 4 bits.
     */
    fun versionSur(m: Modele, utile: Double): VersionSur? {
        val mem = m.memoire ?: return null
        // The memoire list is read by Version position, so at most as many levels as Version has
        // are tried. A shorter list only offers its lower levels, and an empty list gives null.
        val niveaux = minOf(mem.size, Version.values().size)
        // Scanning from the most faithful level down returns the best level that fits. For
        // example, memoire [5.0, 9.0, 17.0] with 12 GB usable skips 17.0 and returns
        // ALLEGEE_8_BITS at 9.0.
        for (i in niveaux - 1 downTo 0) {
            if (mem[i] <= utile) return VersionSur(Version.values()[i], mem[i])
        }
        return null
    }

    fun versionSur(m: Modele, machine: Palier): VersionSur? = versionSur(m, machine.utile)

    /** Les paliers d'une famille, dans l'ordre de la liste. */
    fun paliersDe(famille: String, paliers: List<Palier>): List<Palier> =
        paliers.filter { it.famille == famille }

    /** Le palier « portable » de la grille comparative (la famille generique). */
    fun portable(paliers: List<Palier>): Palier =
        paliers.first { it.famille == "generique" }

    /**
     * « de » + l'article, élidé devant « un » ou « une » :
     * « d'un PC à carte graphique dédiée », « de la plupart des machines ».
     */
    fun de(article: String): String =
        (if (Regex("^une? ").containsMatchIn(article)) "d'" else "de ") + article

    fun go(v: Double): String = "${Francais.nombre(v, 1)}\u202fGo"

    /**
     * Le verdict d'un modèle pour une mémoire utile en Go. [article] nomme la
     * machine ; par défaut, on la décrit par sa mémoire utile.
     */
    fun verdict(m: Modele, utile: Double, article: String? = null): Verdict {
        val machine = article
            ?: "une machine de ${Francais.nombreCourt(utile, 1)}\u202fGo utiles"
        // ouvert is a nullable flag. Only an explicit false means closed, and null goes on to the
        // size checks.
        if (m.ouvert == false) return Verdict(
            Etat.FERME, null, null, EN_LIGNE_SEULEMENT,
            "Non. ${m.nom} est un modèle fermé\u202f: il s'utilise en ligne, par " +
                "l'application de son éditeur ou par API.",
        )
        val mem = m.memoire
        // With no size, true means open with unknown size, while null means nobody knows whether
        // the weights are published.
        if (mem.isNullOrEmpty()) return if (m.ouvert == true) Verdict(
            Etat.TAILLE_INCONNUE, null, null, TAILLE_NON_COMMUNIQUEE,
            "Ses poids sont ouverts, mais sa taille n'est pas communiquée. " +
                "Aucune estimation de mémoire n'est possible.",
        ) else Verdict(
            Etat.POIDS_INCONNUS, null, null, NON_COMMUNIQUE,
            "Aucune source ne dit si ses poids sont publiés.",
        )
        // When even the 4-bit level does not fit, the 4-bit size is reported as the smallest
        // possible footprint.
        val v = versionSur(m, utile) ?: return Verdict(
            Etat.TROP_JUSTE, null, mem[0], TROP_JUSTE,
            "Trop juste\u202f: ${go(mem[0])} en version allégée à 4 bits, plus que " +
                "les ${Francais.nombreCourt(utile, 1)}\u202fGo utiles ${de(machine)}.",
        )
        return Verdict(
            Etat.TIENT, v.version, v.go, v.version.verdict,
            "${m.nom} tourne sur ${machine}, en version ${v.version.nom} " +
                "(${go(v.go)}).",
        )
    }

    /** Le même verdict, pour un palier. */
    fun verdict(m: Modele, palier: Palier): Verdict =
        verdict(m, palier.utile, palier.article)

    /**
     * La grille « machine par machine » de la fiche comparative : une ligne
     * par famille (sa plus petite machine qui tient), puis la ligne du
     * serveur. Vide si le modèle est fermé ou de taille inconnue.
     */
    fun parFamille(
        m: Modele, familles: List<Famille>, paliers: List<Palier>,
    ): List<LigneFamille> {
        val mem = m.memoire
        if (m.ouvert == false || mem.isNullOrEmpty()) return emptyList()
        // At most one row is marked retained: the family row holding the overall smallest machine,
        // or the server when no machine fits.
        val conseille = plusPetiteMachine(m, paliers)
        val lignes = familles.map { f ->
            val p = plusPetiteDe(m, f.id, paliers)
            // A family with no fitting machine gets no version, keeps its own name and shows
            // TROP_JUSTE.
            val v = p?.let { versionSur(m, it) }
            LigneFamille(f, p?.nom ?: f.nom, p, v?.version,
                v?.version?.verdict ?: TROP_JUSTE, p != null, p != null && p.id == conseille?.id)
        }
        // Le serveur fait tourner tout modèle ; il est retenu quand aucune machine ne suffit.
        return lignes + LigneFamille(null, "Serveur", null, null, SERVEUR,
            true, conseille == null)
    }

    /**
     * La phrase de la fiche : la plus petite machine qui fait tourner le
     * modèle, ou « trop lourd ». null si le modèle est fermé ou de taille
     * inconnue.
     */
    fun phraseFiche(m: Modele, paliers: List<Palier>): String? {
        val mem = m.memoire
        if (m.ouvert == false || mem.isNullOrEmpty()) return null
        val conseille = plusPetiteMachine(m, paliers)
        if (conseille == null) {
            // Assumes paliers is non-empty and ends with the largest machine; last() throws on an
            // empty list.
            val grosse = paliers.last()
            return "Trop lourd pour les machines que suit QUELLE IA\u202f: ${go(mem[0])} en " +
                "version allégée à 4 bits, plus que les " +
                "${Francais.nombreCourt(grosse.utile, 0)}\u202fGo utiles ${de(grosse.article)}. " +
                "Il lui faut un serveur."
        }
        // Cannot be null: conseille was chosen because memoire[0] fits its usable memory, so at
        // least the 4-bit level is found.
        val v = versionSur(m, conseille)!!
        return "Tient à partir ${de(conseille.article)} " +
            "(${Francais.nombreCourt(conseille.utile, 1)}\u202fGo utiles), en version " +
            "${v.version.nom}. Mémoire estimée\u202f: ${go(v.go)}."
    }

    data class VersionSur(val version: Version, val go: Double)

    data class Verdict(
        val etat: Etat,
        val version: Version?,
        /** Mémoire estimée du modèle (en Go). */
        val go: Double?,
        /** Libellé court, celui de la grille. */
        val libelle: String,
        /** Phrase complète. */
        val phrase: String,
    ) {
        val tient: Boolean get() = etat == Etat.TIENT
    }

    /** Une ligne de la grille « machine par machine » de la fiche comparative. */
    data class LigneFamille(
        /** null pour la ligne du serveur, non null pour les autres. */
        val famille: Famille?,
        val nom: String,
        /** Le palier conseillé de la famille (la plus petite machine qui tient), ou null. */
        val palier: Palier?,
        val version: Version?,
        /** Le mot de la cellule : « Oui, allégé 4 bits », « Trop juste », « Oui » (serveur). */
        val verdict: String,
        val ok: Boolean,
        /** La plus petite machine qui fait tourner le modèle (le serveur si aucune). */
        val retenue: Boolean,
    )

    /** Les trois niveaux de compression d'une fiche, du moins fidèle au plus fidèle. */
    enum class Version(val id: String, val nom: String, val court: String, val verdict: String) {
        /**
         * Declaration order is load-bearing: each constant's position must match the index of its
         * size in the memoire list (0 for 4 bits, 1 for 8 bits, 2 for complete).
         */
        ALLEGEE_4_BITS("allegee_4_bits", "allégée à 4 bits", "4 bits", "Oui, allégé 4 bits"),
        ALLEGEE_8_BITS("allegee_8_bits", "allégée à 8 bits", "8 bits", "Oui, jusqu'à 8 bits"),
        COMPLETE_16_BITS("complete_16_bits", "complète", "complète", "Oui, version complète");

        companion object {
            /**
             * A null or unknown id gives null.
             */
            fun deId(id: String?): Version? = values().firstOrNull { it.id == id }
        }
    }

    /** L'issue d'un verdict. */
    enum class Etat {
        TIENT,            // il tient, version = la plus fidèle qui rentre
        TROP_JUSTE,       // plus lourd que la mémoire libre, même au plus compact
        FERME,            // modèle fermé : en ligne seulement
        TAILLE_INCONNUE,  // poids ouverts, taille non communiquée
        POIDS_INCONNUS,   // on ne sait pas s'il est ouvert
    }

}
