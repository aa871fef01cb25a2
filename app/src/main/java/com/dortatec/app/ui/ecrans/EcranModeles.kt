/*
 * Builds the model ranking screen and the model search screen. EcranModeles keeps its filter
 * choices in saveable states and derives the filtered, sorted list in one remember block keyed on
 * every choice. It hands those states to the header, so chips and menus write straight back into
 * them and the list is recomputed on the next composition; only the sort choice lives in ui.nav,
 * as a Tri name. EcranRecherche keeps the query text in one state shared with its list, so example
 * and related-question links rewrite the query, and both the local search and the delayed engine
 * lookup rerun from that text. Both screens draw rows through ligneModele and open a model's sheet
 * by navigating to "fiche:" plus its id.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.Favoris
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.Palier
import com.dortatec.app.logique.Empreinte
import com.dortatec.app.logique.Format
import com.dortatec.app.logique.Francais
import com.dortatec.app.logique.Machines
import com.dortatec.app.logique.MoteurRecherche
import com.dortatec.app.logique.MoteurRecherche.Reponse
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.BoutonIcone
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.LigneClassement
import com.dortatec.app.ui.composants.LigneVue
import com.dortatec.app.ui.composants.MARGE_BASSE
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.composants.Rafraichissable
import com.dortatec.app.ui.theme.CaseCoche
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte
import kotlinx.coroutines.delay

/** Construit la ligne de liste d'un modele (score, intervalle, trace des taches, couverture). */
fun ligneModele(m: Modele, detail: String? = null): LigneVue {
    // Empreinte.trace gets one nullable score per task, so tasks without a score stay null
    // entries; its d and trous go to the row unchanged.
    val t = Empreinte.trace(m.taches.map { it?.score })
    val g = m.general
    // A model with no general result is drawn at 50.0 for score, low and high bounds and is
    // provisional because its rank is then null; a model with a general result but a null rank is
    // provisional too.
    return LigneVue(
        id = m.id, nom = m.nom, editeur = m.editeur, pays = m.pays, rang = g?.rang,
        score = g?.score ?: 50.0, bas = g?.bas ?: 50.0, haut = g?.haut ?: 50.0,
        provisoire = g?.rang == null, nouveau = m.nouveau, couverture = m.couverture,
        d = t.d, trous = t.trous, ouvert = m.ouvert, detail = detail,
    )
}

/**
 * Liste des modeles notes de l'edition, filtree (poids, favoris, machine, nouveaux, editeur)
 * et triee par score, date de sortie ou nom.
 */
