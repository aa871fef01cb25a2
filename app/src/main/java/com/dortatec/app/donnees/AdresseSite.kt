/*
 * Returns null for a null or blank path, prefixes paths starting with "/" with HOTE_SITE, and
 * returns any other path unchanged.
 */
package com.dortatec.app.donnees

/** Un chemin relatif (commençant par « / ») est rendu absolu sur l'hôte du site ; vide → null. */
fun adresseSite(chemin: String?): String? = chemin?.takeIf { it.isNotBlank() }
    ?.let { if (it.startsWith("/")) HOTE_SITE + it else it }

const val HOTE_SITE = "https://site-editeur.example"
