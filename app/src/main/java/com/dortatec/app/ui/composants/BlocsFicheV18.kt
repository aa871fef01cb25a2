/*
 * Compose blocks for a model's detail sheet: follow controls, the estimated potential, where to
 * use the model, what it costs, and a dropdown follow menu. Each block reads shared screen state
 * from LocalUi: the favourites and followed publishers in settings, the current edition,
 * navigation and link actions. Follow toggles are suspend calls to App.instance.reglages, launched
 * in a coroutine scope tied to the composable. Labels and fills are recomputed from ui.reglages on
 * each composition. Several blocks return early and draw nothing when their data is missing.
 */
package com.dortatec.app.ui.composants

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.App
import com.dortatec.app.donnees.AbonnementsFichier
import com.dortatec.app.donnees.Modele
import com.dortatec.app.donnees.SourceReprise
import com.dortatec.app.logique.Aujourdhui
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.Texte
import kotlinx.coroutines.launch
import java.util.Locale

/** Suivi du modèle et de son éditeur, avec un accès à "Mes alertes". */
@Composable
fun BlocSuivre(m: Modele) {
    // The follow state of the model and of its publisher is read from settings on each
    // composition, so the labels follow whatever ui.reglages currently holds.
    val ui = LocalUi.current
    val scope = rememberCoroutineScope()
    val suivi = m.id in ui.reglages.favoris
    // A blank publisher becomes null. No publisher action is then drawn, and editeurSuivi stays
    // false.
    val editeur = m.editeur.takeIf { it.isNotBlank() }
    val editeurSuivi = editeur != null && editeur in ui.reglages.editeursSuivis
    // A followed model gets the survol background instead of papier. This makes the followed state
    // visible on the card itself.
    Fiche(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp),
        bordure = 1.5.dp,
        fond = if (suivi) QI.survol else QI.papier,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) lets the follow actions wrap onto new lines within the remaining width,
            // while the alerts bell keeps its place at the end of the row.
            FlowRow(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                val libModele = if (suivi) "Mod\u00e8le suivi" else "Suivre ce mod\u00e8le"
                // The toggle is a suspend function, so it is launched in the remembered scope.
                // That scope is cancelled when this block leaves the composition.
                ActionSuivi(libModele, "ui_favori", suivi, if (suivi) "suivi" else "pas suivi") { scope.launch { basculeFavoriModele(m) } }
                if (editeur != null) {
                    val libEditeur = if (editeurSuivi) "$editeur suivi" else "Suivre $editeur"
                    // The publisher action shows the check icon only when the publisher is
                    // followed. plein stays false, so the icon is never filled.
                    ActionSuivi(libEditeur, if (editeurSuivi) "ui_coche" else null, etat = if (editeurSuivi) "suivi" else "pas suivi") { scope.launch { basculeEditeurSuivi(editeur) } }
                }
            }
            // Opens the "suivis" destination through the shared navigator.
            BoutonIcone("ui_cloche", "Mes alertes") { ui.nav.va("suivis") }
        }
    }
}

/** Action de suivi cliquable : picto facultatif et libellé, avec l'état annoncé à l'accessibilité. */
@Composable
private fun ActionSuivi(texte: String, picto: String? = null, plein: Boolean = false, etat: String? = null, surClic: () -> Unit) {
    // The 44 dp minimum height gives a usable touch target. Because clickable comes before
    // padding, the padding lies inside the clickable area. The state description is set only when
    // etat is non-null.
    Row(
        Modifier.heightIn(min = 44.dp).clickable(role = Role.Button, onClick = surClic)
            .semantics { etat?.let { stateDescription = it } }
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // plein fills the icon with yellow. Otherwise no fill colour is passed.
        if (picto != null) Picto(picto, taille = 18.dp, remplissage = if (plein) QI.jaune else null)
        Text(texte, style = Texte.gras.copy(fontSize = 14.sp))
    }
}

/** Potentiel estimé du modèle : palier, axes, premières utilisations et lien vers la méthode. */
@Composable
fun BlocPotentiel(m: Modele) {
    // Nothing is drawn when the model has no potential.
    val p = m.potentiel ?: return
    val ui = LocalUi.current
    val marque = QI.jaune
    FicheAOnglet(
        "Potentiel VALMIRA",
        marque,
        Modifier.padding(start = 16.dp, top = 26.dp, end = 16.dp),
        margeHaut = 4.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The tier name takes the remaining width and is marked as a heading, which keeps
                // the stamp pinned to the right.
                Text(Format.typo(p.palierNom), style = Texte.titre(20), modifier = Modifier.weight(1f).semantics { heading() })
                Tampon("Estimation", QI.encre, rotation = -4f, couleurTexte = marque)
            }
            // Each axis gives an uppercase title line followed by its sentence. Locale.ROOT keeps
            // the uppercasing independent of the device language.
            p.axes.forEach { axe ->
                Text("${axe.titre.uppercase(Locale.ROOT)} \u00b7 ${Format.typo(axe.valeur)}", style = Texte.titre(13))
                Paragraphe(Format.typo(axe.phrase), taille = 13)
            }
            // Each entry of premieres becomes its own bullet paragraph.
            p.premieres.forEach { Paragraphe("\u2022 " + Format.typo(it), taille = 13) }
            LienFleche("Comment on l'estime") { ui.actions.lien(p.page) }
        }
    }
}