@Composable
fun EcranModeles(selection: String?) {
    val ui = LocalUi.current
    val edition = ui.edition
    val nomEdition = edition.edition
    // The stored sort is a Tri constant name; an empty or unknown name makes valueOf throw, and
    // runCatching turns that into Score, so a stale setting falls back to the score order.
    val tri = runCatching { Tri.valueOf(ui.nav.triModeles) }.getOrDefault(Tri.Score)
    // Weight filter key, one of "tous", "ouverts" or "fermes", the same keys as nbPoids and
    // ChoixPoids; these filter states survive configuration changes but belong to this screen
    // only.
    val poids = rememberSaveable { mutableStateOf("tous") }
    val favoris = rememberSaveable { mutableStateOf(false) }
    val nouveaux = rememberSaveable { mutableStateOf(false) }
    val editeur = rememberSaveable { mutableStateOf<String?>(null) }
    // Editeurs non vides, du plus represente au moins represente.
    val editeurs = remember(nomEdition) {
        // Recomputed only when the edition name changes; blank editors are dropped after counting,
        // so none reaches the menu, where the empty id means all.
        edition.modeles.groupingBy { it.editeur }.eachCount()
            .entries.sortedByDescending { it.value }.map { it.key }.filter { it.isNotBlank() }
    }
    val surMaMachine = rememberSaveable { mutableStateOf(false) }
    // palier only feeds the machine chip label; it is null when no tier has the id saved in
    // settings, and the label then falls back to the formatted maMachineGo value.
    val palier = edition.machines.paliers.find { it.id == ui.reglages.maMachinePalier }
    // A null utile hides the machine chip and lets every model through tientSurMaMachine even if
    // the saved switch is still on.
    val utile = ui.reglages.maMachineGo

    // Nombre de modeles notes pour chaque filtre de poids.
    val avecScore = remember(nomEdition) { edition.modeles.filter { it.general != null } }
    // Counts cover only models with a general result and ignore every other filter. A model whose
    // ouvert is null counts in "tous" only: with 10 rated models, 6 open, 3 closed and 1 unknown,
    // the segments read 10, 6 and 3.
    val nbPoids = remember(avecScore) { mapOf(
        "tous" to avecScore.size,
        "ouverts" to avecScore.count { it.ouvert == true },
        "fermes" to avecScore.count { it.ouvert == false },
    ) }

    val favorisSet = ui.reglages.favoris
    // The keys list every input of the filters and the sort; the edition is keyed by its name
    // only, so a new Edition object with the same name reuses the previous list.
    val liste = remember(
        nomEdition,
        tri,
        poids.value,
        favoris.value,
        nouveaux.value,
        editeur.value,
        favorisSet,
        surMaMachine.value,
        utile,
    ) {
        val p = poids.value
        val f = favoris.value
        val n = nouveaux.value
        val e = editeur.value
        val filtres = edition.modeles
            .filter { it.general != null }
            .filter {
                // Any weight key outside the three known ones empties the list instead of showing
                // all models.
                when (p) {
                    "tous" -> true
                    "ouverts" -> it.ouvert == true
                    "fermes" -> it.ouvert == false
                    else -> false
                }
            }
            .filter { Favoris.garde(it.id, ui.reglages.favoris, f) }
            .filter { tientSurMaMachine(utile, surMaMachine, it) }
            .filter { !n || it.nouveau }
            .filter { e == null || it.editeur == e }
        when (tri) {
            // Models not flagged historique come first, since false orders before true, then
            // scores run high to low through the negation; scores 80 and 70 plus a historique 90
            // give 80, 70, 90.
            Tri.Score -> filtres.sortedWith(
                compareBy({ it.general?.historique == true }, { -(it.general?.score ?: 0.0) })
            )
            // Dates are compared as strings, greatest text first; a missing date becomes the empty
            // string and sinks to the end.
            Tri.Recents -> filtres.sortedByDescending { it.dateSortie ?: "" }
            // Names follow the French collation from Francais rather than plain string order.
            Tri.Nom -> filtres.sortedWith(java.util.Comparator { a, b -> Francais.ordreFrancais.compare(a.nom, b.nom) })
        }
    }

    // ecranModelesContenu is a BoxScope extension, so it can only be called inside a lambda that
    // provides BoxScope, here the content of Rafraichissable.
    Rafraichissable { ecranModelesContenu(ui, liste, edition, poids, nbPoids, utile, palier, surMaMachine, tri, editeur, editeurs, nouveaux, favoris, selection) }
}

// En-tête de la liste des modèles : résumé, choix du poids, filtre machine,
// tri, éditeur et puces des nouveaux et des modèles suivis.
@Composable
private fun LazyItemScope.EnteteModeles(
    liste: List<*>,
    e: Edition,
    utile: Double?,
    palier: Palier?,
    surMaMachine: MutableState<Boolean>,
    nbPoids: Map<String, Int>,
    poids: MutableState<String>,
    tri: Tri,
    ui: Ui,
    editeurs: List<String>,
    editeur: MutableState<String?>,
    nouveaux: MutableState<Boolean>,
    favoris: MutableState<Boolean>,
) {
    Column {
        // Only the size of liste is read; the total counts every model of the edition, rated or
        // not, so it can exceed the "tous" segment.
        Paragraphe(
            "${Format.entier(liste.size.toLong())} modèles affichés sur les ${Format.entier(e.modeles.size.toLong())} du classement du ${Format.dateLongue(e.date)}.",
            Modifier.padding(horizontal = 16.dp),
            QI.encre2,
            13,
        )
        // Étroit si le panneau fait moins de 380 dp ou si le texte est agrandi.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // A 400 dp panel at font scale 1.3 is still narrow, while a 380 dp panel at scale 1.0
            // is not.
            val etroit = maxWidth < 380.dp || LocalDensity.current.fontScale >= 1.3f
            SingleChoiceSegmentedButtonRow(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                ChoixPoids(nbPoids, poids, etroit)
            }
        }
        // The machine chip appears only when maMachineGo is set; its on or off state is kept even
        // while the chip is hidden.
        if (utile != null) {
            Puce(
                "Seulement ceux qui tournent sur ma machine (${palier?.court ?: Format.go(utile)})",
                active = surMaMachine.value,
                surClic = { surMaMachine.value = !surMaMachine.value },
                modifier = Modifier.padding(horizontal = 16.dp),
                lignes = 2,
            )
        }
        // Une seule range de puces : tri, éditeur, nouveaux, suivis.
        // Défilement horizontal.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The menu writes the Tri constant name into ui.nav, which EcranModeles parses back
            // with valueOf on the next composition.
            Menu(
                nom = "Tri : ${tri.nom}",
                actif = true,
                choix = Tri.entries.map { it.name to it.nom },
                surChoix = { ui.nav.triModeles = it },
            )
            // The "Tous" choice carries an empty id, turned back into null by ifBlank; it cannot
            // clash with an editor because blank editors were removed from editeurs.
            Menu(
                nom = editeur.value ?: "Éditeur",
                actif = editeur.value != null,
                choix = listOf("" to "Tous") + editeurs.map { it to it },
                surChoix = { editeur.value = it.ifBlank { null } },
            )
            Puce("Seulement les nouveaux", nouveaux.value, surClic = { nouveaux.value = !nouveaux.value })
            // The count in the label is the size of the followed set in settings, whether or not
            // those models are rated or visible.
            Puce(
                if (ui.reglages.favoris.isEmpty()) {
                    "Seulement les modèles suivis"
                } else {
                    "Seulement les modèles suivis (${ui.reglages.favoris.size})"
                },
                favoris.value,
                surClic = { favoris.value = !favoris.value },
            )
        }
    }
}

