/*
 * Pins down the guide reader's parsing rules as pure functions, without Robolectric. blocs turns
 * markdown into a flat list of blocks. pourGuide then reworks that list for a guide: source links
 * are shortened, links to known guides move out, and a Suites marker is placed. enLigne builds an
 * annotated string whose text drops the markup and whose links report their target through a
 * callback. LiensGuide resolves a link, relative to a guide page, into an app route, an anchor, an
 * external address or nothing.
 */
package com.dortatec.app.ecrans

import androidx.compose.ui.text.LinkAnnotation
import com.dortatec.app.donnees.LiensGuide
import com.dortatec.app.ui.ecrans.Markdown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Les règles du lecteur de guides : blocs markdown, éléments en ligne et liens. */
class MarkdownTest {

    @Test
    fun blocsEtSectionsDuGuide() {
        val md = """
            # Titre
            - Niveau : débutant
            - Page : https://site-guides.example/guides/x.html

            Un paragraphe
            sur deux lignes.
            - un
               suite de un
            * deux

            1. premier
            2) second

            ![Un schéma](/img/a.webp)

            *La légende*
            > cité
            > encore
            | A | B |
            |:---|---:|
            | 1 | 2 |
            ```
            code  brut
            ```
            ## Sources
            - https://www.exemple.example/page, la source
            ## Pour aller plus loin
            - [Suite](https://site-guides.example/guides/suite.html)
            - [Autre](https://ailleurs.example/)
        """.trimIndent()
        // The leading title and its metadata list produce no block, and the lines of a paragraph
        // join with one space. An indented line continues the previous item, while - and * items
        // share one unordered list, kept apart from the numbered one by the blank line. Both 1.
        // and 2) count as ordered. An italic line right after an image becomes its caption, quoted
        // lines join, the table's alignment row is dropped, and code keeps its inner spaces.
        val b = Markdown.blocs(md)
        assertEquals(
            listOf(
                Markdown.Para("Un paragraphe sur deux lignes."),
                Markdown.Liste(false, listOf("un suite de un", "deux")),
                Markdown.Liste(true, listOf("premier", "second")),
                Markdown.Img("Un schéma", "/img/a.webp", "La légende"),
                Markdown.Citation("cité encore"),
                Markdown.Table(listOf(listOf("A", "B"), listOf("1", "2"))),
                Markdown.Code("code  brut"),
                Markdown.Titre(2, "Sources"),
                Markdown.Liste(false, listOf("https://www.exemple.example/page, la source")),
                Markdown.Titre(2, "Pour aller plus loin"),
                Markdown.Liste(false, listOf("[Suite](https://site-guides.example/guides/suite.html)", "[Autre](https://ailleurs.example/)")),
            ),
            b,
        )
        // La suite du guide quitte sa liste, [Suites] se pose juste après ; les sources prennent leur domaine.
        val g = Markdown.pourGuide(b, setOf("suite"))
        assertEquals(Markdown.Liste(false, listOf("[exemple.example](https://www.exemple.example/page), la source")), g[8])
        // The Suite link points at a guide in the known set, so it leaves the list, and Suites
        // follows what remains.
        assertEquals(listOf(Markdown.Liste(false, listOf("[Autre](https://ailleurs.example/)")), Markdown.Suites), g.takeLast(2))
        // Sans section « Pour aller plus loin », [Suites] ferme le guide.
        assertEquals(Markdown.Suites, Markdown.pourGuide(Markdown.blocs("Texte"), setOf("suite")).last())
    }

    @Test
    fun enLigneMontreLesIntitulesEtTransmetLesAdresses() {
        val touches = mutableListOf<String>()
        // touches::add collects every address handed to the click callback, in click order.
        val s = Markdown.enLigne("Voir **le [guide](/guides/x.html)**, `code`, *ici* et https://a.example/p(1)).", touches::add)
        // Bold, code and italic markers vanish, and the bare URL is shown without its scheme. Of
        // the trailing )). only the parenthesis that balances (1) stays in the link, and the rest
        // is plain text.
        assertEquals("Voir le guide, code, ici et a.example/p(1)).", s.text)
        val liens = s.getLinkAnnotations(0, s.length)
        assertEquals(listOf("guide", "a.example/p(1)"), liens.map { s.text.substring(it.start, it.end) })
        liens.forEach { (it.item as LinkAnnotation.Clickable).let { l -> l.linkInteractionListener!!.onClick(l) } }
        // The relative address reaches the callback unchanged, and the bare URL reaches it with
        // its scheme.
        assertEquals(listOf("/guides/x.html", "https://a.example/p(1)"), touches)
    }

    @Test
    fun liensGuideMenentAuxEcransDeLAppli() {
        val page = "https://site-guides.example/guides/premiers-pas.html"
        // route chains two steps: cible resolves the link against the guide page, then destination
        // maps it to a route. The two lambdas say which model id and which ranking id exist; here
        // only orage-4 and code do.
        fun route(x: String) = LiensGuide.cible(x, page)?.let { c -> LiensGuide.destination(c, { it == "orage-4" }, { it == "code" }) }
        assertEquals("demarche", route("/demarche/"))
        // A link on another host with a model path still maps to a detail page, so the path
        // decides the route.
        assertEquals("fiche:orage-4", route("https://alias.example/modeles/orage-4/"))
        assertNull(route("/modeles/inconnu/"))
        assertEquals("classement:code", route("/classement/code/"))
        assertNull(route("/classement/inconnue/"))
        // Query parameters are read by name, so b before a still yields a then b.
        assertEquals("comparer:orage-4,lumen-3-pro", route("/comparer/?b=lumen-3-pro&a=orage-4"))
        // A bare .html name resolves against the guide page and gives another guide.
        assertEquals("guides:faire-tourner-chez-soi", route("faire-tourner-chez-soi.html"))
        // Anchors are percent-decoded, so the encoded é comes back as é.
        assertEquals(LiensGuide.Ancre("vérifier"), LiensGuide.cible("#v%C3%A9rifier", page))
        // External addresses come back encoded, with the space as %20.
        assertEquals(LiensGuide.Externe("https://autre.example/a%20b"), LiensGuide.cible("https://autre.example/a b", page))
        // A javascript: link resolves to nothing.
        assertNull(LiensGuide.cible("javascript:alert(1)", page))
        // ancre builds a slug from a heading: markup stripped, link text kept, lowercased, spaces
        // turned into hyphens.
        assertEquals("choisir-son-assistant", LiensGuide.ancre("Choisir **son** [assistant](#x)"))
        assertEquals("faire-tourner-chez-soi", LiensGuide.guideVise("- [Faire](https://site-guides.example/guides/faire-tourner-chez-soi.html)"))
    }
}
