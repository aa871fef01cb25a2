/*
 * A local HTTP file server for tests. Each request is logged in demandes. It is answered with 503
 * when the whole site or that path is down. Otherwise it gets the replacement text or the file
 * under stubs, and JSON bodies have their placeholders filled.
 */
package com.dortatec.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in (stubs/) : le site (Depot.HOTE) et l'hôte des mises à jour (MiseAJour), un petit
 * serveur de fichiers sur 127.0.0.1, port libre. Il sert stubs/site/ depuis la racine et
 * stubs/maj/ sous /maj/ ; dans les fichiers .json, « {hote} » devient [adresse] (l'URL du fichier
 * dans maj/version.json) et « {maintenant} » l'instant de la demande (la date des alertes).
 * L'appli y est pointée par les extras de débogage
 * hote_essai = [adresse] et maj_hote = [adresseMaj].
 */
class SiteEssai private constructor(private val racine: File, port: Int) {

    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** L'adresse du site, sans barre finale : http://127.0.0.1:PORT. */
    val adresse: String get() = "http://127.0.0.1:${serveur.address.port}"

    /** L'adresse de l'hôte des mises à jour. */
    val adresseMaj: String get() = "$adresse/maj"

    /** Les chemins demandés, dans l'ordre. */
    val demandes = CopyOnWriteArrayList<String>()

    /** Vrai : toute demande reçoit 503, comme un site en panne. */
    @Volatile var enPanne = false

    /** Chemins qui reçoivent 503. */
    val pannes: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Textes servis à la place des fichiers, par chemin. */
    val remplaces = ConcurrentHashMap<String, String>()

    init {
        serveur.createContext("/") { sers(it) }
        serveur.start()
    }

    private fun sers(e: HttpExchange) = e.use {
        val chemin = URLDecoder.decode(e.requestURI.rawPath, "UTF-8")
        demandes += chemin
        if (enPanne || chemin in pannes) return@use e.sendResponseHeaders(503, -1)
        val fichier = if (chemin.startsWith("/maj/")) File(racine, "maj/" + chemin.removePrefix("/maj/"))
                      else File(racine, "site$chemin")
        val octets = remplaces[chemin]?.toByteArray()
            ?: fichier.takeIf { it.isFile && ".." !in chemin }?.readBytes()
            ?: return@use e.sendResponseHeaders(404, -1)
        val corps = if (chemin.endsWith(".json")) String(octets).replace("{hote}", adresse)
            .replace("{maintenant}", Instant.now().toString()).toByteArray() else octets
        e.responseHeaders.add("Content-Type", TYPES[chemin.substringAfterLast('.')] ?: "application/octet-stream")
        e.sendResponseHeaders(200, corps.size.toLong())
        e.responseBody.write(corps)
    }

    fun arrete() = serveur.stop(0)

    companion object {
        private val TYPES = mapOf(
            "json" to "application/json; charset=utf-8",
            "md" to "text/markdown; charset=utf-8",
            "apk" to "application/vnd.android.package-archive",
            "png" to "image/png",
            "webp" to "image/webp",
        )

        /** Le dossier stubs/, depuis la racine du projet ou depuis app/. */
        private fun stubs(): File =
            System.getProperty("stubs")?.let(::File)
                ?: listOf(File("stubs"), File("../stubs")).first { File(it, "site").isDirectory }

        /** Démarre le site sur un port libre (ou [port]). */
        fun demarre(port: Int = 0): SiteEssai = SiteEssai(stubs(), port)

        /** Démarre le site et le laisse tourner : `SiteEssai [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = demarre(args.firstOrNull()?.toInt() ?: 0)
            println("hote_essai=${s.adresse} maj_hote=${s.adresseMaj}")
        }
    }
}
