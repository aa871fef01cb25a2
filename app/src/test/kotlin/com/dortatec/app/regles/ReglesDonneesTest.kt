/*
 * Covers the pure rules of the data layer using hand-built inputs and the embedded news feed.
 * Rafraichissement.decide compares the published version with the known one and with the edition
 * and news stamps the app holds, then returns whether to reload the edition and the news. The news
 * part pins day labels relative to a fixed today, grouping by day, the count of unseen articles,
 * the badge and the merge of an archive page. The alerts part filters events by settings, seen ids
 * and start date, then checks quiet hours and the notification text and target.
 */
package com.dortatec.app.regles

import com.dortatec.app.donnees.Article
import com.dortatec.app.donnees.Evenement
import com.dortatec.app.donnees.ModeleLie
import com.dortatec.app.donnees.PageArchiveActu
import com.dortatec.app.donnees.Rafraichissement
import com.dortatec.app.donnees.Rafraichissement.Decision
import com.dortatec.app.donnees.ReglagesAlertes
import com.dortatec.app.donnees.ReglesActu
import com.dortatec.app.donnees.ReglesAlertes
import com.dortatec.app.donnees.SuiteActu
import com.dortatec.app.donnees.VersionSite
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Les règles pures de la couche données : rafraîchissement, actu, suite d'archive, alertes. */
class ReglesDonneesTest {

    @Test
    fun rafraichissementDemandeCeQuiAChange() {
        val connue = VersionSite("41", miseEnLigne = "m1", editionEmpreinte = "e1", actuMaj = "a1")
        // The last two arguments are the edition and news stamp the app holds. Since connue
        // matches both, nothing is requested.
        fun d(v: VersionSite, c: VersionSite? = connue) = Rafraichissement.decide(v, c, "41", "a1")
        assertEquals(Decision(false, false), d(connue))
        assertEquals(Decision(true, false), d(connue.copy(edition = "42")))
        // Même édition : l'empreinte publiée fait foi ; sans elle, la mise en ligne.
        assertEquals(Decision(true, false), d(connue.copy(editionEmpreinte = "e2")))
        // A changed miseEnLigne alone counts for nothing while an editionEmpreinte is published.
        // Without the empreinte, the same change triggers a reload.
        assertEquals(Decision(false, false), d(connue.copy(miseEnLigne = "m2")))
        assertEquals(Decision(true, false), d(connue.copy(editionEmpreinte = null, miseEnLigne = "m2")))
        // With no known version the edition is fetched. The news flag stays false because actuMaj
        // still matches "a1".
        assertEquals(Decision(true, false), d(connue, null))
        assertEquals(Decision(false, true), d(connue.copy(actuMaj = "a2")))
        // A null actuMaj requests nothing.
        assertEquals(Decision(false, false), d(connue.copy(actuMaj = null)))
    }

    @Test
    fun actuParJourEtSuite() {
        val ajd = LocalDate.parse("2026-03-04")
        assertEquals(listOf("Aujourd'hui", "Hier", "Samedi 1er mars 2025", "Date inconnue"),
            listOf("2026-03-04T06:45:00+01:00", "2026-03-03", "2025-03-01", "bientôt").map { ReglesActu.jour(it, ajd) })
        val jours = ReglesActu.parJour(Embarque.actu.articles.sortedBy { it.media }, ajd)
        assertEquals(listOf("Aujourd'hui" to 2, "Hier" to 2, "Lundi 2 mars" to 2, "Samedi 28 février" to 1), jours.map { it.first to it.second.size })
        val arts = Embarque.actu.articles
        // With no set of seen keys, the count is 0 rather than every article.
        assertEquals(0, ReglesActu.nouveaux(arts, null))
        // The embedded feed holds 7 articles (2+2+2+1 in the grouping above). 2 of them are marked
        // seen, which leaves 5.
        assertEquals(5, ReglesActu.nouveaux(arts, arts.take(2).map { it.cle }.toSet()))
        // The badge is hidden at zero and capped at "9+" from 10 upward.
        assertEquals(listOf(null, "9", "9+"), listOf(0, 9, 10).map { ReglesActu.pastille(it) })

        fun a(url: String, date: String) = Article("Numerama", url, url, date)
        val liste = listOf(a("u1", "2026-03-04"), a("u2", "2026-03-02"))
        val page = listOf(a("u2", "2026-03-02"), a("u3", "2026-03-03"), a("u4", "2026-03-02"), a("u4", "2026-03-02"), a("u5", "2026-02-20"))
        // Doublons sautés, article plus récent que le dernier chargé écarté.
        assertEquals(listOf("u4", "u5"), SuiteActu.ajouts(liste, page).map { it.url })
        // Page 1 of 3 leads to page 2.
        assertEquals(2, SuiteActu.suivante(PageArchiveActu(page = 1, pages = 3, suivante = "/p2")))
    }

    @Test
    fun alertesRetenuesTexteEtCible() {
        val depuis = OffsetDateTime.parse("2026-03-01T00:00:00+01:00").toInstant().toEpochMilli()
        val orage = ModeleLie("orage-4", "Orage 4")
        fun e(id: String, portee: String = "general", rang: Int? = 3, avant: Int? = 12, date: String = "2026-03-02T08:00:00+01:00",
              type: String = "entree_top", m: ModeleLie? = orage) = Evenement(id, date, "41", type, portee, m, rang, avant)
        val evts = listOf(e("ok"), e("deja-dans-le-top", avant = 5), e("hors-top", rang = 11), e("autre-type", type = "sortie_top"),
            e("vu"), e("ancien", date = "2026-02-20T08:00:00+01:00"), e("tache", "code", 1, null), e("tache-non-suivie", "maths", 1, null))
        val r = ReglagesAlertes(top = true, topN = 10, taches = setOf("code"), depuis = depuis)
        val retenus = ReglesAlertes.retenus(evts, r, setOf("vu"))
        // Only "ok" and "tache" pass. One event was already in the top before, one ranks 11
        // (beyond topN), one has another type, one is seen, one predates depuis, and maths is not
        // a followed task.
        assertEquals(listOf("ok", "tache"), retenus.map { it.id })
        // Default settings keep no event.
        assertEquals(emptyList<Evenement>(), ReglesAlertes.retenus(evts, ReglagesAlertes(), emptySet()))
        // Quiet hours cover 22:00 through 07:59. The times 08:00 and 21:59 fall outside.
        assertEquals(listOf(true, true, false, false), listOf(22 to 0, 7 to 59, 8 to 0, 21 to 59).map { ReglesAlertes.silence(LocalTime.of(it.first, it.second)) })

        val noms = mapOf("code" to "Code")
        assertEquals("Du nouveau dans vos classements" to "Orage 4 entre dans le top 10\u202f: 3\u1d49 du classement général",
            ReglesAlertes.notification(retenus.take(1), r, noms))
        // A task event names its task through noms and writes rank 1 as "1er".
        assertEquals("Orage 4 entre dans le top 10 en Code\u202f: 1er", ReglesAlertes.texte(retenus[1], r, noms))
        // Events that all concern one model target its sheet. When models differ but share one
        // task, the target is that task's ranking. Otherwise it is the general ranking.
        assertEquals("fiche:orage-4", ReglesAlertes.cible(retenus))
        val lumen = ModeleLie("lumen-3-pro", "Lumen 3 Pro")
        assertEquals("classement:code", ReglesAlertes.cible(listOf(e("a", "code"), e("b", "code", m = lumen))))
        assertEquals("classement:general", ReglesAlertes.cible(listOf(e("a", "code"), e("b", "maths", m = lumen))))
    }
}
