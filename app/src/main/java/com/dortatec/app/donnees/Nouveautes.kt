package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Le bloc des nouveautés de l'accueil. Aucun champ n'en est lu. */
@Serializable
class Nouveautes
