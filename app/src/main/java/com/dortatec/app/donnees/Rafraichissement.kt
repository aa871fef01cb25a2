package com.dortatec.app.donnees

/**
 * Décide quoi reprendre, en comparant la version publiée par le site à ce qu'on
 * est en train d'afficher.
 *
 * L'édition est reprise si sa date diffère de celle affichée ; à date égale, on
 * compare l'empreinte d'édition si le site en publie une, sinon la mise en ligne.
 */
object Rafraichissement {

    data class Decision(val edition: Boolean, val actu: Boolean)

    fun decide(
        enLigne: VersionSite,
        connue: VersionSite?,
        editionAffichee: String,
        actuMaj: String?,
    ): Decision {
        /**
         * With connue null, any published fingerprint counts as a change. A differing date decides
         * first, so fingerprints are then ignored.
         */
        val edition = when {
            enLigne.edition != editionAffichee -> true
            // Même date : l'empreinte fait foi si elle est publiée,
            // sinon on retombe sur la mise en ligne.
            enLigne.editionEmpreinte != null -> enLigne.editionEmpreinte != connue?.editionEmpreinte
            else -> enLigne.miseEnLigne != connue?.miseEnLigne
        }
        /**
         * When the site publishes no actuMaj, the news is never reloaded.
         */
        val actu = enLigne.actuMaj != null && enLigne.actuMaj != actuMaj
        return Decision(edition, actu)
    }
}
