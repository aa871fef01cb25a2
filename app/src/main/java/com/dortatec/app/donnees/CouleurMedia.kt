package com.dortatec.app.donnees

/** La teinte d'un média source : son fond et la couleur du texte posé dessus. */
data class CouleurMedia(
    val fond: Long,
    val texte: Long
)
