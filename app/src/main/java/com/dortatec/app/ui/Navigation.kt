package com.dortatec.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/** Navigateur persistant — rememberSaveable, donc survit à une rotation et à une mort de processus. */
@Composable
fun rememberNavigateur(vue: String): Navigateur =
    rememberSaveable(saver = Navigateur.Saver) { Navigateur(listOf(Onglet.Accueil.route), vue) }

/** Positions de défilement, persistées via rememberSaveable (cf. [EtatsDefilement]). */
@Composable
fun rememberEtatsDefilement(): EtatsDefilement =
    rememberSaveable(saver = EtatsDefilement.Saver) { EtatsDefilement() }
