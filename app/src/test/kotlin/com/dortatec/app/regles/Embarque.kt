/*
 * Decodes the embedded fallback assets on first use, with the same jsonSite decoder the app uses,
 * and keeps the results for every test in the process.
 */
package com.dortatec.app.regles

import com.dortatec.app.donnees.Actu
import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.jsonSite
import java.io.File

/** Les données embarquées (assets/secours), décodées comme l'appli les décode. */
object Embarque {
    /**
     * Both paths are tried so reading works from either the module or the project root; first
     * throws if neither file exists.
     */
    private fun lis(nom: String): String =
        listOf("src/main/assets/secours/$nom", "app/src/main/assets/secours/$nom").map(::File).first { it.exists() }.readText()

    val edition: Edition by lazy { jsonSite.decodeFromString(Edition.serializer(), lis("edition.json")) }
    val actu: Actu by lazy { jsonSite.decodeFromString(Actu.serializer(), lis("actu.json")) }

    /**
     * first throws NoSuchElementException for an unknown id, which fails the calling test.
     */
    fun modele(id: String): Modele = edition.modeles.first { it.id == id }
}
