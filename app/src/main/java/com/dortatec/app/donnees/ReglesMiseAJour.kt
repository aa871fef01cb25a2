package com.dortatec.app.donnees

/**
 * Logique pure de la mise à jour de l’appli (l’APK hébergé par le site).
 * Sans réseau, sans horloge, sans Android.
 */
object ReglesMiseAJour {

    /** Adresse du fichier de version, hébergé à côté de l’APK. */
    const val ADRESSE = "https://appli.example/telecharger/android/version.json"

    /**
     * One day in milliseconds, 86 400 000; the L suffix makes the result a Long.
     */
    private const val UN_JOUR = 24 * 60 * 60 * 1000L

    /** Lit le fichier de version ; null s’il est absent ou illisible. */
    fun lis(texte: String?): VersionApk? =
        texte?.let { runCatching { jsonSite.decodeFromString<VersionApk>(it) }.getOrNull() }

    /** Une mise à jour est proposée si la version en ligne est strictement plus récente
     *  et qu’elle n’a pas été ignorée. Comparaison numérique, jamais de chaîne. */
    fun aProposer(enLigne: VersionApk?, actuel: Int, ignoree: Int?): Boolean {
        // Equal or older versions are never offered, whatever was ignored.
        if (enLigne == null || enLigne.versionCode <= actuel) return false
        // Only the exact ignored versionCode is suppressed, so a later release is offered again.
        return enLigne.versionCode != ignoree
    }

    /** Vérifie au plus une fois par jour, sauf si [force] contourne le délai. */
    fun aVerifier(derniere: Long, maintenant: Long, force: Boolean): Boolean =
        force || maintenant - derniere >= UN_JOUR

    /** On ne suit une adresse que sur le domaine du site. [hoteTest] sert au serveur
     *  local des tests. */
    fun adresseAutorisee(url: String, hoteTest: String?): Boolean =
        url.startsWith("https://appli.example/") || (hoteTest != null && url.startsWith(hoteTest))

    /** Empreinte SHA-256 d’un fichier, en hexadécimal minuscule. */
    fun sha256(f: java.io.File): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        f.inputStream().use { entree ->
            val tampon = ByteArray(64 * 1024)
            while (true) {
                // read returns -1 at end of stream and may fill less than the buffer, so only n
                // bytes are hashed.
                val n = entree.read(tampon)
                if (n < 0) break
                md.update(tampon, 0, n)
            }
        }
        // "%02x" keeps leading zeros and renders negative bytes as two unsigned hex digits, giving
        // 64 characters in all.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Le fichier reçu est-il celui que le catalogue annonce ? Le téléchargement peut
     *  être tronqué ou redirigé. Casse ignorée. Une empreinte absente n’est PAS validée. */
    fun empreinteValide(f: java.io.File, attendue: String): Boolean =
        attendue.isNotBlank() && sha256(f).equals(attendue.trim(), ignoreCase = true)
}
