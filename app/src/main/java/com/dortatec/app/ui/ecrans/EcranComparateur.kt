package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortatec.app.donnees.Modele
import com.dortatec.app.logique.Comparer
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.Barre
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.FicheAOnglet
import com.dortatec.app.ui.composants.Onglet
import com.dortatec.app.ui.composants.hachure
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.Texte

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EcranComparateur(idsInitiaux: List<String>, volet: Boolean) {
    val ui = LocalUi.current
    // The key is the joined initial ids, so passing a different list resets the selection. A saved
    // selection survives recreation otherwise. Duplicates are removed and at most four ids are
    // kept.
    val ids = rememberSaveable(idsInitiaux.joinToString(",")) { mutableStateOf(idsInitiaux.distinct().take(4)) }
    val choix = remember { mutableStateOf(false) }
    // Ids with no entry in ui.modeles are dropped, so modeles can be shorter than ids. The card,
    // name and cell indices of c follow modeles, not ids.
    val modeles = ids.value.mapNotNull { ui.modeles[it] }
    // The comparison is recomputed only when the selection or the edition changes. modeles is read
    // from the current composition when it runs.
    val c = remember(ids.value, ui.edition.edition) {
        if (modeles.isNotEmpty()) Comparer.comparaison(modeles, ui.edition) else null
    }
    val state = ui.defil.liste("comparer")
    EcranGrandeBarre("Comparer", state, volet, actions = { entetesComparaison(ui, c, ids) }) {
        cartesModeles(c, ui, modeles, ids, choix)
        // With no comparison, only the card row with its add button and a prompt are shown.
        // Returning here skips every section that needs c.
        if (c == null) {
            item {
                Paragraphe("Ajoutez un premier modèle", Modifier.padding(16.dp))
            }
            return@EcranGrandeBarre
        }
        item(key = "phrase") {
            Fiche(Modifier.fillMaxWidth().padding(16.dp), fond = QI.jaune) {
                Text(
                    Format.typo(c.courte), Modifier.padding(14.dp),
                    style = Texte.gras.copy(fontSize = 15.sp, lineHeight = 21.sp),
                )
            }
        }
        cartesTaches(c)
        item(key = "tech") {
            FicheAOnglet("Fiche technique", QI.kraftFonce, Modifier.padding(start = 16.dp, top = 26.dp, end = 16.dp)) {
                c.tech.forEachIndexed { i, ligne ->
                    if (i > 0) {
                        // The separator is drawn only between lines, never above the first one.
                        Box(Modifier.fillMaxWidth().height(1.dp).background(QI.cyan.copy(alpha = 0.6f)))
                    }
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Text(ligne.n, style = Texte.petit.copy(fontWeight = FontWeight.ExtraBold))
                        ligne.v.forEachIndexed { j, v ->
                            Text(c.cartes[j].lettre + " · " + (v?.let { Format.typo(it) } ?: "—"), style = Texte.petit)
                        }
                    }
                }
            }
        }
        item(key = "acces") {
            FicheAOnglet("Accès", QI.menthe, Modifier.padding(start = 16.dp, top = 26.dp, end = 16.dp)) {
                Text("Liens directs, sans affiliation.", style = Texte.legende)
                c.acces.forEachIndexed { i, liens ->
                    Row(
                        Modifier.padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(22.dp).background(QI.hex(c.cartes[i].couleur.vive))
                            .border(1.5.dp, QI.encre), Alignment.Center) {
                            Text(c.cartes[i].lettre, style = Texte.chiffre(12))
                        }
                        Text(c.noms[i], style = Texte.gras)
                    }
                    FlowRow(
                        Modifier.fillMaxWidth().padding(start = 30.dp, top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A model with no links still gets its header row and this message.
                        if (liens.isEmpty()) {
                            Text("Aucun lien public", style = Texte.legende)
                        }
                        liens.forEach { lien ->
                            val forme = RoundedCornerShape(20.dp)
                            Row(
                                Modifier.heightIn(min = 44.dp).background(QI.papier, forme)
                                    .border(1.5.dp, QI.encre, forme)
                                    .clickable(onClickLabel = lien.titre) { ui.actions.lien(lien.url) }
                                    .padding(horizontal = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(lien.n, style = Texte.gras.copy(fontSize = 13.sp))
                                Picto("ui_lien", taille = 14.dp)
                            }
                        }
                    }
                }
            }
        }
        // The section is left out entirely when there are no questions.
        if (c.questions.isNotEmpty()) item(key = "bref") {
            FicheAOnglet("En bref", QI.jaune, Modifier.padding(start = 16.dp, top = 26.dp, end = 16.dp)) {
                c.questions.forEach { question ->
                    Text(Format.typo(question.q), Modifier.padding(top = 6.dp), style = Texte.gras)
                    Paragraphe(Format.typo(question.r), taille = 13)
                }
            }
        }
        item(key = "note") {
            Paragraphe(Format.typo(c.note), Modifier.padding(16.dp), QI.encre2, 12)
        }
    }
    if (choix.value) {
        // The picker receives the current ids as a set. A pick appends its id and closes the
        // picker.
        ChoixModele(ids.value.toSet(), { choix.value = false }) { id ->
            ids.value = ids.value + id
            choix.value = false
        }
    }
}

