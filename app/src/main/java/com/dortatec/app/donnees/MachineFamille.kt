/*
 * Both fields lack defaults, so decoding requires both keys.
 */
package com.dortatec.app.donnees

import kotlinx.serialization.Serializable

@Serializable
data class MachineFamille(val machine: String, val version: String)
