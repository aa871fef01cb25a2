package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import com.dortatec.app.logique.MoteurRecherche
import com.dortatec.app.logique.MoteurRecherche.Reponse
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.BoutonIcone
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import kotlinx.coroutines.delay

@Composable
fun EcranRecherche(selection: String) {
    val ui = LocalUi.current
    // The state holder itself is passed to ecranRechercheListe, so that list can also change the
    // query. rememberSaveable keeps the text across configuration changes.
    val q = rememberSaveable { mutableStateOf("") }
    var query by q
    val edition = ui.edition.edition
    // Recomputed only when the query or the edition changes, and capped at 60 matches to keep the
    // list short.
    val resultats = remember(query, edition) { chercheModeles(ui.edition.modeles, query).take(60) }
    val ctx = LocalContext.current
    var reponse by remember { mutableStateOf<Reponse?>(null) }
    var exemples by remember { mutableStateOf(listOf<String>()) }
    // Examples load once per entry into the screen, not per query.
    LaunchedEffect(Unit) { exemples = MoteurRecherche.exemples(ctx) }
    // Each keystroke restarts this effect and cancels the pending delay, so only a query left
    // unchanged for 220 ms reaches MoteurRecherche.cherche.
    LaunchedEffect(query) {
        // A blank query clears the answer so results from an earlier query never show under the
        // examples.
        if (query.isBlank()) { reponse = null; return@LaunchedEffect }
        // Laisse la saisie se poser avant d'interroger le moteur.
        delay(220)
        reponse = MoteurRecherche.cherche(ctx, query)
    }
    val focus = remember { FocusRequester() }
    // requestFocus can throw if the focus requester is not yet attached to the field, so a failure
    // only skips autofocus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Only the top inset is padded, so the list can run under the bottom bar, which the 100 dp
    // bottom padding offsets.
    Column(Modifier.fillMaxSize().background(QI.Kraft).padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding())) {
        // The bar is always expanded, so any request to collapse it is treated as leaving the
        // screen.
        SearchBar(
            inputField = {
                SearchBarDefaults.InputField(
                    query = query, onQueryChange = { query = it }, onSearch = { }, expanded = true,
                    onExpandedChange = { if (!it) ui.nav.retour() },
                    modifier = Modifier.focusRequester(focus),
                    placeholder = { Text("Rechercher") },
                    leadingIcon = { BoutonIcone("ui_retour", "Retour", onClic = { ui.nav.retour() }, echelle = 2.4f) },
                    trailingIcon = {
                        if (query.isNotEmpty()) BoutonIcone("ui_fermer", "Effacer", onClic = { query = "" })
                        else Picto("ui_loupe", tailleDp = 22.dp)
                    },
                )
            },
            expanded = true, onExpandedChange = { if (!it) ui.nav.retour() },
            colors = SearchBarDefaults.colors(QI.Papier, QI.Encre),
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 100.dp),
            ) {
                // With a blank query the examples replace all results, and tapping one fills the
                // query with it.
                if (query.isBlank()) {
                    item {
                        PageTitre("Recherche", "Par son nom de modèle ou par ce qu'il décrit en français.", Modifier.padding(top = 4.dp, bottom = 2.dp))
                        Text("Exemples", style = MaterialTheme.typography.titleSmall, color = QI.Ecorce,
                            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                    }
                    items(exemples) { e ->
                        ZoneTactile(onClick = { query = e }) {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Picto("ui_mot", tailleDp = 18.dp); Spacer(Modifier.width(10.dp))
                                Text(e, style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                    }
                } else {
                    when (val r = reponse) {
                        // Null and Cherche share the placeholder. During the delay for an edited
                        // query, the previous non-null answer stays on screen until the new one
                        // arrives.
                        null, is Reponse.Cherche -> item {
                            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Picto("ui_loupe", tailleDp = 18.dp); Text("  Réflexion…", color = QI.Ecorce)
                            }
                        }
                        is Reponse.Contenu -> {
                            if (r.propositions.isNotEmpty()) {
                                item { Text("Le dossier a vu…", style = MaterialTheme.typography.labelLarge, color = QI.Ecorce,
                                    modifier = Modifier.padding(12.dp, top = 12.dp, bottom = 4.dp)) }
                                items(r.propositions) { p ->
                                    CarteEcor(Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = 8.dp)) {
                                        Column(Modifier.padding(10.dp)) {
                                            Text(p.texte, style = MaterialTheme.typography.bodyMedium)
                                            Text(p.ou, style = MaterialTheme.typography.labelSmall, color = QI.Ecorce)
                                        }
                                    }
                                }
                            }
                            if (r.passages.isNotEmpty()) {
                                item { Text("Extraits", style = MaterialTheme.typography.labelLarge, color = QI.Ecorce,
                                    modifier = Modifier.padding(12.dp, top = 12.dp, bottom = 4.dp)) }
                                items(r.passages) { p ->
                                    CarteEcor(Modifier.fillMaxWidth().padding(vertical = 3.dp, horizontal = 8.dp)) {
                                        Column(Modifier.padding(10.dp)) {
                                            Text(p.texte, style = MaterialTheme.typography.bodySmall)
                                            Text("${p.ou}  ·  ${p.source}", style = MaterialTheme.typography.labelSmall, color = QI.Ecorce)
                                        }
                                    }
                                }
                            }
                            // Shown only when the engine answered but found neither propositions
                            // nor passages.
                            if (r.propositions.isEmpty() && r.passages.isEmpty())
                                item { Text("Rien d'évident dans le contenu décorti (les PDF scannés ne sont pas lus).",
                                    modifier = Modifier.padding(12.dp), color = QI.Ecorce) }
                        }
                    }
                    // The name matches are listed after the engine's answer, below the
                    // placeholder, propositions and passages.
                    ecranRechercheListe(resultats, q, reponse, selection, ui, this)
                }
            }
        }
    }
    Spacer(Modifier.width(0.dp))
}
