package com.dortatec.app.onglets

import com.dortatec.app.Essai
import com.dortatec.app.SiteEssai
import com.dortatec.app.onglets.Onglets.clique
import com.dortatec.app.onglets.Onglets.montre
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class ScratchTest {
    @Test
    fun menus() {
        val site = SiteEssai.demarre()
        val a = Onglets.demarre(site)
        clique(a, "Classement", exact = true)
        println("SCR attend " + Essai.attend { montre(a, "Orage 4 mini") })
        clique(a, "Orage 4 mini", long = true)
        println("SCR long ok " + Onglets.textes(a).takeLast(8))
        clique(a, "Pourquoi", exact = true)
        println("SCR pourquoi ok " + Onglets.textes(a).takeLast(8))
        Onglets.textes(a); Essai.laisse(300)
        println("SCR avant poids")
        clique(a, "Poids", exact = true)
        println("SCR poids ok " + Onglets.textes(a).takeLast(8))
    }
}
