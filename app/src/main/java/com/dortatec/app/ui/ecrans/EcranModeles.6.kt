package com.dortatec.app.ui.ecrans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatec.app.donnees.Modele
import com.dortatec.app.logique.Format
import com.dortatec.app.logique.MoteurRecherche
import com.dortatec.app.ui.Ui
import com.dortatec.app.ui.composants.LienFleche
import com.dortatec.app.ui.theme.Texte

/** Contenu de la liste de recherche : exemples, réponse, en-tête puis modèles. */
private fun LazyListScope.contenuListe(
    resultats: List<Modele>,
    q: MutableState<String>,
    exemples: MutableState<List<String>>,
    reponse: MutableState<MoteurRecherche.Reponse?>,
    selection: String,
    ui: Ui
) {
    // Questions exemples : un tap les place dans la boîte de question.
    if (q.value.isBlank() && exemples.value.isNotEmpty()) {
        // Shown only while the question is blank and there is at least one example.
        item(key = "exemples") {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(8.dp)
            ) {
                Text("Par exemple", style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold))
                for (e in exemples.value) {
                    // The tap stores the raw example, not the Format.typo text shown, so the
                    // search runs on the same string as the list.
                    LienFleche(Format.typo(e)) { q.value = e }
                }
            }
        }
    }
    // La réponse à la question, en tête de liste.
    reponse.value?.let { r -> item(key = "reponse") { ReponseQuestion(r) { q.value = it } } }

    item {
        // Plural only above one: 0 gives "0 modèle", 1 gives "1 modèle", 2 gives "2 modèles".
        val s = if (q.value.isBlank()) "Les mieux classés"
                else "${resultats.size} modèle" + (if (resultats.size > 1) "s" else "")
        Text(
            s, style = Texte.legende.copy(fontWeight = FontWeight.ExtraBold),
            modifier = Modifier.padding(8.dp)
        )
    }

    // Keys must be unique, so two results with the same id would make the lazy list throw;
    // distinct ids also let rows keep their state when the results are reordered.
    items(resultats, key = { it.id }) { m -> ItemModeleLien(m, selection, ui = ui) }

    // With a blank question an empty list shows only the header, never this message.
    if (q.value.isNotBlank() && resultats.isEmpty()) {
        item { AucunResultat() }
    }
}

// Message affiché quand la question ne donne aucun modèle.
@Composable
private fun AucunResultat() {
    Column(
        modifier = Modifier.padding(16.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("🤝", fontSize = 40.sp)
        Text("Rien trouvé", style = Texte.titre)
        Text(
            "Même si vous avez oublié les accents ou quelques lettres, j'essaie. " +
            "Vous pouvez seulement saisir le type de plat, ou le nom meunier. " +
            "Vous pouvez aussi essayer un autre mot-clé, parcourir une catégorie " +
            "depuis l'accueil, ou simplement réessayer avec moins de précision. 🌎",
            style = Texte.legende,
            textAlign = TextAlign.Center
        )
    }
}
