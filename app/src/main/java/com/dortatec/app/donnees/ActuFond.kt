package com.dortatec.app.donnees

/**
 * Recharge l'actualité depuis le réseau si la version du site annonce un
 * contenu plus récent que celui déjà tenu ici, puis renvoie l'actualité tenue.
 */
suspend fun actuFond(version: VersionSite?, depot: Depot): Actu {
    val actuMaj = version?.actuMaj
    // Reload only when strictly newer; a missing version or date skips it.
    if (actuMaj != null && actuMaj > depot.actu.value.actu.maj) {
        depot.chargeActuReseau()
    }
    // Read again so a reload's result is returned.
    return depot.actu.value.actu
}