// Lecture et écriture des états de l'écran.

private fun lirePoids(poids: MutableState<String>) = poids.value

private fun ecrirePoids(poids: MutableState<String>, v: String) { poids.value = v }

private fun lireFavoris(favoris: MutableState<Boolean>) = favoris.value

private fun ecrireFavoris(favoris: MutableState<Boolean>, v: Boolean) { favoris.value = v }

private fun lireNouveaux(nouveaux: MutableState<Boolean>) = nouveaux.value

private fun ecrireNouveaux(nouveaux: MutableState<Boolean>, v: Boolean) { nouveaux.value = v }

private fun lireEditeur(editeur: MutableState<String>) = editeur.value

private fun ecrireEditeur(editeur: MutableState<String>, v: String) { editeur.value = v }

private fun lireSurMaMachine(surMaMachine: MutableState<Boolean>) = surMaMachine.value

private fun ecrireSurMaMachine(surMaMachine: MutableState<Boolean>, v: Boolean) { surMaMachine.value = v }

/** Le modèle passe-t-il le filtre « sur ma machine » ? Vrai si le filtre est coupé ou si le
 *  poids utile manque ; sinon le calcul est délégué à [Machines]. */
private fun tientSurMaMachine(utile: Double?, surMaMachine: MutableState<Boolean>, m: Modele): Boolean =
    !lireSurMaMachine(surMaMachine) || utile == null || Machines.tientSur(m, utile)

/** Contenu de l'écran des modèles : la barre, les filtres, puis la liste. */
@Composable
internal fun BoxScope.ecranModelesContenu(
    ui: Ui, liste: List<Modele>, e: Edition, poids: MutableState<String>, nbPoids: Map<String, Int>,
    utile: Double?, palier: Palier?, surMaMachine: MutableState<Boolean>, tri: Tri,
    editeur: MutableState<String?>, editeurs: List<String>,
    nouveaux: MutableState<Boolean>, favoris: MutableState<Boolean>,
    selection: String?,
) {
    // The list scroll state is looked up from ui.defil under the "modeles" key; the search action
    // navigates to the "recherche" route.
    EcranGrandeBarre(
        titre = "Modèles",
        etat = ui.defil.liste("modeles"),
        rafraichissable = true,
        actions = { BoutonIcone(
            "ui_loupe",
            description = "Rechercher un modèle",
            surClic = { ui.nav.va("recherche") }) },
        marges = PaddingValues(bottom = MARGE_BASSE),
    ) {
        // Les filtres, en tête de la liste.
        item(key = "filtres") {
            // The header is itself a lazy item keyed "filtres", so it scrolls away with the rows.
            EnteteModeles(liste, e, utile, palier, surMaMachine, nbPoids, poids, tri, ui, editeurs,
                editeur, nouveaux, favoris)
        }
        if (liste.isEmpty()) item(key = "vide") {
            // The text depends only on whether the followed filter is on, not on which filter
            // emptied the list.
            val message =
                if (lireFavoris(favoris)) "Vous ne suivez encore aucun modèle. Touchez l'étoile en haut d'une fiche, ou appuyez longuement sur une ligne, pour en suivre un."
                else "Aucun modèle ne correspond à ces filtres. Retirez-en un pour en voir plus."
            Paragraphe(texte = message, modifier = Modifier.padding(16.dp))
        }
        // Row keys are model ids, so ids must be unique within liste and differ from "filtres" and
        // "vide", since lazy list keys must not repeat.
        items(liste, key = { it.id }) { m ->
            // Appui sur la ligne : la fiche.
            val appui = { ui.nav.va("fiche:${m.id}") }
            // The row is highlighted when its id equals the selection given by the caller.
            LigneClassement(ligneModele(m), selectionnee = m.id == selection, surClic = appui)
        }
    }
}

