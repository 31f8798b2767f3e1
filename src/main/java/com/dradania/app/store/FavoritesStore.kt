package com.dradania.app.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dradania.app.data.FavoritePost
import com.dradania.app.data.WPPost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The delegate keeps one DataStore per file name; renaming detaches stored favorites.
 */
private val Context.favoritesDataStore: DataStore<Preferences> by preferencesDataStore(name = "dradania.favorites")

/**
 * Favorite posts, newest first, kept as one JSON list in the DataStore above. The list is read
 * once at construction, so a new store (a restart) shows what an earlier one saved.
 */
class FavoritesStore(context: Context) {
    private val dataStore = context.favoritesDataStore
    private val serializer = ListSerializer(FavoritePost.serializer())

    private val _favorites = MutableStateFlow(runBlocking { load() })
    val favorites: StateFlow<List<FavoritePost>> = _favorites

    fun contains(id: Int): Boolean = _favorites.value.any { it.id == id }

    /** Adds the post, or removes it if it is already a favorite, and saves the list. */
    fun toggle(post: WPPost) {
        _favorites.update { current ->
            if (current.any { it.id == post.id }) {
                current.filterNot { it.id == post.id }
            } else {
                listOf(
                    FavoritePost(
                        id = post.id,
                        title = post.plainTitle(),
                        excerpt = post.plainExcerpt(),
                        dateIso = post.date.toString(),
                        imageUrl = post.featuredImageUrl,
                    )
                ) + current
            }
        }
        // Written before returning, so a store built right after reads the new list.
        runBlocking {
            dataStore.edit { it[FAVORITES_KEY] = Json.encodeToString(serializer, _favorites.value) }
        }
    }

    // A missing or unreadable value loads as an empty list.
    private suspend fun load(): List<FavoritePost> {
        val stored = dataStore.data.first()[FAVORITES_KEY] ?: return emptyList()
        return runCatching { Json.decodeFromString(serializer, stored) }.getOrDefault(emptyList())
    }

    companion object {
        private val FAVORITES_KEY = stringPreferencesKey("favorites")
    }
}
