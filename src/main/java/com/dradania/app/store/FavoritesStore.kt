package com.dradania.app.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per file name; renaming detaches stored favorites.
 */
private val Context.favoritesDataStore: DataStore<Preferences> by preferencesDataStore(name = "dradania.favorites")
