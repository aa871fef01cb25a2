/*
 * Tests the watch on followed models. compare takes the previous snapshot (or null), the published
 * file, the news, the followed ids, the followed labs and the settings. It returns the alerts and
 * the next snapshot to keep. The fichier fixture gives Brume Large 2 a score series s, two tools
 * and one subscription. It also lists four new models, of which only x belongs to Brumaire.
 * rappelsRetrait and texteRappel cover reminders of API withdrawals read from the calendar.
 */
package com.dortatec.app.regles

import com.dortatec.app.donnees.Calendrier
import com.dortatec.app.donnees.EtatModeleSuivi
import com.dortatec.app.donnees.EtatSuivi
import com.dortatec.app.donnees.EvenementCalendrier
import com.dortatec.app.donnees.LieuCalendrier
import com.dortatec.app.donnees.ModeleCalendrier
import com.dortatec.app.donnees.ModeleLie
import com.dortatec.app.donnees.NouveauModele
import com.dortatec.app.donnees.NouveautesFichier
import com.dortatec.app.logique.ReglesSuivi
import com.dortatec.app.logique.ReglesSuivi.Instantane
import com.dortatec.app.logique.ReglesSuivi.Reglages
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** La veille des modèles suivis : ce qui se notifie d'un instantané à l'autre, et les rappels de retrait. */
class ReglesSuiviTest {
    private val F = "\u202f"
    private val actu = Embarque.actu.articles
    private val brume = "brume-large-2"
    private val suivis = setOf(brume, "orage-4")

    /**
     * s reads as the score followed by the low and high bounds of its margin, as the expected
     * alert text shows.
     */
    private fun fichier(s: List<Double>, nouveaux: List<String> = listOf("ancien", "nuee-12b", "x", "y")) = NouveautesFichier(
        nouveaux = nouveaux.map { NouveauModele(it, it.uppercase(), mapOf("x" to "Brumaire", "nuee-12b" to "Collectif Nuée")[it]) },
        suivi = EtatSuivi(outils = mapOf("lmstudio" to "LM Studio"), assistants = mapOf("studio" to "Brumaire Studio Pro"),
            modeles = mapOf(brume to EtatModeleSuivi(s, o = listOf("ollama", "lmstudio"), a = listOf("studio")))),
    )

    @Test
    fun compareDeuxInstantanes() {
        val tout = Reglages(nouveaux = "suivis", score = true, outils = true, articles = true)
        // A first run with no snapshot raises nothing and only records the followed model present
        // in the file.
        val (rien, premier) = ReglesSuivi.compare(null, fichier(listOf(81.0, 78.2, 83.9)), actu, suivis, setOf("Brumaire"), tout)
        assertEquals(0 to setOf(brume), rien.size to premier.modeles.keys)

        // Every article not about Brume or Hanfeng counts as read, so only those two produce
        // article alerts.
        val dejaLus = actu.map { it.url }.filter { "brume" !in it && "hanfeng" !in it }.toSet()
        val avant = Instantane(mapOf(brume to EtatModeleSuivi(listOf(81.0, 78.2, 83.9), o = listOf("ollama"))), setOf("ancien"), dejaLus)
        val (alertes, apres) = ReglesSuivi.compare(avant, fichier(listOf(84.5, 82.0, 87.0)), actu, suivis, setOf("Brumaire"), tout)
        // Keys are kind|id|value, in the order score, tools, subscriptions, articles, new models.
        // 84.5 is above the previous high of 83.9. lmstudio is the only tool missing from the
        // snapshot. x is new and from a followed lab, while "ancien" was already seen.
        assertEquals(listOf("score|$brume|84.5", "outil|$brume|lmstudio", "abonnement|$brume|studio",
            "article|https://clubic.example/ia/hanfeng-r2-top5", "article|https://numerama.example/ia/brume-large-2-ecriture", "nouveau|x"),
            alertes.map { it.cle })
        assertEquals("Brume Large 2 monte au-delà de sa marge$F: 81,0 → 84,5 (marge d'avant 78,2 à 83,9)", alertes[0].texte)
        assertEquals("Nouveau modèle chez Brumaire$F: X", alertes.last().texte)
        // Dans la marge : pas d'alerte de score ; « tous » laisse passer chaque nouveau.
        val calme = ReglesSuivi.compare(apres, fichier(listOf(83.0, 80.0, 86.0), listOf("ancien", "x", "y", "z")), actu, suivis, emptySet(),
            Reglages(nouveaux = "tous", score = true))
        // 83.0 lies inside the stored margin of 82.0 to 87.0, so no score alert is raised. Only z
        // is unseen.
        assertEquals(listOf("nouveau|z"), calme.first.map { it.cle })

        // La mémoire est bornée mais garde les identifiants encore présents aujourd'hui.
        val plein = Instantane(nouveauxVus = (listOf("x") + (1..599).map { "v$it" }).toSet(), articlesVus = (1..600).map { "u$it" }.toSet())
        // Both sets start at 600 entries. After compare, nouveauxVus still holds 600 and keeps x
        // and "neuf", which are present in the file, and every current article url is kept.
        val borne = ReglesSuivi.compare(plein, fichier(listOf(81.0), listOf("x", "neuf")), actu, suivis, emptySet(), tout).second
        assertEquals(600, borne.nouveauxVus.size)
        assertTrue("x" in borne.nouveauxVus && "neuf" in borne.nouveauxVus)
        assertTrue(actu.all { it.url in borne.articlesVus })

        val n = ReglesSuivi.notification(alertes)!!
        // The six alerts give a title with their count and a five-line body.
        assertEquals(Triple("6 nouvelles de vos modèles suivis", 5, null), Triple(n.first, n.second.lines().size, n.third))
    }

    @Test
    fun rappelsDeRetrait() {
        fun ev(date: String, id: String = brume) = EvenementCalendrier(date, "api", ModeleCalendrier(id, "Brume Large 2"),
            LieuCalendrier("Brumaire"), ModeleLie("brume-large-3", "Brume Large 3"))
        val n = NouveautesFichier(calendrier = Calendrier(listOf(ev("2026-03-20"), ev("2026-03-10"), ev("2026-03-08"), ev("2026-03-09", "autre"))))
        val rappels = ReglesSuivi.rappelsRetrait(n, suivis, LocalDate.parse("2026-03-08"))
        // Events for other models are dropped, and so is an event dated today. The reminder date
        // is three days before the event but never earlier than today: 20 March gives 17 March,
        // and 10 March gives 8 March.
        assertEquals(listOf("2026-03-20" to "2026-03-17", "2026-03-10" to "2026-03-08"), rappels.map { it.first.date to it.second.toString() })
        assertEquals("Brume Large 2 quitte l'API Brumaire dans 2 jours, le 10 mars 2026. Remplaçant désigné$F: Brume Large 3.",
            ReglesSuivi.texteRappel(rappels[1].first, rappels[1].second))
    }
}
