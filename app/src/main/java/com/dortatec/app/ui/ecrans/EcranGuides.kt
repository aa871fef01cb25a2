package com.dortatec.app.ui.ecrans

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.dortatec.app.App
import com.dortatec.app.donnees.Guide
import com.dortatec.app.donnees.GuidesFichier
import com.dortatec.app.donnees.LiensGuide
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.EnTeteSection
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/** Nombre d'éléments de la liste avant le premier bloc du guide : la grande barre et l'en-tête. */
private const val PREMIER_BLOC = 2

/** Les guides : la liste par niveau, ou, avec [id] (route `guides:<id>`), la lecture d'un guide. */
@Composable
fun EcranGuides(id: String?, volet: Boolean) {
    val ui = LocalUi.current
    val fichier by produceState<GuidesFichier?>(null, ui.edition.edition) { value = App.instance.depot.guides() }
    if (id != null) {
        LectureGuide(id, fichier, volet)
        return
    }
    EcranGrandeBarre("Guides", ui.defil.liste("guides"), volet) {
        val f = fichier
        if (f == null || f.guides.isEmpty()) {
            item(key = "attente") { FicheGuides() }
            return@EcranGrandeBarre
        }
        // Un groupe par niveau, du débutant au plus avancé.
        f.guides.groupBy { it.niveau }.toSortedMap(ordreNiveaux).forEach { (niveau, guides) ->
            item(key = "n-" + niveau.id) { EnTeteSection(niveau.nom) }
            items(guides, key = { "g-" + it.id }) { g ->
                Fiche(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                    onClick = { ui.nav.va("guides:${g.id}") },
                    descriptionClic = "lire le guide",
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            g.theme.nom + (if (g.dureeMinutes > 0) " · ${g.dureeMinutes} min" else ""),
                            style = Texte.legende,
                        )
                        Text(Format.typo(g.titre), style = Texte.titre(17))
                        g.resume.ifBlank { g.description }.takeIf { it.isNotBlank() }?.let { Paragraphe(Format.typo(it), taille = 13) }
                    }
                }
            }
        }
    }
}

/** Un guide : son en-tête, puis son texte markdown, ses liens ouverts dans l'appli quand ils y mènent. */
@Composable
private fun LectureGuide(id: String, f: GuidesFichier?, volet: Boolean) {
    val ui = LocalUi.current
    val g = f?.guides?.firstOrNull { it.id == id }
    val texte by produceState<String?>(null, g) { value = g?.let { App.instance.depot.guideTexte(it) } }
    val blocs = remember(texte, g) {
        val t = texte
        if (t == null || g == null) emptyList() else Markdown.pourGuide(Markdown.blocs(t), g.suite.toSet())
    }
    val etat = ui.defil.liste("guides:$id")
    val portee = rememberCoroutineScope()
    val surLien: (String) -> Unit = lien@{ adresse ->
        val c = (if (g != null && g.url.isNotBlank()) LiensGuide.cible(adresse, g.url) else LiensGuide.cible(adresse)) ?: return@lien
        when (c) {
            // Une ancre défile jusqu'au titre qui la porte.
            is LiensGuide.Ancre -> {
                val i = blocs.indexOfFirst { it is Markdown.Titre && LiensGuide.ancre(it.texte) == c.id }
                if (i >= 0) portee.launch { defileVersBloc(etat, PREMIER_BLOC, i) }
            }
            is LiensGuide.Site -> {
                val route = LiensGuide.destination(c, { it in ui.modeles }, { t -> ui.edition.taches.any { it.id == t } })
                when {
                    route == null -> ui.actions.lien(c.url)
                    route.startsWith("classement:") -> ui.nav.classement(route.removePrefix("classement:"))
                    else -> ui.nav.va(route)
                }
            }
            is LiensGuide.Externe -> ui.actions.lien(c.url)
        }
    }
    EcranGrandeBarre(g?.titre?.let { Format.typo(it) } ?: "Guide", etat, volet) {
        item(key = "entete") {
            if (g != null) Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    listOf(g.niveau.nom, g.theme.nom).joinToString(" · ") + (if (g.dureeMinutes > 0) " · ${g.dureeMinutes} min" else ""),
                    style = Texte.legende,
                )
                if (g.description.isNotBlank()) Paragraphe(Format.typo(g.description), couleur = QI.encre2)
                g.disponibiliteFrance?.let { d ->
                    Paragraphe(Format.typo("En France : ${d.etat}" + (d.note?.let { " — $it" } ?: "")), taille = 13)
                }
            }
        }
        if (g == null || texte == null) {
            item(key = "attente") { GuideProchaineConnexion() }
            return@EcranGrandeBarre
        }
        items(blocs) { b -> BlocGuide(b, g, f?.guides.orEmpty(), surLien) }
    }
}

/** Un bloc du guide, rendu avec ses éléments en ligne. */
@Composable
private fun BlocGuide(b: Markdown.Bloc, g: Guide, guides: List<Guide>, surLien: (String) -> Unit) {
    val ui = LocalUi.current
    val marge = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
    when (b) {
        is Markdown.Titre -> Text(
            Markdown.enLigne(b.texte, surLien),
            marge.padding(top = 10.dp).semantics { heading() },
            style = Texte.titre(if (b.niveau <= 1) 24 else if (b.niveau == 2) 20 else 17),
        )
        is Markdown.Para -> Text(Markdown.enLigne(b.texte, surLien), marge, style = Texte.corps)
        is Markdown.Liste -> Column(marge, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            b.items.forEachIndexed { i, item ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (b.ordonnee) "${i + 1}." else "•", style = Texte.gras)
                    Text(Markdown.enLigne(item, surLien), style = Texte.corps)
                }
            }
        }
        is Markdown.Citation -> Text(
            Markdown.enLigne(b.texte, surLien),
            marge.background(QI.chrome).padding(12.dp),
            style = Texte.corps.copy(fontStyle = FontStyle.Italic),
        )
        is Markdown.Code -> Text(b.texte, marge.fillMaxWidth().background(QI.chrome).padding(12.dp), style = Texte.mono)
        is Markdown.Table -> Column(marge.border(1.dp, QI.encre)) {
            b.lignes.forEachIndexed { i, ligne ->
                Row(Modifier.fillMaxWidth().padding(6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ligne.forEach { cellule ->
                        Text(Markdown.enLigne(cellule, surLien), Modifier.weight(1f), style = if (i == 0) Texte.gras else Texte.corps)
                    }
                }
            }
        }
        is Markdown.Img -> Column(marge, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val image by produceState<ImageBitmap?>(null, b.url) {
                value = App.instance.depot.imageGuide(b.url)
                    ?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }
            }
            image?.let { Image(it, b.alt, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
                ?: Text(b.alt, style = Texte.legende)
            b.legende?.let { Text(Markdown.enLigne(it, surLien), style = Texte.legende.copy(fontStyle = FontStyle.Italic)) }
        }
        // Les guides qui font suite à celui-ci, ouverts dans l'appli.
        Markdown.Suites -> {
            val suites = g.suite.mapNotNull { s -> guides.firstOrNull { it.id == s } }
            if (suites.isNotEmpty()) Column(marge, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("À lire ensuite", style = Texte.gras)
                suites.forEach { s -> LienFleche(Format.typo(s.titre)) { ui.nav.va("guides:${s.id}") } }
            }
        }
    }
}
