/*
 * Builds the ranking screen: tabs derived from the current edition, the ranking or media file
 * loaded through the repository, and a lazy list of rows. For ranked views, the loaded ranking
 * goes through Classements.classer, then choix (which filter chips are offered), filtrer and
 * groupesVisibles, and each row is turned into a LigneVue by ligneVue. The quality-price view
 * skips that pipeline and maps the loaded rows directly with ligneQualitePrix, while the image and
 * video views hand the list to itemsMedias. The remember keys chain these steps, so changing the
 * view, the edition, « Actuels », the filters or the provisional setting recomputes only the steps
 * that follow. The header menus export the loaded ranking as CSV through exporte.
 */
package com.dortatec.app.ui.ecrans

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.App
import com.dortatec.app.donnees.Classement
import com.dortatec.app.donnees.Edition
import com.dortatec.app.donnees.LigneClassementJson
import com.dortatec.app.donnees.MediasFichier
import com.dortatec.app.logique.Classements
import com.dortatec.app.logique.Empreinte
import com.dortatec.app.logique.Format
import com.dortatec.app.logique.Francais
import com.dortatec.app.partage.Images
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.AideScoreBouton
import com.dortatec.app.ui.composants.BandeauExAequo
import com.dortatec.app.ui.composants.BoutonIcone
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.composants.LigneClassee
import com.dortatec.app.ui.composants.LigneClassement
import com.dortatec.app.ui.composants.LigneVue
import com.dortatec.app.ui.composants.MARGE_BASSE
import com.dortatec.app.ui.composants.MenuSuivi
import com.dortatec.app.ui.composants.OngletsSecondaires
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.PetiteBarre
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.composants.Rafraichissable
import com.dortatec.app.ui.theme.LocalMouvement
import com.dortatec.app.ui.theme.Picto
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/** Les onglets du classement : général, une vue par tâche, puis les vues à part et les médias. */
fun vuesClassement(e: Edition): List<Triple<String, String, Color>> =
    listOf(Triple("general", "Général", QI.papier)) +
        e.ordreTaches.map { id -> Triple(id, e.taches.firstOrNull { it.id == id }?.nom ?: id, QI.tache(id)) } +
        listOf(
            Triple("ouverts", "Ouverts", QI.jaune),
            Triple("locaux", "Chez soi", QI.tache("usage")),
            Triple("qualite-prix", "Qualité-prix", QI.menthe)) +
        listOf(
            Triple("images", "Images", QI.tache("vision")),
            Triple("video", "Vidéo", QI.tache("usage")))

/** Les vues médias n'ont pas de tableau classé. */
fun vueMedias(vue: String): Boolean = vue == "images" || vue == "video"

/**
 * Maps one ranked line to a row. The detail text is set only in the « locaux » view and only when
 * a machine is known, joining editor, machine short name and memory with " · ", for example
 * "Éditeur · machine · 24 Go", or without the last part when the memory text is null.
 */
fun ligneVue(l: Classements.Ligne, vue: String): LigneVue {
    val m = l.modele
    // Missing task results are passed as null rather than dropped, so each score keeps its
    // position in the task order; the trace supplies the d and trous values used by the row.
    val t = Empreinte.trace(m.taches.map { it?.score })
    // Chez soi : la machine nécessaire, et la mémoire si elle est connue.
    val detail = if (vue == "locaux") l.machine?.let { machine ->
        "${m.editeur} · ${machine.court}" + (l.memoireTexte?.let { " · $it" } ?: "")
    } else null
    // LigneVue is filled positionally, so the argument order must follow its constructor; only
    // detail is passed by name.
    return LigneVue(m.id, m.nom, m.editeur, m.pays, l.rang, l.score, l.bas, l.haut, l.provisoire, m.nouveau,
        m.couverture, t.d, t.trous, m.ouvert, l.exAequo, detail)
}

/**
 * Builds a row from a quality-price JSON line, looking up the edition model with the same id for
 * the country, the « new » flag, the openness and the footprint.
 */
