/*
 * Starts the local test site, launches MainActivity pointed at it with any extras given on the
 * command line, waits, then writes a screenshot and prints every visible text. The site is stopped
 * in a `finally` block, even when the launch or capture throws.
 */
package com.dortatec.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * La commande de démarrage du README (hors de la suite : son nom n'est pas celui d'un essai) :
 * démarre MainActivity sous Robolectric contre le site d'essai, avec les extras de `-Dextras=clé=valeur,…`,
 * écrit l'écran dans `app/target/ecran.png` et imprime les textes visibles.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Lancement {
    @Test
    fun lance() {
        val site = SiteEssai.demarre()
        try {
            // Entries without "=" are dropped, so an unset property yields no extras. Key and
            // value are split at the first "=" only, so "route=a=b" gives the key "route" and the
            // value "a=b".
            val extras = System.getProperty("extras").orEmpty().split(',').filter { '=' in it }
                .map { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
            // Command-line extras are added after the two host extras. The same key given again is
            // put again and replaces the earlier value.
            val c = Essai.demarre("hote_essai" to site.adresse, "maj_hote" to site.adresseMaj, *extras.toTypedArray())
            // The wait defaults to 3000 ms and can be changed with `-Dattente`. A non-numeric
            // value makes `toLong` throw before the capture.
            Essai.laisse(System.getProperty("attente", "3000").toLong())
            val png = File(System.getProperty("proto.out", "target"), "ecran.png")
            Essai.capture(c.get(), png)
            println("=== écran : $png")
            Essai.textes(c.get()).forEach { println(it) }
        } finally {
            site.arrete()
        }
    }
}
