package com.dortatec.app.ui.composants

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.dortatec.app.App
import com.dortatec.app.donnees.EnTetes
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Récupère une photo depuis son URL, la décode, et la garde en cache : en mémoire sous son URL, et sur disque sous une empreinte de l'URL.
 */
internal object Photos {
  /**
   * The budget is in bytes because sizeOf counts 4 bytes per pixel: a 1000×1000 image weighs
   * 4,000,000, so about six fit.
   */
  private val mémoire = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
    /** Octets consommés par une image décodée : le cache se régule tout seul. */
    override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
  }

  /**
   * Charge l'image identifiée par [url], ou nul si elle reste inaccessible. Réseau et décodage s'exécutent sur [Dispatchers.IO], hors du fil d'interface.
   */
  suspend fun charge(url: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
      // Seules les images du domaine officiel ont vocation à entrer en mémoire.
      if (runCatching { URL(url) }.getOrNull()?.let { it.protocol == "https" && it.host == "editeur.example" } != true) return@withContext null

      // Cache mémoire d'abord.
      mémoire[url]?.let { return@withContext it }

      // Clé du cache disque : une empreinte de l'URL. Hors-ligne et relancé, le cache disque répond sans nouvelle demande.
      val cache = File(App.instance.cacheDir, "photos").apply { mkdirs() }
      // The SHA-1 digest gives 20 bytes, or 40 hex characters, which makes a file name without the
      // slashes and colons of the URL.
      val empreinte = MessageDigest.getInstance("SHA-1")
        .digest(url.toByteArray())
        .joinToString("") { "%02x".format(it) }
      val fichier = File(cache, empreinte)

      if (!fichier.exists()) {
        // Toute erreur réseau ou disque est ignorée : la photo reste simplement absente.
        runCatching {
          val connexion = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 15_000
            EnTetes.applique(this)
          }
          try {
            // Any status other than 200 writes nothing, so a later call tries again.
            if (connexion.responseCode == HttpURLConnection.HTTP_OK) {
              // Écriture atomique : un fichier partiel ne doit jamais passer pour complet.
              val fichierTmp = File(cache, "$empreinte.part")
              connexion.inputStream.use { entree -> fichierTmp.outputStream().use { entree.copyTo(it) } }
              // The rename runs only after the copy has finished, so a failure mid-copy leaves
              // just the .part file, which the existence checks never look at.
              fichierTmp.renameTo(fichier)
            }
          } finally {
            connexion.disconnect()
          }
        }
      }
      if (!fichier.exists()) return@withContext null

      // Tout échec de décodage donne nul.
      val image = try {
        BitmapFactory.decodeFile(fichier.path)?.asImageBitmap()
      } catch (_: Throwable) {
        null
      }
      // An undecodable file is dropped, so a later call downloads it again.
      if (image == null) fichier.delete()
      // Only decoded images enter memory.
      image?.also { mémoire.put(url, it) }
    }
}