fun ligneQualitePrix(e: Edition, l: LigneClassementJson): LigneVue {
    val m = e.modeles.firstOrNull { it.id == l.id }
    // Sans modèle connu, une empreinte vide de dix tâches.
    val t = Empreinte.trace(m?.taches?.map { it?.score } ?: List<Double?>(10) { null })
    // A line without rank is marked provisional. « Nouveau » needs a known model. When no model
    // matches, openness falls back to the line's poids being "ouverts", and the detail shows the
    // mixed price per million in euros only when prixMixte is present.
    return LigneVue(l.id, l.modele, l.editeur, m?.pays, l.rang, l.score, l.margeBasse, l.margeHaute,
        l.rang == null, m != null && m.nouveau, l.couverture, t.d, t.trous,
        m?.ouvert ?: (l.poids == "ouverts"),
        detail = l.prixMixte?.let { "${l.editeur} · ${Francais.euros(it)} le million" })
}

/** L'écran du classement : les vues, les filtres d'exploration et la liste. */
@Composable
fun EcranClassement(selection: String?) {
    val ui = LocalUi.current
    val edition = ui.edition
    val vue = ui.nav.vueClassement
    // Les onglets se recalculent à chaque édition.
    val vues = remember(edition.edition) { vuesClassement(edition) }
    // When the navigation view is not among this edition's tabs, the bar title falls back to
    // "Général".
    val vueCourante = vues.firstOrNull { it.first == vue }?.second ?: "Général"
    val enImages = vueMedias(vue)

    // Reloads whenever the view or the edition changes; the value starts at null, so the list
    // first renders without a ranking. For media views no ranking is requested.
    val classement by produceState<Classement?>(null, vue, edition.edition) {
        value = if (enImages) null else App.instance.depot.classement(vue)
    }
    // Keyed on enImages rather than on the view, so switching between images and video reuses the
    // same loaded media file.
    val medias by produceState<MediasFichier?>(null, enImages, edition.edition) {
        value = if (enImages) App.instance.depot.medias() else null
    }
    // Sous-onglet des vues médias, et son dépliage.
    var sousMedia by rememberSaveable(vue) { mutableStateOf("general") }
    // Keyed on both the view and the sub-tab, so picking another sub-tab or view folds the list
    // back to its first ten models.
    var toutMedia by rememberSaveable(vue, sousMedia) { mutableStateOf(false) }

    // Not keyed on the view, so « Actuels » keeps its state across tabs; the filters are saved
    // through SaverFiltres because their enum sets need a custom Saver.
    var actuels by rememberSaveable { mutableStateOf(true) }
    var filtres by rememberSaveable(stateSaver = SaverFiltres) { mutableStateOf(Classements.Filtres()) }

    val haptique = LocalHapticFeedback.current
    val liste = ui.defil.liste("classement")
    val rangement = LocalMouvement.current
    // La vue qualité-prix vient toute rangée du classement chargé.
    val qualitePrix = vue == "qualite-prix"

    // Les vues qualité-prix et médias ne se classent pas ici.
    val base = remember(edition.edition, vue, actuels, classement) {
        // A null base for quality-price and media views makes choix, filtree and groupes null too,
        // which hides the exploration chips, the tie banners and the note.
        if (qualitePrix || enImages) null else Classements.classer(edition, vue, actuels, classement)
    }
    val choix = remember(base) { base?.let { Classements.choix(it) } }
    // Read only to serve as a remember key below, so toggling the provisional setting refilters
    // without touching the saved filters.
    val filtre = ui.reglages.provisoires              // la clé : basculer le réglage recalcule le filtre
    val filtree = remember(base, filtres, filtre) {
        // avecProvisoires is always overwritten from the settings here; it is not part of what
        // SaverFiltres stores.
        base?.let { Classements.filtrer(it, filtres.copy(avecProvisoires = ui.reglages.provisoires)) }
    }
    val groupes = remember(filtree) { filtree?.let { Classements.groupesVisibles(it) } }

    // La cascade d'entrée : sans mouvement, l'état part directement de sa valeur finale.
    val cascade = remember { Animatable(if (rangement.actif) 0f else 1f) }
    // Runs once when the screen enters composition, not on each tab change, so later view switches
    // show no cascade; without motion the value already sits at 1.
    LaunchedEffect(Unit) {
        if (rangement.actif) cascade.animateTo(1f, tween(rangement.rangement + 500))
    }

    Rafraichissable {
        Column(Modifier.fillMaxSize()) {
            // En-tête : titre, et les actions d'export.
            Column(Modifier.background(QI.kraft).padding(top = 0.dp)) {
                // Both the share icon and the « Exporter » entry of MenuPlus call exporte with the
                // same ranking, which does nothing while it is still null.
                PetiteBarre(vueCourante, false, true) {
                    BoutonIcone("ui_partager", "Exporter le classement") { exporte(ui, classement, vueCourante) }
                    MenuPlus(ui, classement, vueCourante)
                }
                // Choosing a tab writes the navigation view, which changes the produceState key
                // and starts a new load.
                OngletsSecondaires(vues, vue) { ui.nav.vueClassement = it }
                // Filet sous les onglets.
                Box(Modifier.fillMaxWidth().height(1.dp).background(QI.encre.copy(alpha = 0.15f)))
                // La question du classement : l'explication de la vue, sinon celle du classement chargé.
                val explication = edition.explications.firstOrNull { it.id == vue }
                // The edition's explanation for the view takes precedence over the loaded
                // ranking's question; with neither, the row is omitted, and the « Ce qui compte »
                // link needs the explanation.
                val question = explication?.clair ?: classement?.question
                if (question != null)
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(Format.typo(question), maxLines = 2, overflow = TextOverflow.Ellipsis,
                            style = Texte.corps.copy(color = QI.encre2, fontSize = 14.sp, lineHeight = 19.sp))
                            // Le lien vers le détail de la tâche du classement.
                            if (explication != null)
                                LienFleche("Ce qui compte") { ui.nav.va("tache:$vue") }
                        }
                        AideScoreBouton(fond = QI.kraft)
                    }
            }
            // Les outils sous l'en-tête : actuels et filtres. Les onglets médias n'en ont pas.
            if (!enImages)
            // The tools row scrolls horizontally; in the quality-price view it stays empty, since
            // « Actuels » is hidden and choix is null.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // La vue qualité-prix n'a pas de puce « Actuels ».
                if (!qualitePrix) Puce("Actuels", actuels) { actuels = !actuels }
                // Each chip writes a copy of filtres, which changes the remember key of filtree
                // and reorders nothing but the filtered set.
                if (choix != null) {     // une puce par exploration utile
                    if (choix.poidsUtile) PuceMenu("Poids", filtres.poids, choix.poids) { filtres = filtres.copy(poids = it) }
                    if (choix.reflexionUtile) PuceMenu("Réflexion", filtres.reflexion, choix.reflexion) { filtres = filtres.copy(reflexion = it) }
                    if (choix.prixUtile) PuceMenu("Prix", filtres.prix, choix.prix) { filtres = filtres.copy(prix = it) }
                }
            }

            LazyColumn(Modifier.fillMaxSize(), state = liste,
                contentPadding = PaddingValues(start = if (enImages) 0.dp else 12.dp, top = 8.dp,
                    end = if (enImages) 0.dp else 16.dp, bottom = MARGE_BASSE),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {

                // Media views return from the builder early, so none of the table items, the empty
                // marker or the summary are added.
                if (enImages) {
                    itemsMedias(medias, vue, sousMedia, { sousMedia = it }, toutMedia, { toutMedia = true })
                    return@LazyColumn
                }

                // Counts rows across all groups in emission order; the index drives the cascade
                // delay of each row.
                var index = 0
                // Une ligne du tableau : la cascade d'entrée, et l'appui long qui ouvre le menu de suivi.
                fun ligne(l: LigneVue) {
                    // Captured at build time, so a row keeps its cascade position while its item
                    // recomposes.
                    val i = index++
                    item(key = l.id) {
                        // Each row starts 0.05 later in cascade progress and takes a tenth of it
                        // to appear: row 0 is fully in at 0.1, row 4 at 0.3, row 12 at 0.7.
                        val k = (cascade.value * 10f - i * 0.5f).coerceIn(0f, 1f)
                        var menuSuivi by remember { mutableStateOf(false) }
                        Box {
                            // A long press gives haptic feedback and opens the follow menu of this
                            // row; a tap opens the model's fiche.
                            LigneClassement(l,
                                Modifier.animateItem(tween(rangement.standard), tween(rangement.rangement),
                                    tween(rangement.rapide))
                                    .graphicsLayer {
                                        translationY = (1f - k) * 24.dp.toPx()
                                        // Rows with index above 12 only slide in; their opacity
                                        // stays full.
                                        alpha = if (i <= 12) k else 1f   // pas plus de douze lignes en cascade
                                    },
                                l.id == selection, ui.deuxVolets,
                                { haptique.performHapticFeedback(HapticFeedbackType.LongPress); menuSuivi = true },
                                l.id in ui.reglages.favoris, "suivre, ou voir le détail du score") {
                                ui.nav.va("fiche:${l.id}")
                            }
                            // The follow menu closes through its first callback and its second
                            // opens the « pourquoi » page of the same model.
                            MenuSuivi(menuSuivi, l.id, l.editeur, { menuSuivi = false }) { ui.nav.va("pourquoi:${l.id}") }
                        }
                    }
                }

                // Quality-price rows keep the loaded order; unranked rows appear only when the
                // provisional setting is on.
                if (qualitePrix) {
                    classement?.modeles?.filter { ui.reglages.provisoires || it.rang != null }
                        ?.forEach { ligne(ligneQualitePrix(edition, it)) }
                } else {
                    // Les modèles ex aequo restent rassemblés, sous un bandeau.
                    groupes?.forEach { groupe ->
                        if (groupe.tampon != null && groupe.taille > 1) {
                            // The key carries the view and the group number so banner keys stay
                            // distinct from row ids and from other views.
                            item(key = "ex-$vue-${groupe.numero}") {
                                // tampon was tested non-null just above, but as a property it
                                // cannot be smart-cast, hence the assertion.
                                BandeauExAequo(groupe.tampon!!, groupe.texte, groupe.premier, Modifier.animateItem())
                            }
                        }
                        groupe.lignes.forEach { ligne(ligneVue(it, vue)) }
                    }
                    // La note d'exploration sous le tableau.
                    filtree?.let { f -> Classements.note(f, filtres)?.let { n ->
                        item(key = "note") { Paragraphe(n, Modifier.padding(start = 4.dp, top = 4.dp), QI.encre2, 13) }
                    } }
                }
                // Adds an empty item under the key « vide » when the filters leave no rows.
                if (filtree != null && filtree.lignes.isEmpty()) item(key = "vide") {}
                // The summary of the loaded ranking ends every non-media view, including
                // quality-price.
                classement?.let { c ->
                    item(key = "resume") { Paragraphe(Format.typo(c.resume), Modifier.padding(start = 4.dp, top = 8.dp), QI.encre2, 12) }
                }
            }
        }
    }
}

