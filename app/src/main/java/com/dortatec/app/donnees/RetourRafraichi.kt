package com.dortatec.app.donnees

/**
 * Message affiché après un rafraîchissement. Deux récits distincts selon la
 * connectivité : « pas de réseau » (lecture du cache) vs « réseau mais rien de
 * neuf » (lecture à jour mais pas de changement). Mentionner le réseau seulement
 * quand il manque : sinon le second cas mentirait par omission.
 */
object RetourRafraichi {
    /**
     * Being offline takes precedence: the cache message is shown even if editionChargee is true.
     */
    fun message(enLigne: Boolean, editionChargee: Boolean, dateEdition: String, dateLongue: (String) -> String): String = when {
        !enLigne -> "Pas de r\u00e9seau\u202f: vous voyez le dernier classement re\u00e7u."
        editionChargee -> "Nouveau classement re\u00e7u."
        else -> "Vous avez le dernier classement, celui du ${dateLongue(dateEdition)}."
    }
}
