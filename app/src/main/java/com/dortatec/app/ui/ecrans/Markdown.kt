package com.dortatec.app.ui.ecrans

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

import com.dortatec.app.donnees.LiensGuide
import com.dortatec.app.logique.Format
import com.dortatec.app.ui.theme.QI

/**
 * Rendu markdown minimal : titres, paragraphes, listes (numérotées ou non, avec
 * continuation indentée), images (avec légende en italique en dessous), citations,
 * tableaux, blocs de code, et mise en forme en ligne.
 */
object Markdown {

    sealed interface Bloc
    data class Titre(val niveau: Int, val texte: String) : Bloc
    data class Para(val texte: String) : Bloc
    data class Liste(val ordonnee: Boolean, val items: List<String>) : Bloc
    data class Img(val alt: String, val url: String, val legende: String?) : Bloc
    data class Citation(val texte: String) : Bloc
    data class Table(val lignes: List<List<String>>) : Bloc
    data class Code(val texte: String) : Bloc

    /**
     * Marqueur posé après la section « Pour aller plus loin », ou en fin de guide
     * faute de cette section.
     */
    data object Suites : Bloc

    // Motif des éléments en ligne ; ses groupes sont traités dans [enLigne].
    private val EN_LIGNE = Regex("""\*\*(.+?)\*\*|`([^`]+)`|\[([^\]]+)\]\(([^)\s]+)\)|\*([^*\s][^*]*)\*|(""" + LiensGuide.ADRESSE_NUE + ")")

    // Une image seule sur sa ligne : ![texte](adresse).
    private val IMAGE = Regex("""!\[([^\]]*)\]\(([^)\s]+)\)""")

    // Une cellule de séparation d'un tableau : ---, :--- ou ---:.
    private val SEPARATEUR = Regex(""":?-+:?""")

    // Le marqueur d'un élément de liste : -, *, + ou un numéro suivi d'un point.
    private val PUCE = Regex("""^\s*([-*+]|\d+[.)])\s+""")

    /**
     * Remplace chaque ligne de la section « Sources » par sa version donnée par
     * [LiensGuide.ligneSource], quand elle en a une.
     *
     * [suite] liste des guides : la première liste de la section « Pour aller plus
     * loin » est privée des renvois vers ces guides, et [Suites] est posé juste
     * après, une fois. Faute d'une telle liste, [Suites] est posé en fin de guide.
     */
    fun pourGuide(blocs: List<Bloc>, suite: Set<String>): List<Bloc> {
        val completes = mutableListOf<Bloc>()
        var section = ""
        var posees = suite.isEmpty() // suite vide : aucune liste à couper
        for (bloc in blocs) {
            when {
                bloc is Titre -> {
                    if (bloc.niveau == 2) section = LiensGuide.ancre(bloc.texte)
                    completes += bloc
                }
                bloc is Liste && section == "sources" -> {
                    completes += Liste(
                        bloc.ordonnee,
                        bloc.items.map { LiensGuide.ligneSource(it) ?: it }
                    )
                }
                bloc is Liste && section == "pour-aller-plus-loin" && !posees -> {
                    // Ne garde que les lignes qui ne renvoient pas vers un guide de
                    // [suite] ; la liste n'est gardée que s'il en reste.
                    val derive = bloc.items.filter { ligne ->
                        val cible = LiensGuide.guideVise(ligne)
                        cible == null || cible !in suite
                    }
                    if (derive.isNotEmpty()) completes += Liste(bloc.ordonnee, derive)
                    completes += Suites
                    posees = true
                }
                else -> completes += bloc
            }
        }
        // Sans section « Pour aller plus loin », [Suites] est posé en fin de guide.
        if (!posees) completes += Suites
        return completes
    }