/** Où utiliser le modèle : une fiche par offre, avec la disponibilité en France quand le fichier des abonnements est chargé. */
@Composable
fun BlocOuUtiliser(m: Modele) {
    // The block is skipped entirely when there are no offers.
    if (m.ouUtiliser.isEmpty()) return
    val ui = LocalUi.current
    val edition = ui.edition.edition
    // The subscriptions file loads asynchronously and loads again whenever the edition changes. ab
    // is null until the load sets it, and it stays null if the repository returns null.
    val ab by produceState<AbonnementsFichier?>(initialValue = null, edition) {
        value = App.instance.depot.abonnements()
    }
    Column(Modifier.padding(start = 16.dp, top = 26.dp, end = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("O\u00d9 L'UTILISER", style = Texte.titre(18), modifier = Modifier.semantics { heading() })
        m.ouUtiliser.forEach { lig ->
            // Appariement par id d'assistant.
            val ligneAb = ab?.assistants?.firstOrNull { it.id == lig.assistantId }
            // Tapping opens pageAbonnement, then page if that is null, then a fixed fallback
            // address.
            Fiche(
                Modifier.fillMaxWidth(),
                bordure = 1.5.dp,
                onClick = { ui.actions.lien(lig.pageAbonnement ?: lig.page ?: "https://valmira.example/abonnements/") },
                descriptionClic = "voir l'abonnement",
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // gratuit == true takes priority over any price. With neither a free flag nor
                    // a price, the text is null and is dropped from the joined line below.
                    val prixTexte = when {
                        lig.gratuit == true -> "gratuit"
                        lig.prix != null -> {
                            // Whole amounts get no decimals and others get two. For example, 20.0
                            // % 1.0 is 0.0, so 0 decimals are used; 19.9 % 1.0 is non-zero, so 2
                            // are used.
                            val base = if (lig.prix % 1.0 == 0.0) 0 else 2
                            val montant = Format.decimales(lig.prix, base)
                            // EUR and USD become symbols. Any other code is shown as is, and a
                            // null currency leaves an empty suffix. With aPartir true, 20.0 and
                            // EUR, the text reads "dès", the amount, a narrow no-break space, the
                            // euro sign, then "par mois".
                            val suffDevise = when (lig.devise) {
                                "EUR" -> "\u20AC"
                                "USD" -> "$"
                                else -> lig.devise ?: ""
                            }
                            (if (lig.aPartir == true) "d\u00e8s " else "") + montant + "\u202F" + suffDevise + " par mois"
                        }
                        else -> null
                    }
                    // Assistant, plan and price are joined with middle dots. Any that are null are
                    // skipped, so one present part is shown with no separator.
                    Text(listOfNotNull(lig.assistant, lig.formule, prixTexte).joinToString(" \u00b7 "), style = Texte.gras)
                    lig.acces?.let { Text(Format.typo(it), style = Texte.petit.copy(color = QI.encre2)) }
                    // The France note appears only when an assistant with the same id was found in
                    // the loaded file and has a france value.
                    ligneAb?.france?.let { Paragraphe(Format.typo("En France : $it"), taille = 13) }
                }
            }
        }
        // This note also shows while the file is still loading, because ab starts out null.
        if (ab == null) Paragraphe("La disponibilité en France s'affichera à la prochaine connexion.", couleur = QI.encre2, taille = 12)
    }
}

