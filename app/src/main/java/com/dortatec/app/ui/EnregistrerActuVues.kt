package com.dortatec.app.ui

import com.dortatec.app.App
import com.dortatec.app.donnees.Article
import com.dortatec.app.donnees.Reglages

/** Marque les articles comme vus si rien n'a encore été vu ou si l'onglet Actu est affiché. */
suspend fun enregistrerActuVues(r: Reglages, nav: Navigateur, app: App, articles: List<Article>) {
    // Null means nothing was ever recorded, so the first batch counts as seen even outside Actu.
    if (r.actuVues == null || nav.onglet == Onglet.Actu)
        app.reglages.actuVue(articles.map { it.cle })
}
