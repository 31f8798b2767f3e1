/*
 * Shows the saved favorites as a list of tappable cards, read from the favorites store in the app
 * container. The list recomposes whenever the store emits a new list. Tapping a card hands that
 * item's id to the caller's callback, and an empty store shows a single centered message instead.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dradania.app.utils.LocalAppContainer

/**
 * The opt-in is required because CenterAlignedTopAppBar is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    paddingValues: PaddingValues,
    onPostClick: (Int) -> Unit
) {
    // An app container must be provided higher in the composition for this lookup to succeed.
    val container = LocalAppContainer.current
    // Calling collectAsState without an initial value means favorites is a StateFlow, so its
    // current list is available on the first frame.
    val favorites by container.favoritesStore.favorites.collectAsState()

    // The Box stacks the app bar over the list, and the list's top padding keeps the two apart.
    Box(modifier = Modifier.padding(paddingValues)) {
        CenterAlignedTopAppBar(title = { Text("Закладки") })
        // Leave room for the top app bar above the list
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 56.dp)
        ) {
            // The placeholder is emitted as a list item, so the LazyColumn stays in place even
            // when it has no entries.
            if (favorites.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "Нет избранных новостей",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            } else {
                items(favorites) { fav ->
                    Card(
                        onClick = { onPostClick(fav.id) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(fav.title, style = MaterialTheme.typography.titleSmall)
                            // take(10) keeps the yyyy-MM-dd part of an ISO-8601 timestamp, and a
                            // shorter string is shown whole.
                            Text(
                                fav.dateIso.take(10),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // A divider is drawn after every card, including the last one.
                    HorizontalDivider()
                }
            }
        }
    }
}