/**
 * Les vues médias (images, vidéo) : les sous-onglets des classements du domaine [vue] de [f],
 * puis les dix premiers modèles du classement [sous], tous une fois dépliés.
 */
private fun LazyListScope.itemsMedias(
    f: MediasFichier?, vue: String, sous: String, surSous: (String) -> Unit,
    tout: Boolean, surTout: () -> Unit,
) {
    // A missing file (still loading or failed) and a file without this domain both show the same
    // load message.
    val domaine = f?.domaines?.firstOrNull { it.id == vue }
    if (domaine == null) {
        item(key = "medias-vide") {
            Paragraphe("Ce classement n'a pas pu être chargé.", Modifier.padding(16.dp), QI.encre2, 13)
        }
        return
    }
    // Un sous-onglet inconnu (dont « general » par défaut) montre le premier classement.
    val c = domaine.classements.firstOrNull { it.id == sous } ?: domaine.classements.firstOrNull() ?: return
    item(key = "medias-onglets") {
        // Each sub-tab takes its ranking's hex colour, or paper when none is given.
        OngletsSecondaires(domaine.classements.map { Triple(it.id, it.nom, it.couleur?.let(QI::hex) ?: QI.papier) }, c.id) { surSous(it) }
    }
    if (c.question.isNotBlank()) item(key = "medias-question") {
        Paragraphe(Format.typo(c.question), Modifier.padding(horizontal = 16.dp), QI.encre2, 14)
    }
    // Shows the first ten models until unfolded, then all of them.
    val lignes = if (tout) c.modeles else c.modeles.take(10)
    items(lignes, key = { "m-" + it.id }) { l ->
        val ui = LocalUi.current
        // Le modèle connu de l'édition ouvre sa fiche ; sinon, sa page sur le site.
        LigneClassee(l.rang?.toString() ?: "–", l.nom, l.editeur ?: "", Francais.nombre(l.score), l.texte,
            "${l.rang ?: ""} ${l.nom}, ${Francais.nombre(l.score)}") {
            // A model of the edition opens its fiche; otherwise its web page opens if it has one,
            // and a tap does nothing when both are absent.
            if (l.id in ui.modeles) ui.nav.va("fiche:${l.id}") else if (l.fiche.isNotBlank()) ui.actions.lien(l.fiche)
        }
    }
    // Shown only while folded and when models remain, e.g. 25 models give « Voir les 25 modèles »
    // under ten rows.
    if (!tout && c.modeles.size > lignes.size) item(key = "medias-tout") {
        LienFleche("Voir les ${c.modeles.size} modèles", Modifier.padding(horizontal = 16.dp)) { surTout() }
    }
    if (c.resume.isNotBlank()) item(key = "medias-resume") {
        Paragraphe(Format.typo(c.resume), Modifier.padding(16.dp), QI.encre2, 12)
    }
}

