package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortatec.app.App
import com.dortatec.app.donnees.ClassementMedias
import com.dortatec.app.donnees.MediasFichier
import com.dortatec.app.logique.Format
import com.dortatec.app.logique.Francais
import com.dortatec.app.ui.LocalUi
import com.dortatec.app.ui.composants.EcranGrandeBarre
import com.dortatec.app.ui.composants.Fiche
import com.dortatec.app.ui.composants.LigneClassee
import com.dortatec.app.ui.composants.Paragraphe
import com.dortatec.app.ui.composants.Puce
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * Les classements des médias (images, vidéo…) du fichier des médias, domaine par domaine ;
 * [domaine] (route `medias:<id>`) choisit le domaine montré d'abord.
 */
@Composable
fun EcranMedias(domaine: String?, volet: Boolean) {
    val ui = LocalUi.current
    val fichier by produceState<MediasFichier?>(null, ui.edition.edition) { value = App.instance.depot.medias() }
    var choisi by rememberSaveable { mutableStateOf(domaine) }
    EcranGrandeBarre("Images et vidéo", ui.defil.liste("medias"), volet) {
        val f = fichier
        if (f == null || f.domaines.isEmpty()) {
            item(key = "attente") { ClassementsProchaineConnexion() }
            return@EcranGrandeBarre
        }
        // Un domaine inconnu (ou aucun) montre le premier.
        val d = f.domaines.firstOrNull { it.id == choisi } ?: f.domaines.first()
        item(key = "domaines") {
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                f.domaines.forEach { x -> Puce(x.nom, x.id == d.id, couleur = x.couleur?.let(QI::hex)) { choisi = x.id } }
            }
        }
        d.classements.forEach { c -> item(key = "c-" + d.id + "-" + c.id) { TableauMedias(c) } }
        if (f.obligation.isNotBlank()) item(key = "obligation") {
            Paragraphe(Format.typo(f.obligation), Modifier.padding(16.dp), QI.encre2, 12)
        }
    }
}

/** Un classement média : son nom, sa question, ses dix premiers modèles et son résumé. */
@Composable
private fun TableauMedias(c: ClassementMedias) {
    val ui = LocalUi.current
    Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(c.nom, style = Texte.titre(17))
        if (c.question.isNotBlank()) Paragraphe(Format.typo(c.question), couleur = QI.encre2, taille = 13)
        Fiche(Modifier.fillMaxWidth(), bordure = 1.5.dp) { Column {
            c.modeles.take(10).forEachIndexed { i, l ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(QI.encre.copy(alpha = 0.15f)))
                // Le modèle connu de l'édition ouvre sa fiche ; sinon, sa page sur le site.
                LigneClassee(l.rang?.toString() ?: "–", l.nom, l.editeur ?: "", Francais.nombre(l.score), l.texte,
                    "${l.rang ?: ""} ${l.nom}, ${Francais.nombre(l.score)}") {
                    if (l.id in ui.modeles) ui.nav.va("fiche:${l.id}") else if (l.fiche.isNotBlank()) ui.actions.lien(l.fiche)
                }
            }
        } }
        if (c.resume.isNotBlank()) Paragraphe(Format.typo(c.resume), couleur = QI.encre2, taille = 12)
    }
}