/** Segments du filtre (tous / ouverts / fermés) avec le nombre de modèles de chacun ; en mode étroit, libellé et nombre sur deux lignes. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ChoixPoids(nbPoids: Map<String, Int>, poids: MutableState<String>, etroit: Boolean) {
    // The keys must match the values lirePoids returns and the keys of nbPoids. List order sets
    // segment order, and itemShape(i, options.size) rounds only the outer corners of the first and
    // last segments.
    val options = listOf("tous" to "Tous", "ouverts" to "Ouverts", "fermes" to "Fermés")
    // Selection is read from poids on each composition, and a click writes the segment key back,
    // which changes a key of the remember block in EcranModeles.
    options.forEachIndexed { i, (cle, label) ->
        val selectionne = lirePoids(poids) == cle
        SegmentedButton(selected = selectionne, onClick = { ecrirePoids(poids, cle) },
            shape = SegmentedButtonDefaults.itemShape(i, options.size),
            colors = SegmentedButtonDefaults.colors(
                activeContainerColor = QI.jaune, activeContentColor = QI.encre,
                activeBorderColor = QI.encre, inactiveContainerColor = QI.papier,
                inactiveContentColor = QI.encre, inactiveBorderColor = QI.encre),
            border = BorderStroke(1.5.dp, QI.encre),
            // Libellé et nombre de modèles annoncés ensemble.
            modifier = Modifier.semantics { contentDescription = "$label, ${nbPoids[cle]} modèles" },
            // Case à cocher seulement hors mode étroit.
            icon = {
                if (!etroit) CaseCoche(selectionne)
            },
            label = {
                if (etroit) {
                    // Libellé en haut, nombre en dessous.
                    Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        // With wrapping off and one line, a label too long for a narrow segment is
                        // clipped instead of breaking.
                        Text(label, style = Texte.gras.copy(fontSize = 13.sp), softWrap = false, maxLines = 1)
                        Text(nbPoids[cle].toString(), style = Texte.legende.copy(fontSize = 12.sp), maxLines = 1)
                    }
                } else {
                    // Libellé et nombre sur une seule ligne.
                    Text("$label ${nbPoids[cle]}", style = Texte.gras.copy(fontSize = 13.sp), softWrap = false, maxLines = 1)
                }
            })
    }
}

internal fun getMenuSuivi(menuSuivi: MutableState<Boolean>) = menuSuivi.value

internal fun setMenuSuivi(menuSuivi: MutableState<Boolean>, value: Boolean) { menuSuivi.value = value }

// A puce that opens a dropdown list of choices and reports the id of the chosen one.
@Composable
private fun Menu(nom: String, actif: Boolean, choix: List<Pair<String, String>>, surChoix: (String) -> Unit) {
    // The open flag is local to each menu instance and not saved, so an open menu closes after a
    // configuration change.
    var ouvert by remember { mutableStateOf(false) }
    Box {
        // Tapping the chip only opens the menu; a choice is applied from an item.
        Puce(nom, active = actif, menu = true) { ouvert = true }
        // Dismissing, for example by tapping outside, closes the menu without calling surChoix.
        DropdownMenu(
            expanded = ouvert,
            onDismissRequest = { ouvert = false },
            containerColor = QI.papier,
        ) {
            // Each pair is id to label: the id goes to surChoix and only the label is shown.
            choix.forEach { (id, libelle) ->
                DropdownMenuItem(
                    text = { Text(libelle, style = Texte.corps) },
                    onClick = {
                        surChoix(id)
                        ouvert = false
                    },
                )
            }
        }
    }
}

/**
 * Search screen: a full-height search bar, always expanded, whose list shows local model matches
 * plus an answer from MoteurRecherche; any request to collapse navigates back.
 */
