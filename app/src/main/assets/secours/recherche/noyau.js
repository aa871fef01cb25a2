/*
 * Noyau du moteur de recherche : découpe en mots, préparation de l'index, recherche.
 * ES5 simple, sans dépendance ni accès au réseau.
 *
 * L'index : { edition, groupes: [{type, libelle}], entrees: [{t, n, u, s, m: [mots]}],
 *             questions: [{id, titre, m: [mots], page, phrase, liens: [{n, u}]}] }
 */

var QI_ACCENTS = {
  "à": "a", "â": "a", "ä": "a", "á": "a", "ã": "a", "ç": "c", "é": "e", "è": "e", "ê": "e",
  "ë": "e", "î": "i", "ï": "i", "í": "i", "ô": "o", "ö": "o", "ó": "o", "ù": "u", "û": "u",
  "ü": "u", "ú": "u", "ÿ": "y", "ñ": "n", "œ": "oe", "æ": "ae"
};

// Mots vides, retirés des requêtes et de l'index (« modèle » ne distingue aucune entrée).
var QI_VIDES = {};
(function () {
  var l = ("le la les l de des du d un une et en a au aux pour par sur dans avec est ce c que qu " +
    "qui quoi quel quelle quels quelles lequel laquelle mon ma mes son sa ses se je j il elle on " +
    "vous tu y ou plus moins me m t s n ne pas faut peut modele modeles ia").split(" ");
  for (var i = 0; i < l.length; i++) QI_VIDES[l[i]] = true;
})();

// Premiers mots qui font d'une requête une question.
var QI_INTERROGATIFS = {
  "quel": true, "quelle": true, "quels": true, "quelles": true, "lequel": true, "laquelle": true,
  "comment": true, "combien": true, "pourquoi": true, "qui": true, "quoi": true, "ou": true,
  "quand": true, "est": true, "faut": true, "peut": true, "puis": true
};

/** Minuscules, sans accents. */
function normalise(t) {
  var s = String(t || "").toLowerCase(), r = "";
  for (var i = 0; i < s.length; i++) {
    var c = s.charAt(i);
    r += QI_ACCENTS.hasOwnProperty(c) ? QI_ACCENTS[c] : c;
  }
  return r;
}

/** Tous les mots du texte, mots vides compris. */
function motsBruts(t) {
  var l = normalise(t).split(/[^a-z0-9]+/), r = [];
  for (var i = 0; i < l.length; i++) if (l[i]) r.push(l[i]);
  return r;
}

/** Les mots qui portent le sens, sans doublon. */
function mots(t) {
  var l = motsBruts(t), r = [], vu = {};
  for (var i = 0; i < l.length; i++) {
    var m = l[i];
    if (QI_VIDES[m] || vu[m]) continue;
    vu[m] = true;
    r.push(m);
  }
  return r;
}

/** Un mot de la requête rejoint un mot de l'index : égal, ou l'un commence l'autre (3 lettres au moins). */
function rejoint(q, e) {
  if (q === e) return true;
  if (q.length >= 3 && e.indexOf(q) === 0) return true;
  return e.length >= 4 && q.indexOf(e) === 0;
}

/** Combien de mots de la requête l'entrée rejoint. */
function note(motsQ, motsE) {
  var n = 0;
  for (var i = 0; i < motsQ.length; i++) {
    for (var j = 0; j < motsE.length; j++) {
      if (rejoint(motsQ[i], motsE[j])) { n++; break; }
    }
  }
  return n;
}

/** La requête se lit comme une question : point d'interrogation, ou premier mot interrogatif. */
function estQuestion(q) {
  var t = String(q || "").replace(/\s+$/, "");
  if (t.charAt(t.length - 1) === "?") return true;
  var b = motsBruts(t);
  return b.length > 1 && QI_INTERROGATIFS[b[0]] === true;
}

/** Prépare l'index : les mots de chaque entrée et de chaque question. */
function prepare(index, options) {
  var p = { edition: index.edition || "", groupes: index.groupes || [], entrees: [], questions: [] };
  var e = index.entrees || [], i;
  for (i = 0; i < e.length; i++) {
    p.entrees.push({
      t: e[i].t, n: e[i].n, u: e[i].u, s: e[i].s || null,
      nom: normalise(e[i].n),
      mots: mots(e[i].n + " " + (e[i].m || []).join(" "))
    });
  }
  var q = index.questions || [];
  for (i = 0; i < q.length; i++) {
    p.questions.push({
      id: q[i].id, titre: q[i].titre, page: q[i].page || "", phrase: q[i].phrase || null,
      liens: q[i].liens || [],
      mots: mots(q[i].titre + " " + (q[i].m || []).join(" "))
    });
  }
  return p;
}

/** Cherche q dans l'index préparé : groupes par type, question reconnue, questions liées. */
function cherche(p, q) {
  var mq = mots(q), nomQ = normalise(q).replace(/^\s+|\s+$/g, "");
  var question = estQuestion(q);
  var rep = { question: question, groupes: [], liees: [] };
  if (!p || mq.length === 0) return rep;

  // Les entrées notées, un nom exact en tête.
  var notees = [], i;
  for (i = 0; i < p.entrees.length; i++) {
    var e = p.entrees[i], n = note(mq, e.mots);
    if (n === 0) continue;
    if (e.nom === nomQ) n += 100;
    notees.push({ e: e, n: n, i: i });
  }
  notees.sort(function (a, b) { return b.n - a.n || a.i - b.i; });

  // Regroupées dans l'ordre des groupes de l'index.
  for (var g = 0; g < p.groupes.length; g++) {
    var gr = { type: p.groupes[g].type, libelle: p.groupes[g].libelle, resultats: [] };
    for (i = 0; i < notees.length; i++) {
      var x = notees[i].e;
      if (x.t !== gr.type) continue;
      var r = { t: x.t, n: x.n, u: x.u };
      if (x.s) r.s = x.s;
      gr.resultats.push(r);
    }
    if (gr.resultats.length > 0) rep.groupes.push(gr);
  }

  // La question de l'index la plus proche répond ; les autres qui touchent la requête sont liées.
  var qs = [];
  for (i = 0; i < p.questions.length; i++) {
    var nq = note(mq, p.questions[i].mots);
    if (nq > 0) qs.push({ q: p.questions[i], n: nq, i: i });
  }
  qs.sort(function (a, b) { return b.n - a.n || a.i - b.i; });
  var debut = 0;
  if (question && qs.length > 0) {
    var Q = qs[0].q;
    rep.analyse = { intention: Q.id, page: Q.page, titre: Q.titre, liens: Q.liens };
    if (Q.phrase) rep.analyse.phrase = Q.phrase;
    debut = 1;
  }
  for (i = debut; i < qs.length && rep.liees.length < 3; i++) rep.liees.push(qs[i].q.titre);
  return rep;
}

/** Des exemples tirés de l'index : ses premières questions, puis le premier nom de chaque groupe. */
function exemples(p) {
  var r = [], i;
  if (!p) return r;
  for (i = 0; i < p.questions.length && r.length < 3; i++) r.push(p.questions[i].titre);
  for (var g = 0; g < p.groupes.length && g < 2; g++) {
    for (i = 0; i < p.entrees.length; i++) {
      if (p.entrees[i].t === p.groupes[g].type) { r.push(p.entrees[i].n); break; }
    }
  }
  return r;
}
