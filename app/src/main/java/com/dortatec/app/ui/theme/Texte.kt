/*
 * Defines the app's text styles as chains of copies of one base style. Every style therefore keeps
 * the app font family and the ink colour unless it overrides them. Each copy keeps whatever it
 * does not reset, so corpsFin and gras start from corps, and donneLigne from gras. `titre` and
 * `chiffre` build a fresh style for each size asked for.
 */
package com.dortatec.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dortatec.app.R

/** La police de l'appli, droite et italique. */
val Montserrat = FontFamily(
    Font(R.font.montserrat, FontWeight.Normal),
    Font(R.font.montserrat_italique, FontWeight.Normal, FontStyle.Italic),
)

/** Les styles de texte, tous en Montserrat et à l'encre. */
object Texte {
    private val base = TextStyle(fontFamily = Montserrat, color = QI.encre)

    val corps = base.copy(fontSize = 15.sp, lineHeight = 21.sp)
    val corpsFin = corps.copy(fontSize = 14.sp, lineHeight = 19.sp)
    val gras = corps.copy(fontWeight = FontWeight.Bold)
    val donneLigne = gras.copy(fontSize = 15.sp)
    // Built from `base`, not from `corps`, so it takes neither the 15 sp size nor the 21 sp line
    // height.
    val petit = base.copy(fontSize = 12.sp, lineHeight = 16.sp)
    // Only the colour changes, to the secondary ink, and the 12/16 sp metrics of `petit` are kept.
    val legende = petit.copy(color = QI.encre2)
    // Spacing in em scales with the size, so at 11 sp it comes to about 0.66 sp between letters.
    val etiquette = base.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.06.em)
    // The platform monospace family replaces the app font here.
    val mono = base.copy(fontFamily = FontFamily.Monospace, fontSize = 12.sp)

    /** Un titre très gras de [taille] sp. */
    fun titre(taille: Int) = base.copy(
        fontSize = taille.sp, lineHeight = (taille * 1.1f).sp, fontWeight = FontWeight.Black,
    )

    /** Un chiffre gras de [taille] sp, aux chiffres de même largeur. */
    fun chiffre(taille: Int) = base.copy(
        fontSize = taille.sp, fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum",
    )
}
