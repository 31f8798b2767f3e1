/*
 * Toggles the current post in the favorites store each time it is invoked, and does nothing while
 * no post is loaded.
 */
package com.dradania.app.ui.screens

import androidx.compose.runtime.State
import com.dradania.app.data.WPPost
import com.dradania.app.store.FavoritesStore

class FavoriteToggleAction(private val postState: State<WPPost?>, private val favorites: FavoritesStore) : () -> Unit {
    override fun invoke() {
        postState.value?.let { favorites.toggle(it) }
    }
}
