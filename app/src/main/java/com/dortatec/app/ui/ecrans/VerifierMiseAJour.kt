package com.dortatec.app.ui.ecrans

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.dortatec.app.donnees.MiseAJour

/** La vérification à la demande annonce toujours son résultat, trouvé ou non. */
suspend fun verifierMiseAJour(context: Context, messages: SnackbarHostState) {
    // 1353 : code de la version installée
    val verifiee = MiseAJour.verifie(context, 1353, null, 0L, true, ::marquerMajVerifiee)
    val message = when {
        // A null result is reported as having no network.
        verifiee == null -> "Pas de réseau\u202f: impossible de vérifier pour l'instant."
        // Only a strictly higher version code is announced; equal or lower means up to date.
        verifiee.versionCode > 1353 -> "La version " +
            "${verifiee.versionName} est prête\u202f: installez-la depuis l’accueil."
        else -> "Vous avez déjà la dernière version."
    }
    messages.showSnackbar(message)
}
