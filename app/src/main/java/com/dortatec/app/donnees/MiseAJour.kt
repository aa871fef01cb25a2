package com.dortatec.app.donnees

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Mises à jour de l'appli.
 *
 * Avant toute installation, l'appli vérifie :
 *  - l'ADRESSE du téléchargement, qui doit être autorisée ;
 *  - son EMPREINTE (SHA-256) : un fichier qui ne correspond pas n'est
 *    jamais installé, et l'exemplaire écarté est effacé.
 *
 * L'installation passe par le système (FileProvider + ACTION_VIEW). Si
 * l'autorisation « installer des applis » manque, on mène directement à
 * son écran au lieu d'une erreur muette.
 */
object MiseAJour {

    sealed interface Etat {
        data object Rien : Etat
        data class Disponible(val v: VersionApk) : Etat
        data class Telechargement(val v: VersionApk, val progres: Float) : Etat
        data class Erreur(val v: VersionApk?, val message: String) : Etat
    }

    private val _etat = MutableStateFlow<Etat>(Etat.Rien)
    val etat: StateFlow<Etat> = _etat

    /** Test uniquement : hôte des fichiers (une réplique locale). */
    @Volatile
    var hoteTest: String? = null

    private fun adresse(): String {
        val h = hoteTest
        return if (h != null) h.trimEnd('/') + "/version.json" else ReglesMiseAJour.ADRESSE
    }

    /**
     * Consulte le site si voulu (cadence), et annonce une version plus
     * récente par [etat]. Hors cadence, rien n'est touché.
     */
    suspend fun verifie(
        ctx: Context,
        actuel: Int,
        ignoree: Int?,
        derniere: Long,
        force: Boolean,
        note: suspend (Long) -> Unit,
    ): VersionApk? {
        val maintenant = System.currentTimeMillis()
        if (!ReglesMiseAJour.aVerifier(derniere, maintenant, force)) return null
        // Any network error becomes null input to lis, never an exception out of verifie.
        val v = withContext(Dispatchers.IO) { ReglesMiseAJour.lis(runCatching { lit(adresse()) }.getOrNull()) }
        // The check time is recorded even when the fetch or parse failed, so failed attempts also
        // count toward the cadence.
        note(System.currentTimeMillis())
        _etat.value =
            if (ReglesMiseAJour.aProposer(v, actuel, ignoree)) {
                Etat.Disponible(v!!)
            } else {
                Etat.Rien
            }
        return v
    }

    /** « Plus tard » : l'annonce disparaît. */
    fun masque() {
        _etat.value = Etat.Rien
    }

    /**
     * Télécharge, vérifie l'empreinte, puis propose l'installation. Un échec
     * du téléchargement ou de la vérification devient un [Etat.Erreur]
     * lisible. Un fichier dont l'empreinte ne correspond pas n'est jamais
     * proposé à l'installation.
     */
    suspend fun installe(
        ctx: Context,
        v: VersionApk,
    ) {
        // The address is checked before any file is touched.
        if (!ReglesMiseAJour.adresseAutorisee(v.url, hoteTest)) {
            _etat.value =
                Etat.Erreur(v, "Téléchargement refusé : l'appli n'accepte que les fichiers de appli.example.")
            return
        }
        val dossier = File(ctx.cacheDir, "maj").apply { mkdirs() }
        // Every earlier download is removed first, so the cache folder holds at most this one APK.
        dossier.listFiles()?.forEach { it.delete() } // les autres téléchargements d'abord
        val cible = File(dossier, "quelle-ia-${v.versionCode}.apk")
        val ok =
            withContext(Dispatchers.IO) {
                runCatching {
                    val c = URL(v.url).openConnection() as HttpURLConnection
                    c.connectTimeout = 10_000
                    c.readTimeout = 30_000
                    EnTetes.applique(c)
                    try {
                        if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
                        // The declared size wins over Content-Length, which is -1 when unknown;
                        // the floor of 1 avoids dividing by zero. With no size at all, total is 1
                        // and progress reads 1 after the first chunk.
                        val total = (if (v.taille > 0) v.taille else c.contentLengthLong).coerceAtLeast(1)
                        var lu = 0L
                        c.inputStream.use { entree ->
                            cible.outputStream().use { sortie ->
                                val tampon = ByteArray(64 * 1024)
                                while (true) {
                                    val n = entree.read(tampon)
                                    if (n < 0) break
                                    sortie.write(tampon, 0, n)
                                    lu += n
                                    _etat.value = Etat.Telechargement(v, (lu.toFloat() / total).coerceIn(0f, 1f))
                                }
                            }
                        }
                        true
                    } finally {
                        c.disconnect()
                    }
                }.getOrDefault(false)
            }
        // A partial file from a failed download is removed before reporting.
        if (!ok) {
            cible.delete()
            _etat.value =
                Etat.Erreur(v, "Téléchargement impossible : vérifiez la connexion, puis réessayez.")
            return
        }
        // The hash is checked only on a complete, HTTP 200 download. A mismatching file is deleted
        // here, so it is never handed to the installer.
        if (!ReglesMiseAJour.empreinteValide(cible, v.sha256)) {
            cible.delete()
            _etat.value =
                Etat.Erreur(
                    v,
                    "Le fichier reçu ne correspond pas à la version publiée : rien n'a été installé.",
                )
            return
        }
        // Installation : autorisation du système, puis l'installeur.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            _etat.value =
                Etat.Erreur(
                    v,
                    "Autorisez QUELLE IA à installer des applis (réglage qui vient de s'ouvrir), puis touchez de nouveau « Mettre à jour ».",
                )
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        // The authority must match a FileProvider declared as the package name plus ".fichiers".
        // The read grant below lets the installer open this cache file.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fichiers", cible)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        // Starting the installer does not confirm the install, so the announcement stays available
        // for another attempt.
        _etat.value = Etat.Disponible(v) // l'annonce reste affichée
    }

    internal fun lit(adresse: String): String {
        val c = URL(adresse).openConnection() as HttpURLConnection
        c.connectTimeout = 8_000
        c.readTimeout = 10_000
        // Asks caches not to serve a stale version.json.
        c.setRequestProperty("Cache-Control", "no-cache")
        EnTetes.applique(c)
        return try {
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
