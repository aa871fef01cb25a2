/*
 * Holds one shared Json instance that skips unknown keys and omits null-valued properties from
 * encoded output.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.json.Json

/**
 * Le décodeur partagé des fichiers du site : une clé inconnue est ignorée, une valeur nulle
 * n'est pas écrite.
 */
val jsonSite: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}