    fun blocs(md: String): List<Bloc> {
        val lignes = md.lines().let { brutes ->
            // Saute tout jusqu'à la ligne « - Page… » incluse, si elle figure dans
            // les 25 premières lignes.
            val i = brutes.take(25).indexOfFirst { it.startsWith("- Page") }
            if (i >= 0) brutes.drop(i + 1) else brutes
        }
        val out = mutableListOf<Bloc>()
        var i = 0
        while (i < lignes.size) {
            val l = lignes[i]
            val t = l.trim()
            when {
                t.isEmpty() -> i++

                t.startsWith("```") -> {
                    val buf = mutableListOf<String>(); i++
                    while (i < lignes.size && !lignes[i].trim().startsWith("```")) {
                        buf += lignes[i]; i++
                    }
                    i++ // ferme
                    out += Code(buf.joinToString("\n"))
                }

                t.startsWith("#") -> {
                    val niv = t.takeWhile { it == '#' }.length
                    out += Titre(niv, t.drop(niv).trim())
                    i++
                }

                IMAGE.matches(t) -> {
                    val m = IMAGE.find(t)!!
                    // Légende optionnelle : la ligne suivante (après les blancs),
                    // si elle est entièrement en italique.
                    var j = i + 1
                    while (j < lignes.size && lignes[j].isBlank()) j++
                    val legende = lignes.getOrNull(j)?.trim()
                        ?.takeIf { it.startsWith("*") && it.endsWith("*") && !it.startsWith("**") && it.length > 2 }
                    out += Img(m.groupValues[1], m.groupValues[2], legende?.trim('*'))
                    i = if (legende != null) j + 1 else i + 1
                }

                t.startsWith(">") -> {
                    val buf = mutableListOf<String>()
                    while (i < lignes.size && lignes[i].trim().startsWith(">")) {
                        buf += lignes[i].trim().removePrefix(">").trim(); i++
                    }
                    out += Citation(buf.joinToString(" "))
                }

                t.startsWith("|") -> {
                    val buf = mutableListOf<List<String>>()
                    while (i < lignes.size && lignes[i].trim().startsWith("|")) {
                        val cells = lignes[i].trim().trim('|').split('|').map { it.trim() }
                        // Une ligne dont toutes les cellules correspondent au motif est écartée.
                        if (!cells.all { SEPARATEUR.matches(it) }) buf += cells
                        i++
                    }
                    out += Table(buf)
                }

                PUCE.containsMatchIn(t) -> {
                    val ordonnee = t.first().isDigit()
                    val items = mutableListOf<String>()
                    while (i < lignes.size && PUCE.containsMatchIn(lignes[i])) {
                        var item = PUCE.replace(lignes[i].trim(), "")
                        i++
                        // Sous-lignes indentées, rattachées à l'item.
                        while (i < lignes.size && lignes[i].startsWith("   ") && !lignes[i].isBlank()) {
                            item += " " + lignes[i].trim(); i++
                        }
                        items += item
                    }
                    out += Liste(ordonnee, items)
                }

                else -> {
                    val buf = mutableListOf<String>()
                    while (i < lignes.size && !lignes[i].isBlank()
                        && !PUCE.containsMatchIn(lignes[i])
                    ) { buf += lignes[i].trim(); i++ }
                    if (buf.isEmpty()) { buf += t; i++ }
                    out += Para(buf.joinToString(" "))
                }
            }
        }
        return out
    }

    /**
     * Rendu en ligne → AnnotatedString ; [surLien] reçoit la cible du lien touché,
     * jamais son intitulé.
     */
    fun enLigne(texte: String, surLien: (String) -> Unit): AnnotatedString = buildAnnotatedString {
        var dernier = 0
        val style = TextLinkStyles(
            SpanStyle(fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline)
        )
        for (m in EN_LIGNE.findAll(texte)) {
            append(Format.typo(texte.substring(dernier, m.range.first)))
            when {
                m.groupValues[1].isNotEmpty() ->
                    withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold)) {
                        append(enLigne(m.groupValues[1], surLien))
                    }
                m.groupValues[2].isNotEmpty() ->
                    withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = QI.chrome)) {
                        append(m.groupValues[2])
                    }
                // Lien : l'intitulé est affiché, l'adresse est transmise à [surLien].
                m.groupValues[3].isNotEmpty() -> {
                    val adresse = m.groupValues[4]
                    withLink(LinkAnnotation.Clickable(adresse, style) { surLien(adresse) }) {
                        append(Format.typo(m.groupValues[3]))
                    }
                }
                // Italique, dont le contenu est lui-même rendu en ligne.
                m.groupValues[5].isNotEmpty() ->
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                        append(enLigne(m.groupValues[5], surLien))
                    }
                m.groupValues[6].isNotEmpty() -> {
                    // Seule la cible coupée (voir LiensGuide.coupeFin) est cliquable ;
                    // le reste suit, en clair, hors du lien.
                    val (adresse, reste) = LiensGuide.coupeFin(m.groupValues[6])
                    withLink(LinkAnnotation.Clickable(adresse, style) { surLien(adresse) }) {
                        append(LiensGuide.montre(adresse))
                    }
                    append(reste)
                }
            }
            dernier = m.range.last + 1
        }
        append(Format.typo(texte.substring(dernier)))
    }
}
