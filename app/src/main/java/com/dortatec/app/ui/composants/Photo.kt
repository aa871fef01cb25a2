/*
 * Shows an image loaded asynchronously through Photos.charge inside a box painted with fond. The
 * uppercase media code stands in whenever no bitmap is held: while loading, when url is null, or
 * when loading yields null.
 */
package com.dortatec.app.ui.composants

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.dortatec.app.ui.theme.QI
import com.dortatec.app.ui.theme.Texte

/**
 * Une photo chargée par [Photos]. Tant que ça charge — ou s'il n'y a pas d'URL — un médaillon
 * montre le code média en majuscules, sur [fond] et en [couleurTexte].
 */
@Composable
fun Photo(
    url: String?,
    media: String,
    modifier: Modifier = Modifier,
    fond: Color = QI.kraftFonce,
    couleurTexte: Color = QI.encre,
) {
    // Keyed on url, so a new URL cancels the running load and starts another one.
    val image by produceState<ImageBitmap?>(initialValue = null, url) {
        // A null url assigns null without calling Photos.
        value = url?.let { Photos.charge(it) }
    }
    Box(modifier.background(fond), contentAlignment = Alignment.Center) {
        // Copying the delegated state into a local lets the compiler smart-cast it to non-null for
        // Image.
        val pret = image
        if (pret != null) {
            // matchParentSize fills the box without changing its size, and Crop scales the image
            // to cover it while keeping its aspect ratio.
            Image(
                bitmap = pret,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // For example, media "cd" is shown as "CD" with the Texte.titre(13) style, recoloured
            // with couleurTexte.
            Text(media.uppercase(), style = Texte.titre(13).copy(color = couleurTexte))
        }
    }
}
