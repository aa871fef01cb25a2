package com.dortatec.app.ui.composants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.ui.localUi
import com.dortatec.app.ui.theme.QI

// Bloc « Aujourd'hui » du hub : trois vues du catalogue, chacune résumée en
// une ligne et menant à la page dédiée :
// les nouveaux modèles, les prochaines sorties + leurs dons,
// le « seul et unique ».

private val BLEU = QI.tache("fichiers")
private val ORANGE = QI.tache("pins")
private val ROSE = QI.tache("agents")

/** Aperçu « Prochaines sorties » + « Seul et Unique ». */
@Composable
fun BlocAujourdhui(modifier: Modifier) {
    val ui = localUi.current
    // Computed once per composition with no key, so the countdown does not refresh while the block
    // stays shown.
    val sortie = remember { ui.svc.nextReleaseJours() }
    val actifs = ORANGE
    // More than 14 days away reads "en avril"; 14 or fewer reads "ce mois-ci".
    val cible = if (sortie.jours > 14) "en avril" else "ce mois-ci"
    val numero = "\u2116 " + sortie.base.getAsString("numero")
    val dons = " \u00b7 " + sortie.donneurs.size + " don" +
        (if (sortie.donneurs.size > 1) "s" else "")
    val texte = "Le prochain pin " + cible + " est le " + numero + "\n" +
        "Prochains pins ce mois-ci$dons"
    val lien = "Prochaines sorties & donneurs"
    val function: () -> Unit = { ui.nav.va("sorties") }
    CarteAujourdhui("Prochains pins", actifs, lien, modifier, function) {
        BlocAujourdhuiContenu(texte)
    }
}

/** Carte « Nouveaux modèles » : renvoie vers la page des nouveaux. */
@Composable
private fun CarteNouveaux(f: NouveautesFichier, modifier: Modifier) {
    val ui = localUi.current
    // Tied to this card's composition, so work launched from the content is cancelled when the
    // card leaves.
    val portee = rememberCoroutineScope()
    val lien = "Tous les nouveaux mod\u00e8les (" + f.nouveaux.size + ")"
    val function: () -> Unit = { ui.nav.va("nouveaux") }
    CarteAujourdhui("Nouveaux mod\u00e8les", ROSE, lien, modifier, function) {
        CarteNouveauxContenu(f, ui, portee)
    }
}
