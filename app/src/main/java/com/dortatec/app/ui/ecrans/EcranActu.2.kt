package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.Article
import com.dortatec.app.donnees.Depot
import com.dortatec.app.donnees.ReglesActu
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.Navigateur
import com.dortatec.app.ui.composants.Tampon
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Trait
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * L'actu des médias, à part du classement : ces articles ne comptent pas dans le score.
 */
@Composable
fun EcranActu(
    etatDelegate: State<Depot.EtatActu>,
    mediaDelegate: Navigateur,
    selection: String?,
    ouvre: (Article) -> Unit,
) {
    val etat by etatDelegate
    // Assigning media goes through the Navigateur delegate: that is how a tap on a filter changes
    // the selection.
    var media by mediaDelegate
    val tous = etat.actu.articles
    val liste = ReglesActu.filtrer(tous, media)

    LazyColumn {
        item(key = "titre") { titreActu() }

        item(key = "sous-titre") {
            Column(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "Frandroid, Numerama et Clubic, " + majTexte(etat.actu.maj),
                    style = Texte.legende,
                )
                // Only the first ten characters of maj are passed to dateCourte.
                if (majPerimee(etat.actu.maj)) {
                    Tampon(
                        texte = "Pas mise à jour depuis le ${Format.dateCourte(etat.actu.maj.take(10))}",
                        couleurFond = QI.encre,
                        inclinaison = -2f,
                        trait = Trait.Pointille,
                        couleurTrait = QI.papier,
                    )
                }
            }
        }

        item(key = "filtres") {
            // Nombre d'articles par média, pour les pastilles du filtre.
            val comptes = tous.groupingBy { it.media }.eachCount()
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // A font scale of 1.5 or more gets the same two-per-row layout as a width under
                // 340 dp.
                val grandesPolices = LocalDensity.current.fontScale >= 1.5f

                FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    // Deux filtres par ligne sur écran étroit ou en grandes polices, sinon quatre.
                    maxItemsInEachRow = if (maxWidth < 340.dp || grandesPolices) 2 else 4,
                ) {
                    // null : le filtre « Tout ».
                    for (choix in listOf(null) + ReglesActu.MEDIAS) {
                        val actif = media == choix
                        val forme = RoundedCornerShape(8.dp)

                        val fond = when {
                            !actif -> QI.papier
                            choix == null -> QI.jaune
                            else -> couleurMedia(choix)
                        }
                        val couleurTexte = when {
                            // Only an active media filter uses texteMedia over its own colour. «
                            // Tout » and inactive filters keep the ink colour on yellow or paper.
                            actif && choix != null -> texteMedia(choix)
                            else -> QI.encre
                        }

                        // Tapping « Tout » or the filter already active sets media back to null,
                        // so a second tap on a media clears the filter instead of keeping it.
                        Column(
                            Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp)
                                .background(fond, forme)
                                .border(1.5.dp, QI.encre, forme)
                                .selectable(
                                    selected = actif,
                                    role = Role.Tab,
                                    onClick = {
                                        media = if (choix == null || actif) null else choix
                                    },
                                )
                                .padding(horizontal = 2.dp, vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // With weight(1f) every filter in a row gets the same width, so a long
                            // name stays on one line and is clipped rather than wrapped.
                            Text(
                                text = choix ?: "Tout",
                                softWrap = false,
                                maxLines = 1,
                                style = Texte.gras.copy(
                                    color = couleurTexte,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp,
                                ),
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                if (choix != null) {
                                    Box(
                                        Modifier
                                            .size(9.dp)
                                            .background(couleurMedia(choix))
                                            .border(1.5.dp, couleurTexte),
                                    )
                                }
                                // A media with no article has no entry in comptes and shows 0. «
                                // Tout » shows the unfiltered total.
                                Text(
                                    text = (if (choix == null) tous.size else comptes[choix] ?: 0).toString(),
                                    maxLines = 1,
                                    style = Texte.legende.copy(
                                        color = if (actif && choix != null) couleurTexte else QI.encre2,
                                        fontSize = 12.sp,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }

        val une = liste.firstOrNull()
        // With nothing to show, only the empty message and the footer are emitted. The return also
        // skips the day groups and the note.
        if (une == null) {
            item(key = "vide") { Text("Aucun article", style = Texte.legende) }
            item("suite") { PiedSuiteActu(media) }
            return@LazyColumn
        }

        item(key = "une-titre") {
            val modifier = Modifier.padding(horizontal = 16.dp)
            Tampon("À LA UNE", modifier = modifier, inclinaison = -2f)
        }
        item(key = "une") {
            CarteUne(
                a = une,
                modifier = Modifier.padding(start = 16.dp, top = 30.dp, end = 16.dp),
                selectionnee = selection == une.cle,
                surClic = { ouvre(une) },
            )
        }

        // Les autres articles, groupés par jour.
        val reste = ReglesActu.parJour(liste.drop(1))
        // Keys must be unique within a LazyColumn. Day headers carry the j- prefix, and the lead
        // article is keyed « une », not by its cle. drop(1) keeps it out of the day groups, so it
        // never appears twice.
        for ((jour, articles) in reste) {
            item(key = "j-$jour") {
                Text(
                    text = jour.uppercase(),
                    modifier = Modifier
                        .padding(start = 16.dp, top = 24.dp, bottom = 4.dp)
                        .semantics { heading() },
                    style = Texte.titre(15),
                )
            }
            for (a in articles) {
                // a.cle must differ across all shown articles and from the fixed keys, or the
                // LazyColumn throws. The stable key also lets animateItem move cards when the
                // filter changes the list.
                item(key = a.cle) {
                    val modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 5.dp)
                        .animateItem()
                    CarteListe(
                        a = a,
                        modifier = modifier,
                        selectionnee = selection == a.cle,
                        surClic = { ouvre(a) },
                    )
                }
            }
        }

        item(key = "suite") { PiedSuiteActu(media) }

        item(key = "note") {
            // An empty or blank note falls back to the built-in text.
            val texte = etat.actu.note.ifBlank {
                "Ces articles viennent des médias du groupe Valmerin, qui édite aussi QUELLE IA. " +
                    "Ils ne comptent pas dans le score."
            }
            Paragraphe(texte, modifier = Modifier.padding(16.dp), couleur = QI.encre2, tailleCorps = 13)
        }
    }
}

@Composable
private fun titreActu() {
    val modifier = Modifier.padding(top = 12.dp, start = 16.dp, end = 16.dp)
    Paragraphe(
        texte = "Un œil sur l'info, pas dans le classement.",
        modifier = modifier,
        couleur = QI.encre2,
        tailleCorps = 15,
    )
}

@Composable
fun CarteUne(
    a: Article,
    modifier: Modifier = Modifier,
    selectionnee: Boolean,
    surClic: () -> Unit,
) {
    // Merging descendants makes a screen reader announce the card once, with the descriptionUne
    // text, instead of reading each inner Text.
    val modifier1 = modifier.sourisCarte().clicCarte(surClic).semantics(mergeDescendants = true) {
        contentDescription = ReglesActu.descriptionUne(a)
        role = Role.Button
        selected = selectionnee
    }
    val couleur = couleurMedia(a.media)
    Column(
        modifier = modifier1,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Column {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(couleur),
            )
            Row(
                modifier = Modifier.padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(9.dp)
                        .background(couleur)
                        .border(1.5.dp, QI.encre),
                )
                Text(a.media.uppercase(), style = Texte.legende.copy(QI.encre, fontSize = 11.sp))
                // When publie is null, the collection date is shown instead.
                Text("${a.auteur}  •  ${Format.dateCourteAjd(a.publie ?: a.collecte)}", style = Texte.legende.copy(fontSize = 11.sp))
            }
        }
        Text(a.titre, style = Texte.titre(18))
        val modifier2 = modifier.lignesMax(2)
        Paragraphe(texte = a.resume, modifier = modifier2, couleur = QI.encre, tailleCorps = 15)
        Text(
            text = actionExplorerActu,
            style = Texte.gras.copy(couleur, fontSize = 13.sp),
        )
    }
}
