/*
 * Checks the navigation rules of Navigateur through its public calls. Every route lands on one
 * level: a tab, a stacked page, a modal or a sheet. Back undoes these levels from the top down,
 * and the state survives a Saver round trip. The second test feeds traiterDemande request strings
 * of the form root:view/step/… and checks the tab, view and stack each produces, and that the
 * request is consumed.
 */
package com.dortatec.app.demarrage

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaverScope
import com.dortatec.app.ui.Navigateur
import com.dortatec.app.ui.Onglet
import com.dortatec.app.ui.traiterDemande
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Les règles de la navigation : niveaux des routes, pile de retour, demandes « racine:vue/étape/… ». */
@RunWith(RobolectricTestRunner::class)
class RoutesTest {

    /**
     * A fresh navigator per test, starting with only the home route on its stack, so the tests
     * share no state.
     */
    private fun nav() = Navigateur(listOf("accueil"), "general")

    @Test
    fun chaqueRouteASonNiveauEtLeRetourLesDefaitDansLOrdre() {
        val nav = nav()
        nav.classement("code")
        assertEquals(Onglet.Classement, nav.onglet)
        assertEquals("code", nav.vueClassement)
        // Une page s'empile sur l'onglet, la suivante la remplace : la pile ne dépasse pas deux.
        nav.va("fiche:a"); nav.va("fiche:b")
        assertEquals(listOf("classement", "fiche:b"), nav.pile.toList())
        // Un modal ou une feuille se posent au-dessus sans toucher la pile ; un modal ferme la feuille.
        nav.va("pourquoi:b")
        assertEquals("pourquoi:b", nav.feuille)
        nav.va("comparer:a,b")
        assertNull(nav.feuille)
        assertEquals("comparer:a,b", nav.modal)
        nav.va("guides:premiers-pas")
        assertEquals("guides:premiers-pas", nav.feuille)
        assertEquals(listOf("classement", "fiche:b"), nav.pile.toList())

        // Sauvegardé puis relu (rotation), l'état est le même.
        val relu = Navigateur.Saver.restore(with(Navigateur.Saver) { SaverScope { true }.save(nav) }!!)!!
        // The expected list puts view, modal and sheet first, then the whole stack, so one
        // comparison checks every saved field in order.
        assertEquals(listOf("code", "comparer:a,b", "guides:premiers-pas", "classement", "fiche:b"),
            listOf(relu.vueClassement, relu.modal, relu.feuille) + relu.pile)

        // Retour : la feuille, puis le modal, puis la page, puis l'accueil ; ensuite plus rien.
        assertTrue(nav.retour()); assertNull(nav.feuille); assertEquals("comparer:a,b", nav.modal)
        assertTrue(nav.retour()); assertNull(nav.modal)
        assertTrue(nav.retour()); assertEquals(listOf("classement"), nav.pile.toList())
        // After the page is popped the tab is still the ranking tab, not home, so one more back
        // step remains.
        assertTrue(nav.peutRevenir)
        assertTrue(nav.retour()); assertEquals(Onglet.Accueil, nav.onglet)
        assertFalse(nav.peutRevenir)
        // At home with nothing above, retour returns false and peutRevenir is false, so both
        // report the bottom level the same way.
        assertFalse(nav.retour())
    }

    @Test
    fun uneDemandeChoisitLOngletLaVueEtLesEtapes() = runBlocking {
        val nav = nav()
        val demande = mutableStateOf<String?>("classement:web/fiche:a")
        // traiterDemande runs inside runBlocking because it is a suspending call. The assertNull
        // below checks it clears the request once handled.
        traiterDemande(demande, nav)
        assertNull(demande.value)
        assertEquals("web", nav.vueClassement)
        // The view web is applied first, then the step fiche:a is pushed on the ranking tab root.
        assertEquals(listOf("classement", "fiche:a"), nav.pile.toList())

        // Sur l'Actu, la vue est le filtre du média ; sans vue, aucun filtre.
        traiterDemande(mutableStateOf("actu:Numerama"), nav)
        assertEquals(Onglet.Actu, nav.onglet)
        assertEquals("Numerama", nav.filtreActu)
        // A bare root with no view clears the filter left by the previous request instead of
        // keeping it.
        traiterDemande(mutableStateOf("actu"), nav)
        assertNull(nav.filtreActu)

        // Une racine inconnue ouvre l'accueil et rejoue toutes les étapes, la première comprise.
        traiterDemande(mutableStateOf("reglages/tache:code"), nav)
        assertEquals(listOf("accueil"), nav.pile.toList())
        assertEquals("reglages", nav.modal)
        assertEquals("tache:code", nav.feuille)
    }
}
