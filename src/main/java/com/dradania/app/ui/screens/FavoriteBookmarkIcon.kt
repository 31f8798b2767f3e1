/*
 * Picks the bookmark icon for the current post: filled when the favorites store contains its id,
 * outlined otherwise.
 */
package com.dradania.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dradania.app.data.WPPost
import com.dradania.app.store.FavoritesStore

class FavoriteBookmarkIcon(private val favorites: FavoritesStore, private val postState: State<WPPost?>) {
    @Composable
    fun Content() {
        // A null post, meaning none is loaded yet, skips the store lookup and falls back to the
        // outlined icon.
        val icon = postState.value
            ?.let { if (favorites.contains(it.id)) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder }
            ?: Icons.Filled.BookmarkBorder
        Icon(icon, contentDescription = "Favori")
    }
}
