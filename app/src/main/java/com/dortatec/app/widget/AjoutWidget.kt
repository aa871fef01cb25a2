/*
 * Decides what the widget setting does once the launcher has been asked to pin a widget, and
 * writes the help text for adding one by hand. Only a supported request that was accepted leads to
 * a confirmation. Unsupported pinning, a null answer and a refusal all lead to the explanation.
 * Its wording depends on whether the manufacturer string, lowercased without regard to locale,
 * equals one of the three names in `estXiaomi` exactly.
 */
package com.dortatec.app.widget

/** Ce que le réglage « Widget » fait après la demande d'épinglage au lanceur. */
object AjoutWidget {

    /**
     * The only two outcomes `suite` can return. With supporte true and accepte null, the result is
     * still EXPLIQUER.
     */
    enum class Suite { EXPLIQUER, CONFIRMER }

    /**
     * [accepte] est null quand le lanceur ne sait pas épingler, faux quand la demande a échoué.
     * Une demande acceptée se confirme ; sinon on explique l'ajout à la main.
     */
    fun suite(supporte: Boolean, accepte: Boolean?): Suite =
        if (supporte && accepte == true) Suite.CONFIRMER else Suite.EXPLIQUER

    /** Ces lanceurs taisent la demande tant que l'app n'a pas le droit de poser des raccourcis. */
    fun estXiaomi(fabricant: String): Boolean = fabricant.lowercase() in setOf("xiaomi", "redmi", "poco")

    /** Le texte de la boîte d'aide : comment poser le widget soi-même. */
    fun explication(fabricant: String): String =
        if (estXiaomi(fabricant)) {
            "Sur ce téléphone, autorisez d'abord « Raccourcis de l'écran d'accueil » dans les réglages " +
                "de l'application, puis réessayez. Sinon : appui long sur l'écran d'accueil, Widgets, " +
                "puis choisissez celui de l'application."
        } else {
            "Appui long sur un espace libre de l'écran d'accueil, puis Widgets : choisissez celui de " +
                "l'application et posez-le."
        }
}