@Composable
private fun RowScope.entetesComparaison(ui: Ui, c: Comparer.Comparaison?, ids: MutableState<List<String>>) {
    // With no comparison, the top bar gets no header columns.
    if (c == null) return
    c.cartes.forEachIndexed { i, carte ->
        Column(
            Modifier
                .width(128.dp)
                .semantics(mergeDescendants = true) {
                    onLongClick(label = "Retirer ce testeur") {
                        // This removes the same position of ids as the long press on the matching
                        // card in the scrolling row.
                        ids.value = ids.value.filterIndexed { j, _ -> j != i }
                        // Returning true reports the long press as handled.
                        true
                    }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(28.dp).background(QI.hex(carte.couleur.vive)).border(1.5.dp, QI.encre), Alignment.Center) {
                Text(carte.lettre, style = Texte.chiffre(12))
            }
            Text(
                c.noms[i], style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold, fontSize = 11.5.sp),
                color = QI.encre, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

private fun LazyListScope.cartesModeles(
    c: Comparer.Comparaison?, ui: Ui, modeles: List<Modele>, ids: MutableState<List<String>>, choix: MutableState<Boolean>,
) {
    item(key = "cartes") {
        // The 84 dp start padding offsets the first card; the row scrolls horizontally when four
        // cards overflow.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(start = 84.dp, end = 16.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (c != null) {
                modeles.forEachIndexed { i, m ->
                    val tords = i % 2 == 0
                    Column(
                        Modifier
                            .width(128.dp)
                            .graphicsLayer { rotationZ = if (tords) -1f else 1f }
                            .semantics(mergeDescendants = true) {
                                // The merged description names the model and its tester letter,
                                // and announces the long press.
                                contentDescription = m.nom + ", testeur " + c.noms[i] + ". Appui long pour retirer."
                                onLongClick(label = "Retirer ce testeur") {
                                    // Removal drops the entry at position i of ids. i is the
                                    // position of this card in modeles.
                                    ids.value = ids.value.filterIndexed { j, _ -> j != i }
                                    true
                                }
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(Modifier.size(28.dp).background(QI.hex(c.cartes[i].couleur.vive))
                            .border(1.5.dp, QI.encre), Alignment.Center) {
                            Text(c.cartes[i].lettre, style = Texte.chiffre(12))
                        }
                        Text(
                            m.nom, style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold, fontSize = 11.5.sp),
                            color = QI.encre, textAlign = TextAlign.Center, maxLines = 2,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
            // The limit of 4 matches the take(4) cap on the initial ids. When full, the button is
            // disabled and its label changes.
            val plein = modeles.size >= 4
            Box(
                Modifier.padding(top = 20.dp).background(if (plein) QI.papier else QI.jaune).border(1.5.dp, QI.encre)
                    .clickable(enabled = !plein, onClickLabel = "Ajouter un modèle à la comparaison") { choix.value = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(if (plein) "4 max" else "+ modèle", style = Texte.gras)
            }
        }
    }
}

private fun LazyListScope.cartesTaches(c: Comparer.Comparaison) {
    item(key = "taches-titre") {
        Barre("Vous jugez, on la dessine", QI.jaune, null,
            Modifier.padding(top = 4.dp, bottom = 6.dp), badge = false)
    }
    c.lignes.forEach { ligne ->
        item(key = "t-" + ligne.id) {
            Column(Modifier.padding(start = 16.dp, top = 22.dp, end = 16.dp)) {
                Onglet(ligne.nom, QI.hex(ligne.couleur), Modifier.padding(start = 10.dp).offset(y = 2.dp), 22.dp, 10)
                Fiche(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        ligne.cellules.forEachIndexed { i, cel ->
                            // Une seule description par ligne, portée par le conteneur fusionné.
                            val description = cel?.titre ?: "${c.noms[i]} : pas encore testé"
                            Row(Modifier.semantics(mergeDescendants = true) { contentDescription = description },
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(22.dp).background(QI.hex(c.cartes[i].couleur.vive))
                                    .border(1.5.dp, QI.encre), Alignment.Center) {
                                    Text(c.cartes[i].lettre, style = Texte.chiffre(12))
                                }
                                // The bar takes whatever width is left between the 22 dp badge and
                                // the 44 dp value. When a model has no cell, the bar is hatched.
                                Box(Modifier.weight(1f).height(12.dp)
                                    .then(if (cel == null) Modifier.hachure() else Modifier.background(QI.papier))
                                    .border(2.dp, QI.encre)) {
                                    if (cel != null) {
                                        val vive = QI.hex(c.cartes[i].couleur.vive)
                                        Canvas(Modifier.fillMaxWidth().height(12.dp)) {
                                            val w = size.width
                                            // gauche and largeur are percentages of the track
                                            // width. With gauche 20, largeur 30 and a 200 px
                                            // track, x0 = 40 and x1 = 100.
                                            val x0 = (cel.gauche / 100.0).toFloat() * w
                                            val x1 = ((cel.gauche + cel.largeur) / 100.0).toFloat() * w
                                            // The range is at least 2 px wide, so a zero-width
                                            // range still shows.
                                            drawRect(vive, Offset(x0, 0f), Size((x1 - x0).coerceAtLeast(2f), size.height))
                                            val xr = (cel.repere / 100.0).toFloat() * w
                                            // The marker is 3 dp wide and shifted left by half its
                                            // width, so it is centred on repere (also a
                                            // percentage).
                                            drawRect(QI.encre, Offset(xr - 1.5.dp.toPx(), 0f), Size(3.dp.toPx(), size.height))
                                        }
                                    }
                                }
                                // Missing values show an em dash. The model marked devant is drawn
                                // in the heaviest weight.
                                Text(cel?.valeur ?: "—", style = Texte.chiffre(14).copy(
                                    fontWeight = if (cel?.devant == true) FontWeight.Black else FontWeight.Bold),
                                    modifier = Modifier.width(44.dp), textAlign = TextAlign.End)
                            }
                        }
                        ligne.verdict?.let {
                            Text(it.texte, style = Texte.petit.copy(fontWeight = FontWeight.ExtraBold))
                        }
                    }
                }
            }
        }
    }
}
