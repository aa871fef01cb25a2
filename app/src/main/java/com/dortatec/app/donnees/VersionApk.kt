package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

/**
 * Description d'une version de l'APK.
 */
@Serializable
data class VersionApk(
    val versionCode: Int,
    val versionName: String = "",
    val url: String = "",
    val sha256: String = "",
    val taille: Long = 0,
    val notes: String = "",
    val commit: String = "",
    val date: String = ""
)
