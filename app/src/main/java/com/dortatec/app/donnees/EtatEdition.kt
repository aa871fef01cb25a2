package com.dortatec.app.donnees

/**
 * Résultat du chargement de l'édition : l'édition affichée, sa provenance, et un indicateur
 * [erreurReseau] signalant une erreur réseau survenue pendant le chargement.
 */
data class EtatEdition(
    val edition: Edition,
    val provenance: Provenance,
    val erreurReseau: Boolean = false,
)
