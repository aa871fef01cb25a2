/*
 * Draws a model's footprint onto Android Canvas bitmaps and hands images or text to the system
 * share sheet. dessineEmpreinte is the shared drawing core: empreinte uses it for a bare square,
 * and partageEmpreinte uses it inside a 1080×1350 card with a dotted kraft background, a title
 * label, a framed block, the name and the score. partage writes a bitmap as a PNG under
 * cache/partage and sends it through a FileProvider URI. partageTexte sends text inline, or writes
 * it to a file there first.
 */
package com.dortatec.app.partage

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.PathParser
import com.dortatec.app.R
import com.dortatec.app.donnees.Modele
import com.dortatec.app.logique.Empreinte
import com.dortatec.app.logique.Format
import java.io.File
import java.io.FileOutputStream

/**
 * Images de partage : l'empreinte rendue sur Canvas (trait à l'encre, calque
 * d'ombre pour les modèles classés), sur la maquette fond kraft, et le partage
 * via la feuille du système (FileProvider).
 */
object Images {
    private const val ENCRE = 0xFF1A1026.toInt()
    private const val PRUNE2 = 0xFF4A3950.toInt()
    private const val BLEU = 0xFF6CC4FF.toInt()
    private const val ORANGE = 0xFFFF6A3D.toInt()
    private const val JAUNE = 0xFFFFD84A.toInt()
    private const val PAPIER = 0xFFFFF6E8.toInt()
    private const val KRAFT = 0xFFF3EADB.toInt()

    /**
     * L'empreinte seule, centrée dans un carré de `cote` pixels.
     */
    fun empreinte(m: Modele, cote: Int, fond: Int = PAPIER): Bitmap {
        val bmp = Bitmap.createBitmap(cote, cote, Bitmap.Config.ARGB_8888)
        // Dividing by 76 fits 76 viewBox units across the square, and the path is drawn around the
        // centre: for cote 760, k is 10 and the origin moves to (380, 380).
        dessineEmpreinte(Canvas(bmp), m, cote / 2f, cote / 2f, cote / 76f, fond)
        return bmp
    }

    /** Dessine l'empreinte modèle dans le carré du viewBox centré en (cx, cy), échelle k ; trait = épaisseur (défaut 3). */
    private fun dessineEmpreinte(
        c: Canvas, m: Modele, cx: Float, cy: Float, k: Float,
        fond: Int, trait: Float = 3f,
    ) {
        // Null entries in taches are passed on as null scores; trace returns the outline data d
        // and the separate hole data trous.
        val t = Empreinte.trace(m.taches.map { it?.score })
        val chemin = PathParser.createPathFromPathData(t.d)
        val classement = m.general
        // A model with no general ranking, or one whose rang is null, counts as provisional.
        val provisoire = classement?.rang == null

        // Translating before scaling keeps the centre in pixels while path coordinates, stroke
        // widths and offsets below stay in viewBox units multiplied by k.
        c.save()
        c.translate(cx, cy)
        c.scale(k, k)

        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        if (!provisoire) { // calque d'ombre : les modèles sans rang n'en ont pas
            c.save()
            // The offset is in viewBox units, so with k = 10 the shadow sits 30 px down and right.
            c.translate(3f, 3f)
            p.style = Paint.Style.FILL
            // Only ouvert == true gives yellow; false and null both give blue.
            p.color = if (m.ouvert == true) JAUNE else BLEU
            c.drawPath(chemin, p)
            c.restore()
        }
        p.style = Paint.Style.STROKE
        p.color = ENCRE
        p.strokeWidth = trait
        p.strokeJoin = Paint.Join.ROUND
        p.strokeCap = Paint.Cap.ROUND
        // Provisional models get a 4-on, 3-off dashed outline and no shadow.
        if (provisoire) p.pathEffect = DashPathEffect(floatArrayOf(4f, 3f), 0f)
        c.drawPath(chemin, p)
        // Holes are erased by stroking 5 units in the background colour over the ink, so fond must
        // match the real background or they show as coloured lines.
        if (t.trous.isNotBlank()) { // trous : tracés à la couleur du fond
            val q = Paint(Paint.ANTI_ALIAS_FLAG)
            q.style = Paint.Style.STROKE
            q.color = fond
            q.strokeWidth = 5f
            c.drawPath(PathParser.createPathFromPathData(t.trous), q)
        }
        c.restore()
    }

