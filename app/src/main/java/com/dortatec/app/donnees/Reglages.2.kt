package com.dortatec.app.donnees

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single DataStore per process for the file "reglages"; a second DataStore on
 * the same file fails.
 */
private val Context.magasin: DataStore<Preferences> by preferencesDataStore(name = "reglages")
