package com.dortatec.app.ui.composants

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dortatec.app.App
import com.dortatec.app.logique.Aujourdhui
import com.dortatec.app.ui.theme.QI

// Shows a theme's picture, or a hatched frame with the title when no picture loads.
@Composable
fun IllustrationTheme(theme: String, nom: String, modifier: Modifier = Modifier) {
    val illustration = Aujourdhui.illustration(theme)
    // Starts as null, so the hatched frame shows until the bytes arrive; keyed on illustration, so
    // the load restarts when the theme changes.
    val octets by produceState<ByteArray?>(null, illustration) {
        value = App.instance.depot.imageGuide(illustration)
    }
    val image = remember(octets) {
        // Decoded only when the bytes change; missing or undecodable bytes give null and keep the
        // fallback frame.
        octets?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    // The picture and the fallback share this 2:1 frame, so the layout does not jump once the
    // image loads.
    val cadre = modifier
        .fillMaxWidth()
        .aspectRatio(2f)
        .border(1.5.dp, QI.encre)
    if (image != null) {
        Image(image, contentDescription = null, modifier = cadre, contentScale = ContentScale.Crop)
    } else {
        // Repli discret : pas de photo de substitution — un cadre au pochoir.
        Box(
            modifier = cadre
                .background(QI.bleu)
                .trame(QI.encre, opacite = 0.1f),
            contentAlignment = Alignment.BottomStart,
        ) {
            TitreQI(nom, modifier = Modifier.padding(12.dp), tailleSp = 22, maxLignes = 2)
        }
    }
}