/** Une puce qui ouvre un menu cochable : « Poids · 2 », « Réflexion · 2 ». */
@Composable
private fun <T> PuceMenu(nom: String, valeur: Set<T>, options: List<Classements.Option<T>>, surChoix: (Set<T>) -> Unit) {
    var ouvert by remember { mutableStateOf(false) }
    val actif = valeur.isNotEmpty()
    // Empty selection shows the bare name, one value shows that option's name (or the bare name if
    // no option matches), and three values show for example « Poids · 3 ».
    val etiquette = when {
        valeur.size == 1 -> options.firstOrNull { it.valeur in valeur }?.nom ?: nom   // une valeur : son nom
        !actif -> nom
        else -> "$nom · ${valeur.size}"        // plusieurs : un compte, la liste tient au menu
    }
    Box {
        Puce(etiquette, actif, menu = true) { ouvert = true }
        // Ticking an option does not close the menu, so several values can be chosen in a row;
        // only « Tout » closes it.
        DropdownMenu(ouvert, onDismissRequest = { ouvert = false }, containerColor = QI.papier) {
            options.forEach { o ->
                val coche = o.valeur in valeur
                DropdownMenuItem(
                    text = { Text("${o.nom} (${o.n})", style = Texte.corps.copy(fontWeight = if (coche) FontWeight.ExtraBold else FontWeight.SemiBold)) },
                    onClick = { surChoix(if (coche) valeur - o.valeur else valeur + o.valeur) },
                    leadingIcon = { Picto("ui_coche", Modifier.alpha(if (coche) 1f else 0f), 18.dp) })
            }
            // « Tout » appears only while something is selected, clears the set and closes the
            // menu.
            if (actif) DropdownMenuItem(text = { Text("Tout") }, onClick = { surChoix(emptySet()); ouvert = false },
                leadingIcon = { Picto("ui_effacer", Modifier, 18.dp) })
        }
    }
}