    fun partageEmpreinte(ctx: Context, m: Modele, edition: String, dateEdition: String): Bitmap {
        val w = 1080
        val h = 1350
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(KRAFT)

        // petite trame de points discrète sur le fond kraft
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The 0x12 alpha makes the dots the ink colour at roughly 7% opacity.
        p.color = 0x121A1026
        // A 24 px grid starting at 12 gives 45 columns by 56 rows of dots.
        var y = 12f
        while (y < h) {
            var x = 12f
            while (x < w) {
                c.drawCircle(x, y, 3f, p)
                x += 24f
            }
            y += 24f
        }

        // polices chargées depuis les ressources ; repli sur Typeface.DEFAULT si absentes
        val corps = ResourcesCompat.getFont(ctx, R.font.montserrat) ?: Typeface.DEFAULT
        val display = ResourcesCompat.getFont(ctx, R.font.montserrat_italique) ?: Typeface.DEFAULT

        // étiquette du titre (ombre dure)
        val encre = Paint(Paint.ANTI_ALIAS_FLAG)
        encre.color = ENCRE
        // Hard shadow: an ink rectangle offset by 8 px is drawn first, then the paper fill and the
        // border are drawn over it.
        c.drawRect(88f, 88f, 448f, 188f, encre)
        val papier = Paint(Paint.ANTI_ALIAS_FLAG)
        papier.color = PAPIER
        c.drawRect(80f, 80f, 440f, 180f, papier)
        val liseret = Paint(Paint.ANTI_ALIAS_FLAG)
        liseret.style = Paint.Style.STROKE
        liseret.strokeWidth = 6f
        liseret.color = ENCRE
        c.drawRect(80f, 80f, 440f, 180f, liseret)
        val marque = Paint(Paint.ANTI_ALIAS_FLAG)
        marque.typeface = display
        marque.textSize = 56f
        marque.color = ORANGE
        marque.fontVariationSettings = "'wght' 900"
        // The orange copy drawn 6 px lower-right comes first, so the ink text on top leaves it
        // visible as a shadow.
        c.drawText("QUELLE IA", 112f, 152f, marque)
        marque.color = ENCRE
        c.drawText("QUELLE IA", 106f, 146f, marque)

        // bloc note (ombre dure)
        val l = 80f; val t = 260f; val r = 1000f; val b = 1180f
        c.drawRect(l + 16, t + 16, r + 16, b + 16, encre)
        c.drawRect(l, t, r, b, papier)
        c.drawRect(l, t, r, b, liseret)

        // empreinte du modèle, centrée dans le bloc
        dessineEmpreinte(c, m, 540f, 600f, 8.5f, PAPIER, 2.6f)

        // nom (display, cadré) + ombre et score
        val nom = Paint(Paint.ANTI_ALIAS_FLAG)
        nom.typeface = display
        nom.textSize = 76f
        nom.color = ENCRE
        nom.textAlign = Paint.Align.CENTER
        nom.fontVariationSettings = "'wght' 900"
        // Shrinks in 4 px steps, from 76 down to 40 at most (nine steps), so a very long name can
        // still be wider than 840 px.
        val ajust = { // réduit la taille tant que le titre dépasse la largeur
            while (nom.measureText(m.nom.uppercase()) > 840f && nom.textSize > 40f) nom.textSize -= 4f
        }
        ajust()
        // Paint(nom) copies the size already reduced by ajust, so the shadow matches the title.
        val ombre = Paint(nom).apply { color = ORANGE }
        c.drawText(m.nom.uppercase(), 546f, 1006f, ombre)
        c.drawText(m.nom.uppercase(), 540f, 1000f, nom)

        val g = m.general
        val score = Paint(Paint.ANTI_ALIAS_FLAG)
        score.typeface = display
        score.textSize = 64f
        score.color = ENCRE
        score.textAlign = Paint.Align.CENTER
        score.fontVariationSettings = "'wght' 900"
        // This gives "score  ·  rang N", or "provisoire" in place of the rank when rang is null,
        // or "pas encore de note" when there is no general entry.
        val detail = g?.let { "${Format.score(it.score)}  ·  ${ if (g.rang != null) "rang ${g.rang}" else "provisoire" }" } ?: "pas encore de note"
        c.drawText(detail, 540f, 1086f, score)

        // ligne de date au bas de l'image
        val date = Paint(Paint.ANTI_ALIAS_FLAG)
        date.typeface = corps
        date.textSize = 34f
        date.color = PRUNE2
        date.textAlign = Paint.Align.CENTER
        date.fontVariationSettings = "'wght' 700"
        c.drawText("Classement du ${Format.dateLongue(dateEdition)} · classement-modeles.example", 540f, 1260f, date)

        return bmp
    }

    fun partage(ctx: Context, bmp: Bitmap, nomFichier: String, texte: String) {
        // A fixed folder and caller-chosen name mean a new share with the same name overwrites the
        // earlier file.
        val dossier = File(ctx.cacheDir, "partage").apply { mkdirs() }
        val fichier = File(dossier, nomFichier)
        FileOutputStream(fichier).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // getUriForFile throws IllegalArgumentException if the provider registered under this
        // authority has no path covering the file.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fichiers", fichier)
        val envoi = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, texte)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
        ctx.startActivity(Intent.createChooser(envoi, "Partager l'image").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun partageTexte(ctx: Context, texte: String, fichier: String? = null, type: String = "text/plain") {
        val envoi = Intent(Intent.ACTION_SEND).apply {
            this.type = type
            if (fichier != null) {
                // The text is written to disk before the intent is built, and the MIME type comes
                // from the caller, with text/plain as the default.
                val f = File(File(ctx.cacheDir, "partage").apply { mkdirs() }, fichier)
                f.writeText(texte)
                putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(ctx, "${ctx.packageName}.fichiers", f))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                putExtra(Intent.EXTRA_TEXT, texte)
            }
        }
        ctx.startActivity(Intent.createChooser(envoi, "Partager").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
