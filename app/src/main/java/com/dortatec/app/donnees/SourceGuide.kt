package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Une source d'un guide. Aucun champ n'en est lu. */
@Serializable
class SourceGuide