@Composable
fun EcranRecherche(selection: String?) {
    val ui = LocalUi.current
    // The state holder itself is passed to contenuListe, so that list can also change the
    // query. rememberSaveable keeps the text across configuration changes.
    val q = rememberSaveable { mutableStateOf("") }
    var query by q
    val edition = ui.edition.edition
    // Local matches are recomputed on each change of query or edition name and capped at 60 rows,
    // so the header count is at most 60.
    val resultats = remember(query, edition) { chercheModeles(ui.edition.modeles, query).take(60) }
    val ctx = LocalContext.current
    val reponse = remember { mutableStateOf<Reponse?>(null) }
    val exemples = remember { mutableStateOf(listOf<String>()) }
    // Examples load once per entry into the screen; until they arrive the list shows none.
    LaunchedEffect(Unit) { exemples.value = MoteurRecherche.exemples(ctx) }
    // Keyed on query, so each keystroke cancels the lookup still waiting in delay; typing three
    // letters within 220 ms queries the engine only for the full text. A blank query clears the
    // answer at once, while a non-blank one leaves the previous answer shown until the new one
    // arrives.
    LaunchedEffect(query) {
        if (query.isBlank()) { reponse.value = null; return@LaunchedEffect }
        // Laisse la saisie se poser avant d'interroger le moteur.
        delay(220)
        reponse.value = MoteurRecherche.cherche(ctx, query)
    }
    val focus = remember { FocusRequester() }
    // requestFocus throws when the requester is not yet attached to a node; runCatching drops that
    // and the field simply stays unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // The top padding is the status bar inset, so the search bar starts below it.
    Column(Modifier.fillMaxSize().background(QI.kraft).padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding())) {
        // The bar is pinned expanded; field and bar both treat a collapse request as going back,
        // and onSearch does nothing because results follow the text as it is typed.
        SearchBar(
            inputField = {
                SearchBarDefaults.InputField(
                    query = query, onQueryChange = { query = it }, onSearch = { }, expanded = true,
                    onExpandedChange = { if (!it) ui.nav.retour() },
                    modifier = Modifier.focusRequester(focus),
                    placeholder = { Text("Rechercher") },
                    leadingIcon = { BoutonIcone("ui_retour", "Retour", trait = 2.4f, surClic = { ui.nav.retour() }) },
                    trailingIcon = {
                        if (query.isNotEmpty()) BoutonIcone("ui_fermer", "Effacer", surClic = { query = "" })
                        else Picto("ui_loupe", taille = 22.dp)
                    },
                )
            },
            expanded = true, onExpandedChange = { if (!it) ui.nav.retour() },
            colors = SearchBarDefaults.colors(QI.papier, QI.encre),
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 100.dp),
            ) {
                // contenuListe reads the query, examples and answer states while building items,
                // so a change in any of them rebuilds the list.
                contenuListe(resultats, q, exemples, reponse, selection, ui)
            }
        }
    }
    Spacer(Modifier.width(0.dp))
}