/** Ce qu'il coûte : prix par l'API, estimation et coût d'une tâche, chacun affiché s'il est connu. */
@Composable
fun BlocCeQuilCoute(m: Modele) {
    val ui = LocalUi.current
    val hypothese = m.prixEstime
    // A task cost with no lines counts as absent.
    val tache = m.coutTache?.takeIf { it.lignes.isNotEmpty() }
    // The card is skipped only when API price, estimate and task cost are all missing.
    if (m.prix == null && hypothese == null && tache == null) return
    FicheAOnglet("Ce qu'il co\u00fbte", QI.cyan, Modifier.padding(start = 16.dp, top = 26.dp, end = 16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            m.prix?.let {
                Text("PAR L'API, LE MILLION DE JETONS", style = Texte.titre(12))
                // Input and output prices are each formatted as euros and joined on a single line.
                Text(Format.typo(Format.euros(it.entree) + " pour le texte envoy\u00e9 \u00b7 " + Format.euros(it.sortie) + " pour le texte re\u00e7u"), style = Texte.gras)
            }
            hypothese?.let {
                // The number of questions comes from the edition's estimate hypothesis. It falls
                // back to 1000 when that hypothesis is absent.
                Text(Format.typo("Estimation : ${it.texte} pour ${Format.entier(ui.edition.prixEstimeHypothese?.questions ?: 1000)} questions par l'API."), style = Texte.corps.copy(fontSize = 14.sp))
                // The method link is shown only when the hypothesis has a non-blank page.
                val pg = ui.edition.prixEstimeHypothese?.page?.takeIf { it.isNotBlank() }
                if (pg != null) LienFleche("Comment on l'estime") { ui.actions.lien(pg) }
            }
            tache?.let {
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("CO\u00DBT D'UNE T\u00C2CHE", style = Texte.titre(12), modifier = Modifier.weight(1f).semantics { heading() })
                    Tampon("Hors du score", QI.encre, rotation = 0f)
                }
                Column {
                    // A cyan rule is drawn before every line except the first, so n lines get n −
                    // 1 separators.
                    it.lignes.forEachIndexed { i, l ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(QI.cyan.copy(alpha = 0.6f)))
                        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Each line's label is built by Aujourdhui.reglage from the line name
                            // and the model name.
                            Text(Aujourdhui.reglage(l.nom, m.nom), style = Texte.corps, modifier = Modifier.weight(1f))
                            Text(Format.typo(l.texte), style = Texte.chiffre(17))
                        }
                    }
                }
                Paragraphe(Format.typo(it.note), couleur = QI.encre2, taille = 12)
                // A missing survey date becomes an empty string. The date text, when present, is
                // prefixed with "relevé le".
                LigneSource(SourceReprise(it.mention, it.lien, it.releve ?: "", it.releveTexte?.let { d -> "relevé le $d" }))
            }
        }
    }
}

/** Menu de suivi : suivre le modèle, suivre son éditeur, et l'entrée "pourquoi" quand elle est fournie. */
@Composable
fun MenuSuivi(
    ouvert: Boolean, id: String, editeur: String?, surFermer: () -> Unit,
    pourquoi: (() -> Unit)? = null,
) {
    val ui = LocalUi.current
    val scope = rememberCoroutineScope()
    // Follow state is looked up by id, because the menu receives only an id and not a Modele.
    val suivi = id in ui.reglages.favoris
    // As in BlocSuivre, a blank publisher is treated as none, and its menu entry is left out.
    val ed = editeur?.takeIf { it.isNotBlank() }
    DropdownMenu(expanded = ouvert, onDismissRequest = surFermer, containerColor = QI.papier) {
        // Each item closes the menu before acting. The toggle then runs asynchronously in the
        // remembered scope.
        DropdownMenuItem(
            text = { Text(if (suivi) "Ne plus suivre" else "Suivre ce mod\u00e8le", style = Texte.corps) },
            onClick = { surFermer(); scope.launch { basculeFavoriMenuSuivi(id) } },
            leadingIcon = { Picto("ui_favori", taille = 20.dp, remplissage = if (suivi) QI.jaune else null) },
        )
        if (ed != null) {
            // The publisher's label switches between "Ne plus suivre" and "Suivre" according to
            // the settings.
            val es = ed in ui.reglages.editeursSuivis
            DropdownMenuItem(
                text = { Text((if (es) "Ne plus suivre " else "Suivre ") + ed, style = Texte.corps) },
                onClick = { surFermer(); scope.launch { basculeEditeurMenuSuivi(ed) } },
            )
        }
        // The "Pourquoi" entry appears only when a callback is supplied. The callback runs
        // synchronously, after the menu is closed.
        if (pourquoi != null) {
            DropdownMenuItem(
                text = { Text("Pourquoi") },
                onClick = { surFermer(); pourquoi() },
            )
        }
    }
}

// Bascule le favori d'un modèle (bloc suivre de la fiche).
suspend fun basculeFavoriModele(m: Modele) = App.instance.reglages.basculeFavori(m.id)

// Bascule le suivi d'un éditeur.
suspend fun basculeEditeurSuivi(editeur: String) =
    App.instance.reglages.basculeEditeur(editeur)

// Bascule le favori d'un modèle (menu suivi).
suspend fun basculeFavoriMenuSuivi(id: String) = App.instance.reglages.basculeFavori(id)

// Bascule le suivi d'un éditeur.
suspend fun basculeEditeurMenuSuivi(ed: String) = App.instance.reglages.basculeEditeur(ed)