/** Le menu « plus » de l'en-tête : exporter, partager, signaler. */
@Composable
private fun MenuPlus(ui: Ui, c: Classement?, nom: String) {
    var ouvert by remember { mutableStateOf(false) }
    Box {
        BoutonIcone("ui_plus", "Plus d'options", trait = 2.6f) { ouvert = true }
        DropdownMenu(ouvert, onDismissRequest = { ouvert = false }, containerColor = QI.papier) {
            DropdownMenuItem(text = { Text("Exporter") },
                onClick = { ouvert = false; exporte(ui, c, nom) },
                leadingIcon = { Picto("ui_exporter", Modifier, 18.dp) })
            // Shares a text naming the tab, with the ranking's page, or a fixed ranking address
            // when nothing is loaded.
            DropdownMenuItem(text = { Text("Partager") },
                onClick = { ouvert = false
                    Images.partageTexte(ui.actions.contexte, "Le classement $nom sur QUELLE IA : ${c?.page ?: "https://palmares.example/classement/"}") },
                leadingIcon = { Picto("ui_partager", Modifier, 18.dp) })
            // « Signaler » opens a fixed reporting page through the app's link action.
            DropdownMenuItem(text = { Text("Signaler") },
                onClick = { ouvert = false; ui.actions.lien("https://palmares.example/signaler/") },
                leadingIcon = { Picto("ui_signaler", Modifier, 18.dp) })
        }
    }
}

/** Partage le classement en CSV : l'en-tête, un modèle par ligne, puis la source. */
private fun exporte(ui: com.dortatec.app.ui.Ui, c: Classement?, nom: String) {
    // Nothing is exported while the ranking is not loaded.
    if (c == null) return
    val csv = buildString {
        // Ten semicolon-separated columns; each model line below lists the same ten values in this
        // order.
        appendLine("rang;modele;editeur;score;marge_basse;marge_haute;couverture_pourcent;poids;prix_entree_eur;prix_sortie_eur")
        for (m in c.modeles)
            // A missing rank or price becomes an empty field, so every line keeps ten columns.
            appendLine(listOf(m.rang?.toString() ?: "", m.modele, m.editeur, m.score, m.margeBasse,
                m.margeHaute, m.couverture, m.poids, m.prixEntree ?: "", m.prixSortie ?: "").joinToString(";"))
        // The closing source line starts with « # » and carries the long-form edition date and the
        // ranking page.
        appendLine("# Source : QUELLE IA, édition du ${Format.dateLongue(c.date)}, ${c.page}")
    }
    // The file name lowercases the tab name and replaces spaces with hyphens, e.g. « Chez soi »
    // gives « chez-soi », followed by the edition.
    Images.partageTexte(ui.actions.contexte, csv, "quelle-ia-${nom.lowercase().replace(' ', '-')}-${c.edition}.csv", "text/csv")
}

/**
 * Saves each filter set as a comma-joined string of enum names, in the order poids, réflexion,
 * prix, which restore reads back by position. An empty set saves as an empty string, whose split
 * yields one blank entry that the filter drops. A name no longer in the enum makes valueOf throw
 * during restore.
 */
private val SaverFiltres: Saver<Classements.Filtres, Any> = listSaver(
    save = { f -> listOf(
        f.poids.joinToString(",") { it.name },
        f.reflexion.joinToString(",") { it.name },
        f.prix.joinToString(",") { it.name }) },
    restore = { l -> Classements.Filtres(
        (l[0] as String).split(',').filter { it.isNotBlank() }.map { Classements.Poids.valueOf(it) }.toSet(),
        (l[1] as String).split(',').filter { it.isNotBlank() }.map { Classements.Reflexion.valueOf(it) }.toSet(),
        (l[2] as String).split(',').filter { it.isNotBlank() }.map { Classements.TranchePrix.valueOf(it) }.toSet()) },
)