/** Contenu de la liste de recherche : exemples, réponse, en-tête puis modèles. */
private fun LazyListScope.contenuListe(
    resultats: List<Modele>,
    q: MutableState<String>,
    exemples: MutableState<List<String>>,
    reponse: MutableState<MoteurRecherche.Reponse?>,
    selection: String?,
    ui: Ui
) {
    // Questions exemples : un tap les place dans la boîte de question.
    if (q.value.isBlank() && exemples.value.isNotEmpty()) {
        // Examples show only on an empty query once loaded; tapping one writes it into q, which
        // reruns both the local search and the engine lookup.
        item(key = "exemples") {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(8.dp)
            ) {
                Text("Par exemple", style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold))
                for (e in exemples.value) {
                    LienFleche(Format.typo(e)) { q.value = e }
                }
            }
        }
    }
    // La réponse à la question, en tête de liste.
    reponse.value?.let { r -> item(key = "reponse") { ReponseQuestion(r) { q.value = it } } }

    item {
        // A blank query shows a fixed caption; otherwise the count takes a plural s only above
        // one, so 0 and 1 read "0 modèle" and "1 modèle" and 2 reads "2 modèles".
        val s = if (q.value.isBlank()) "Les mieux classés"
                else "${resultats.size} modèle" + (if (resultats.size > 1) "s" else "")
        Text(
            s, style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold),
            modifier = Modifier.padding(8.dp)
        )
    }

    // Rows open the model's sheet; their keys are ids, which must be unique among the results.
    items(resultats, key = { it.id }) { m ->
        LigneClassement(ligneModele(m), selectionnee = m.id == selection) { ui.nav.va("fiche:${m.id}") }
    }

    // The empty message needs a non-blank query, so an empty result on a blank query shows only
    // the caption.
    if (q.value.isNotBlank() && resultats.isEmpty()) {
        item { AucunResultat() }
    }
}

// Message affiché quand la question ne donne aucun modèle.
@Composable
private fun AucunResultat() {
    // Fixed content; it receives nothing about the query that failed.
    Column(
        modifier = Modifier.padding(16.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("🤝", fontSize = 40.sp)
        Text("Rien trouvé", style = Texte.titre(18))
        Text(
            "Même si vous avez oublié les accents ou quelques lettres, j'essaie. " +
            "Vous pouvez seulement saisir une partie du nom du modèle, ou son éditeur. " +
            "Vous pouvez aussi essayer un autre mot-clé, parcourir une catégorie " +
            "depuis l'accueil, ou simplement réessayer avec moins de précision. 🌎",
            style = Texte.legende,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Renders an engine answer: an optional answer card, up to five groups of non-model results and
 * related questions whose taps go to surQuestion.
 */
@Composable
private fun ReponseQuestion(r: MoteurRecherche.Reponse, surQuestion: (String) -> Unit) {
    val ui = LocalUi.current
    Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Page de réponse à cette question, s'il y en a une
        val page = r.analyse?.takeIf { r.question || it.phrase != null }
        // A page is shown when the engine flags the text as a question or the analysis has a
        // phrase; an analysis with neither is dropped.
        if (page != null) {
            // Card and link paths are relative and are joined to the site base before
            // ui.actions.lien opens them.
            Fiche(Modifier.fillMaxWidth(), 4.dp, 2.dp, QI.papier, onClick = { ui.actions.lien("https://appli.example${page.page}") }, descriptionClic = "ouvrir la réponse") {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("LA RÉPONSE DE L'ASSISTANT", style = Texte.titre(12).copy(color = QI.encre2))
                    Text(Format.typo(page.titre), style = Texte.titre(18))
                    page.phrase?.let { Paragraphe(Format.typo(it)) }
                    page.liens.forEach { lien ->
                        LienFleche(lien.n) { ui.actions.lien("https://appli.example${lien.u}") }
                    }
                }
            }
        }

        // Résultats groupés, sans les modèles
        r.groupes.filter { it.type != "modele" }.take(5).forEach { g ->
            Text(g.libelle, style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold), modifier = Modifier.padding(start = 8.dp, top = 4.dp))
            // Each group shows at most four results; a target starting with "http" is opened as
            // is, any other gets the site base prepended.
            g.resultats.take(4).forEach { res ->
                Column(Modifier.fillMaxWidth().clickable { ui.actions.lien(if (res.u.startsWith("http")) res.u else "https://appli.example${res.u}") }.padding(horizontal = 8.dp, vertical = 6.dp)) {
                    Text(Format.typo(res.n), style = Texte.gras)
                    // The second line appears only when the result has an s text.
                    res.s?.let { Text(Format.typo(it), style = Texte.petit.copy(color = QI.encre2)) }
                }
            }
        }

        // Questions liées : un clic passe la question à surQuestion
        if (r.liees.isNotEmpty()) {
            Text("Questions liées", style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold), modifier = Modifier.padding(start = 8.dp, top = 4.dp))
            // The raw question goes to surQuestion while only the display passes through
            // Format.typo; contenuListe writes it into q, which reruns the search.
            r.liees.forEach { q -> Box(Modifier.padding(horizontal = 8.dp)) { LienFleche(Format.typo(q)) { surQuestion(q) } } }
        }
    }
}
