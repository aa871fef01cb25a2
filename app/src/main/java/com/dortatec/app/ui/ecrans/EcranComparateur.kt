/*
 * Shows a side-by-side comparison of the models whose ids are held in a saveable list, capped at
 * Comparer.MAX_MODELES. On each recomposition the ids are resolved through ui.modeles, and
 * Comparer.comparaison builds one Comparaison from them. That result drives the app-bar headers,
 * the scrolling card row, the per-task bars, the technical sheet, the links, the short Q&A and the
 * closing note. Every removal (card close button, header accessibility action) and every addition
 * (the dashed placeholder opening ChoixModele) writes the same MutableState list, which triggers a
 * new comparison. ChoixModele searches through chercheModeles, which normalises text and ranks
 * ranked models first.
 */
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
import com.dortatec.app.partage.Images
import com.dortatec.app.ui.composants.BoutonIcone
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.dortatec.app.ui.composants.FeuilleEncre
import com.dortatec.app.logique.Francais
import com.dortatec.app.ui.composants.EmpreinteModele
import androidx.compose.foundation.lazy.LazyItemScope
import com.dortatec.app.ui.composants.contourPointille
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import com.dortatec.app.ui.composants.AideScoreBouton
import com.dortatec.app.ui.composants.Tampon
import com.dortatec.app.ui.composants.Trait

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EcranComparateur(idsInitiaux: List<String>, volet: Boolean) {
    val ui = LocalUi.current
    // The key is the joined initial ids, so a different set of initial ids starts a fresh list,
    // while the user's edits survive recreation. distinct then take applies the cap; for example
    // ["a","b","a"] becomes ["a","b"] before the cap is applied.
    val ids = rememberSaveable(idsInitiaux.joinToString(",")) { mutableStateOf(idsInitiaux.distinct().take(Comparer.MAX_MODELES)) }
    val choix = remember { mutableStateOf(false) }
    // Ids with no entry in ui.modeles are dropped here, so modeles can be shorter than ids.value.
    val modeles = ids.value.mapNotNull { ui.modeles[it] }
    // The comparison is recomputed only when the id list or the edition changes; it stays null
    // while no id resolves to a model.
    val c = remember(ids.value, ui.edition.edition) {
        if (modeles.isNotEmpty()) Comparer.comparaison(modeles, ui.edition) else null
    }
    val state = ui.defil.liste("comparer")
    // The bar actions receive the header columns and the share button; both read the same c and
    // ids as the list below.
    EcranGrandeBarre("Comparer", state, volet, actions = { entetesComparaison(ui, c, ids); ActionsBarre(ui, c, ids) }) {
        // The card row is emitted even when c is null, so the add placeholder stays reachable on
        // an empty screen.
        item(key = "cartes") { comparaisonItem(c, ui, modeles, ids, choix) }
        if (c == null) {
            item {
                Paragraphe("Ajoutez un premier modèle", Modifier.padding(16.dp))
            }
            // Returning from the builder here keeps every following item from touching a null
            // comparison.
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
        // The task rows are added as separate keyed list items, not nested inside one item, so
        // each line is composed lazily.
        cartesTaches(c)
        item(key = "tech") {
            FicheAOnglet("Fiche technique", QI.kraftFonce, Modifier.padding(start = 16.dp, top = 26.dp, end = 16.dp)) {
                // Each technical line holds one value per model, and index j matches c.cartes[j];
                // a null value prints as an em dash. A 1 dp divider goes before every line except
                // the first.
                c.tech.forEachIndexed { i, ligne ->
                    if (i > 0) {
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
                // c.acces is read in parallel with c.cartes and c.noms, so entry i describes the
                // i-th model.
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
                        // With no links the FlowRow still lays out and holds only this caption.
                        if (liens.isEmpty()) {
                            Text("Aucun lien public", style = Texte.legende)
                        }
                        liens.forEach { lien ->
                            val forme = RoundedCornerShape(20.dp)
                            // The chip keeps at least 44 dp of height for touch. The click label
                            // announces lien.titre, while the visible text is lien.n.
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
        // The whole section is omitted when the comparison has no questions.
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
    // The sheet sits outside the list and is shown while choix is true. Current ids are passed as
    // exclusions so a model already compared is not offered. Picking appends the id and closes the
    // sheet; the cap itself is enforced only by the placeholder's visibility.
    if (choix.value) {
        ChoixModele(ids.value.toSet(), { choix.value = false }) { id ->
            ids.value = ids.value + id
            choix.value = false
        }
    }
}

@Composable
private fun RowScope.entetesComparaison(ui: Ui, c: Comparer.Comparaison?, ids: MutableState<List<String>>) {
    if (c == null) return
    c.cartes.forEachIndexed { i, carte ->
        Column(
            Modifier
                .width(128.dp)
                .semantics(mergeDescendants = true) {
                    onLongClick(label = "Retirer ce testeur") {
                        // This removes the same id as the long press on the matching card in the
                        // scrolling row.
                        ids.value = ids.value - c.ids[i]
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

/**
 * Adds a heading and then one item per comparison line, keyed "t-" plus the line id. Those ids
 * must be unique within c.lignes, because a lazy list rejects duplicate keys.
 */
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
                        // Cells follow the card order. A null cell means the model is not tested
                        // yet; it gets a hatched bar, a dash and a fallback description built from
                        // c.noms[i].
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
                                // The bar takes all width left between the 22 dp letter badge and
                                // the 44 dp value column.
                                Box(Modifier.weight(1f).height(12.dp)
                                    .then(if (cel == null) Modifier.hachure() else Modifier.background(QI.papier))
                                    .border(2.dp, QI.encre)) {
                                    if (cel != null) {
                                        val vive = QI.hex(c.cartes[i].couleur.vive)
                                        Canvas(Modifier.fillMaxWidth().height(12.dp)) {
                                            val w = size.width
                                            // gauche, largeur and repere are percentages of the
                                            // bar width. With w = 200 px, gauche 20 and largeur
                                            // 30, x0 = 40 and x1 = 100, giving a 60 px range; a
                                            // zero-width range is still drawn 2 px wide by
                                            // coerceAtLeast.
                                            val x0 = (cel.gauche / 100.0).toFloat() * w
                                            val x1 = ((cel.gauche + cel.largeur) / 100.0).toFloat() * w
                                            drawRect(vive, Offset(x0, 0f), Size((x1 - x0).coerceAtLeast(2f), size.height))
                                            val xr = (cel.repere / 100.0).toFloat() * w
                                            // The marker is shifted left by half of its 3 dp width
                                            // so that it is centred on xr; for repere 50 on 200 px
                                            // it is centred at 100 px.
                                            drawRect(QI.encre, Offset(xr - 1.5.dp.toPx(), 0f), Size(3.dp.toPx(), size.height))
                                        }
                                    }
                                }
                                // When devant is true the value is set in the Black weight instead
                                // of Bold; a null cell falls back to Bold and a dash.
                                Text(cel?.valeur ?: "—", style = Texte.chiffre(14).copy(
                                    fontWeight = if (cel?.devant == true) FontWeight.Black else FontWeight.Bold),
                                    modifier = Modifier.width(44.dp), textAlign = TextAlign.End)
                            }
                        }
                        // The verdict line appears only when the comparison line has one.
                        ligne.verdict?.let {
                            Text(it.texte, style = Texte.petit.copy(fontWeight = FontWeight.ExtraBold))
                        }
                    }
                }
            }
        }
    }
}

// One comparison item: a horizontally scrolling row with a tab and card per model,
// followed by a dashed placeholder to add a model while fewer than four are selected.
@Composable
private fun LazyItemScope.comparaisonItem(
    comparaison: Comparer.Comparaison?, ui: Ui, modeles: List<Modele>,
    ids: MutableState<List<String>>, choix: MutableState<Boolean>,
) {
    // The row scrolls horizontally inside its list item and keeps its scroll position with
    // remember.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        comparaison?.cartes?.forEachIndexed { i, carte ->
            Column(Modifier.width(156.dp).padding(top = 22.dp), verticalArrangement = Arrangement.Top) {
                Onglet(carte.lettre, QI.hex(carte.couleur.vive),
                    Modifier.padding(start = 10.dp).offset(y = 2.dp), 22.dp)
                // The click lambda is remembered per ui and card, and it navigates to the route
                // "fiche:" followed by the card id.
                Fiche(Modifier.fillMaxWidth(), onClick = remember(ui, carte) { { ui.nav.va("fiche:" + carte.id) } }) {
                    ContenuCarte(carte, modeles, i, ids)
                }
            }
        }
        // The placeholder test counts ids.value, not resolved cards, so ids without a model still
        // count toward the cap.
        if (ids.value.size < Comparer.MAX_MODELES) {
            Box(
                Modifier.padding(top = 22.dp).width(140.dp).height(196.dp)
                    .contourPointille(QI.encre)
                    .clickable { choix.value = true }
                    .semantics { contentDescription = "Ajouter un modèle à la comparaison" },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("+", style = Texte.chiffre(36))
                    Text("Ajouter un modèle", style = Texte.petit.copy(fontWeight = FontWeight.ExtraBold),
                        textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * Contenu de la fiche d'une carte du comparateur : empreinte du modèle, bouton
 * de retrait, nom, origine, score, marge et rang.
 */
@Composable
private fun BoxScope.ContenuCarte(
    carte: Comparer.Carte,
    modeles: List<Modele>,
    i: Int,
    ids: MutableState<List<String>>,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The footprint takes modeles[i], the model at the card's own position, so card order
            // has to follow the order of modeles.
            EmpreinteModele(modeles[i], taille = 44.dp)
            Spacer(Modifier.weight(1f))
            BoutonIcone(
                "ui_fermer",
                "Retirer ${carte.nom}",
                surClic = { ids.value = ids.value - carte.id },
            )
        }
        Text(carte.nom, style = Texte.gras)
        Text(
            carte.origine,
            style = Texte.legende,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without a score the text reads "En attente" and the score help button is hidden.
            Text(
                carte.score ?: "En attente",
                modifier = Modifier.weight(1f),
                style = Texte.chiffre(24),
            )
            if (carte.score != null) {
                AideScoreBouton()
            }
        }
        // Margin and rank lines appear only when the comparison supplies them.
        carte.marge?.let { marge ->
            Text(marge, style = Texte.legende)
        }
        carte.rang?.let { rang ->
            // Un rang provisoire est tamponné en pointillé plutôt qu'écrit en gras.
            if (carte.provisoire) {
                Tampon(rang, QI.encre, rotation = -3f, trait = Trait.Pointille)
            } else {
                Text(rang, style = Texte.petit.copy(fontWeight = FontWeight.Bold))
            }
        }
    }
}

// Helpers that read and write the comparison's id list and choice flag,
// and the action bar button that shares the comparison.
private fun readIds(ids: MutableState<List<String>>): List<String> = ids.value

private fun writeIds(ids: MutableState<List<String>>, list: List<String>) { ids.value = list }

private fun readChoix(choix: MutableState<Boolean>): Boolean = choix.value

private fun writeChoix(choix: MutableState<Boolean>, valeur: Boolean) { choix.value = valeur }

// Share button shown in the action bar only once at least one id is selected.
@Composable
private fun RowScope.ActionsBarre(
    ui: Ui, c: Comparer.Comparaison?, ids: MutableState<List<String>>,
) {
    // Share is offered only while the id list is non-empty. The text is the summary, a space and
    // the comparison URL for the current ids; trim drops the leading space when there is no
    // summary, so a null resume with URL "U" yields just "U".
    if (readIds(ids).isNotEmpty()) {
        BoutonIcone("ui_partager", "Partager la comparaison") {
            Images.partageTexte(
                ui.actions.contexte,
                "${c?.resume.orEmpty()} ${Comparer.url(readIds(ids))}".trim(),
            )
        }
    }
}

// Bottom sheet to search for a model that is not already excluded and pick it (at most 40 results).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChoixModele(exclus: Set<String>, ferme: () -> Unit, choisi: (String) -> Unit) {
    val ui = LocalUi.current
    // The query survives recreation. Results are recomputed when the query or the edition changes.
    var q by rememberSaveable { mutableStateOf("") }
    val edition = ui.edition.edition
    // Exclusions are filtered after ranking, so the order from chercheModeles is kept before the
    // 40-result cut.
    val resultats = remember(q, edition) {
        chercheModeles(ui.edition.modeles, q).filter { it.id !in exclus }.take(40)
    }
    FeuilleEncre(surFermeture = ferme, etat = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text("AJOUTER UN MODÈLE", style = Texte.titre(18))
            OutlinedTextField(
                value = q, onValueChange = { q = it }, singleLine = true,
                textStyle = Texte.corps.copy(fontSize = 16.sp), modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                placeholder = { Text("Rechercher") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = QI.encre, unfocusedBorderColor = QI.encre, cursorColor = QI.encre),
            )
            // The bottom padding adds the navigation-bar inset so the last row clears the system
            // bar; the list stops growing at 520 dp.
            val bas = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp + bas), modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp)) {
                // Rows are keyed by model id, and a tap passes that id to choisi.
                items(resultats, key = { it.id }) { m ->
                    LigneChoix(m) { choisi(m.id) }
                }
            }
        }
    }
}

