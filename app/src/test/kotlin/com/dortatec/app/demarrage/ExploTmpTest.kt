package com.dortatec.app.demarrage

import com.dortatec.app.Essai
import com.dortatec.app.donnees.Depot
import org.junit.Test
import kotlinx.coroutines.flow.first
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExploTmpTest {
    fun p(t: String, a: android.app.Activity) { println("=== $t"); println(Essai.textes(a).joinToString(" | ").take(600))
        val g = Class.forName("android.view.WindowManagerGlobal")
        val l = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<*>
        println("vues ${l.size} ${l.map { it?.javaClass?.simpleName + "@" + System.identityHashCode(it) }} decor=${System.identityHashCode(a.window.decorView)}") }
    @Test fun a() {
        Depot.hoteEssai = null
        val c = Essai.demarre("onboarding" to "fait")
        val a = c.get()
        p("home", a)
        Essai.laisse(3000); p("home2", a)
        Essai.clique(a, "Classement", true); Essai.laisse(3000); p("classement", a)
        Essai.clique(a, "Modèles", true); Essai.laisse(3000); p("modeles", a)
        Essai.clique(a, "Actu", true); Essai.laisse(3000); p("actu", a)
        a.onBackPressedDispatcher.onBackPressed(); Essai.laisse(300); p("back", a)
        // c.pause().stop().destroy()
    }
    @Test fun b() {
        val c = Essai.demarre("onboarding" to "fait", "route" to "nouveaux")
        val t0 = System.currentTimeMillis()
        println("flux " + kotlinx.coroutines.runBlocking { kotlinx.coroutines.withTimeoutOrNull(20000) { com.dortatec.app.App.instance.reglages.flux.first() } } + " en " + (System.currentTimeMillis() - t0))
        Essai.laisse(3000)
        fun arbre(v: android.view.View, n: Int) { println(" ".repeat(n) + v.javaClass.name + " " + v.width + "x" + v.height + (if (v is androidx.compose.ui.platform.ViewRootForTest) " racine " + v.semanticsOwner.unmergedRootSemanticsNode.children.size else "")); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) arbre(v.getChildAt(i), n + 1) }
        arbre(c.get().window.decorView, 0)
        p("nouveaux", c.get())
        c.get().onBackPressedDispatcher.onBackPressed(); Essai.laisse(300); p("back", c.get())
        val c2 = Essai.demarre("onboarding" to "fait", "alerte" to "fiche:orage-4")
        p("fiche", c2.get())
    }
    @Test fun c() {
        val c = Essai.demarre("onboarding" to "montrer")
        Essai.laisse(3000); p("onb1", c.get())
        Essai.clique(c.get(), "Suivant"); p("onb2", c.get())
        Essai.clique(c.get(), "Suivant"); p("onb3", c.get())
    }
}
