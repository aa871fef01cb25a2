package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/** Une source d'un classement média. Aucun champ n'en est lu. */
@Serializable
class SourceMedias
