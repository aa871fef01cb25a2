/*
 * Ce que la page du moteur expose à l'appli (MoteurRecherche.kt) :
 * QI_PREP (l'index préparé par prepare), qiCherche(q) et qiExemples(), qui rendent du texte JSON.
 */

var QI_PREP = null;

/** La réponse à q, en texte JSON. */
function qiCherche(q) {
  return JSON.stringify(cherche(QI_PREP, q));
}

/** Les exemples de requêtes, en texte JSON. */
function qiExemples() {
  return JSON.stringify(exemples(QI_PREP));
}