@Composable
fun LigneChoix(m: com.dortatec.app.donnees.Modele, selectionnee: Boolean = false, surClic: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (selectionnee) Modifier.background(QI.survol) else Modifier)
            .clickable(onClick = surClic)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        EmpreinteModele(
            m,
            taille = 36.dp,
            fondTrous = if (selectionnee) QI.survol else QI.papier,
            grandit = false,
        )
        Column(Modifier.weight(1f)) {
            Text(m.nom, style = Texte.gras)
            Text(
                listOfNotNull(m.editeur, m.general?.rang?.let { "rang $it" } ?: if (m.general != null) "provisoire" else null).joinToString(" · "),
                style = Texte.legende,
            )
        }
        // The score is formatted with Francais.nombre, and a dash is shown when the model has
        // none.
        Text(m.general?.score?.let(Francais::nombre) ?: "—", style = Texte.chiffre(18))
    }
}

/** Normalise pour la recherche : minuscules, sans accents, ponctuation remplacée par des espaces. */
private fun norme(s: String): String =
    java.text.Normalizer.normalize(s.lowercase(), java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), " ").trim()

/**
 * Recherche et classement de la sélection. Chaque mot de la requête doit figurer dans
 * le nom, l'éditeur ou l'identifiant normalisés ; sans mot, seuls les modèles notés restent.
 * Tri : modèles classés d'abord, par rang, puis par score décroissant.
 */
fun chercheModeles(modeles: List<com.dortatec.app.donnees.Modele>, q: String): List<com.dortatec.app.donnees.Modele> {
    // The query goes through norme: lowercase, NFD decomposition, removal of combining marks, then
    // runs of non-alphanumerics turned into single spaces. For example "Élan-Pro 2" becomes "elan
    // pro 2", giving the words elan, pro and 2. A blank or punctuation-only query yields no words.
    val mots = norme(q).split(' ').filter { it.isNotBlank() }
    // With no words only models that have general data are kept; otherwise every word must appear
    // as a substring of the normalised name, editor and id, so "pro" also matches "propre".
    return if (mots.isEmpty()) modeles.filter { it.general != null }
        .sortedWith(compareBy({ it.general?.rang == null }, { it.general?.rang ?: Int.MAX_VALUE }, { -(it.general?.score ?: 0.0) }))
    else modeles.filter { m ->
        val t = norme(m.nom + " " + m.editeur + " " + m.id)
        mots.all { it in t }
    }.sortedWith(compareBy({ it.general?.rang == null }, { it.general?.rang ?: Int.MAX_VALUE }, { -(it.general?.score ?: 0.0) }))
}
