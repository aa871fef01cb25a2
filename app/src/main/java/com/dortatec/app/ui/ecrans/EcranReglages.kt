package com.dortatec.app.ui.ecrans

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortatec.app.R

/**
 * Les icônes de lancement : (clé, nom, description).
 *
 * Un alias par icône dans le manifeste, nommé d'après le nom de l'icône.
 */
val ICONES =
    listOf(
        Triple("fiche", "Fiche", "L'icône d'origine : l'étiquette de tiroir sur fond bleu tramé."),
        Triple("empreinte", "Empreinte", "La forme de Claude Opus 5.5, en deux passages, sur kraft."),
        Triple("encre", "Encre", "Pensée pour les fonds d'écran sombres et l'écran toujours allumé."),
        Triple("tampon", "Tampon", "Le tampon rouge sur papier crème."),
        Triple("jaune", "Jaune", "Les deux lettres sur l'intercalaire jaune."),
        Triple("menthe", "Menthe", "Une empreinte sur l'intercalaire de la tâche Code."),
    )

/** Allume l'icône voulue et éteint les autres : une seule à la fois. */
fun changeIcone(ctx: Context, id: String) {
    ctx.packageManager.run {
        // Destructuring takes the key and the display name, so the alias is named after the name,
        // e.g. "com.dortatec.app.icone.Fiche".
        ICONES.forEach { (cle, alias) ->
            setComponentEnabledSetting(
                ComponentName(ctx, "com.dortatec.app.icone.$alias"),
                if (cle == id) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                },
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}

/**
 * Le couple (fond, premier plan) d'une icône, en ressources drawable.
 * Une clé inconnue donne l'icône « fiche ».
 */
private fun iconeDe(id: String): Pair<Int, Int> =
    when (id) {
        "empreinte" -> R.drawable.ic_empreinte_fond to R.drawable.ic_empreinte_premier_plan
        "encre" -> R.drawable.ic_encre_fond to R.drawable.ic_encre_premier_plan
        "tampon" -> R.drawable.ic_tampon_fond to R.drawable.ic_tampon_premier_plan
        "jaune" -> R.drawable.ic_jaune_fond to R.drawable.ic_jaune_premier_plan
        "menthe" -> R.drawable.ic_menthe_fond to R.drawable.ic_menthe_premier_plan
        else -> R.drawable.ic_fiche_fond to R.drawable.ic_fiche_premier_plan
    }

/**
 * Ce que verrait le launcher : le calque de fond puis le premier plan,
 * découpés dans le même masque arrondi.
 */
@Composable
fun ApercuIcone(
    id: String,
    modifier: Modifier = Modifier,
    taille: Dp = 72.dp,
) {
    val (fond, avant) = iconeDe(id)
    // Corner radius is 22% of the size: 72dp gives about 15.8dp.
    val forme = RoundedCornerShape(taille * 0.22f)
    // The clip comes after size so the enlarged layers are cut to the rounded box.
    Box(modifier.size(taille).clip(forme)) {
        // Chaque calque est agrandi de 1,5 pour remplir le masque.
        Image(painterResource(fond), null, scaleCalque(Modifier.size(taille)))
        // Drawn second so the foreground sits over the background.
        Image(painterResource(avant), null, scaleCalque(Modifier.size(taille)))
    }
}

private fun scaleCalque(calque: Modifier): Modifier =
    calque.graphicsLayer {
        // Scaling is about the centre by default: a 72dp layer draws at 108dp, overflowing 18dp
        // per side, which the clip removes.
        scaleX = 1.5f
        scaleY = 1.5f
    }
