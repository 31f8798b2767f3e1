/*
 * Shows categories as collapsible groups plus an optional "Weitere Kategorien" section, backed by
 * a CategoryMenuViewModel built from the app container's category service. Loading starts when the
 * screen enters composition and again on pull-to-refresh. The view model's group, others, loading
 * and error flows are collected as Compose state and select one of three list states: placeholder
 * rows, a single message, or the grouped content. Open and closed sections are kept per name in a
 * local state map. Tapping a category row passes its id and name to the caller's callback.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dradania.app.ui.components.SkeletonBlock
import com.dradania.app.utils.LocalAppContainer
import com.dradania.app.viewmodel.CategoryMenuViewModel

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun CategoriesScreen(
    paddingValues: PaddingValues,
    onCategoryClick: (Int, String) -> Unit
) {
    val container = LocalAppContainer.current
    // The factory runs only when no view model of this type exists yet for the current owner, so
    // the category service is captured once, at creation.
    val vm: CategoryMenuViewModel = viewModel(factory = viewModelFactory {
        initializer { CategoryMenuViewModel(container.categoryService) }
    })

    val groups by vm.groups.collectAsState()
    val others by vm.others.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()
    // Keys are group root names plus the literal "others" for the extra section; a missing key
    // reads as collapsed. Because this uses remember rather than saved state, all sections close
    // again whenever the screen leaves composition.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    // Reading the map during composition subscribes to it, so toggling this entry recomposes the
    // screen.
    val othersExpanded = expanded["others"] ?: false

    // With Unit as key the effect runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        vm.load()
    }

    // Tying refreshing to isLoading makes the indicator spin for every load, including the first
    // one started by the effect above.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isLoading,
        onRefresh = { vm.load() }
    )

    Box(Modifier.padding(paddingValues)) {
        CenterAlignedTopAppBar(
            title = { Text("Kategorien") }
        )
        // The 56 dp top padding keeps the list below the app bar, which sits in the same Box and
        // would otherwise overlap it.
        Box(Modifier.fillMaxSize().padding(top = 56.dp).pullRefresh(pullRefreshState)) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Placeholders appear only while nothing has loaded yet; during a later refresh
                // the previous data stays on screen.
                if (isLoading && groups.isEmpty() && others.isEmpty()) {
                    items(8) {
                        Row(
                            Modifier.fillMaxWidth().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SkeletonBlock(Modifier.fillMaxWidth(0.5f).height(26.dp))
                            Spacer(Modifier.weight(1f))
                            SkeletonBlock(Modifier.size(20.dp))
                        }
                    }
                } else if (groups.isEmpty() && others.isEmpty()) {
                    // Reached when loading has ended and both lists are empty, so an error
                    // message, if there is one, replaces the default text.
                    item {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            Text(errorMessage ?: "Keine Kategorien vorhanden.")
                        }
                    }
                } else {
                    // The index is ignored and no key is given, so lazy items are matched by
                    // position; if groups reorder, each card takes the expansion state of whatever
                    // name it now shows.
                    itemsIndexed(groups) { _, group ->
                        val isExpanded = expanded[group.rootName] ?: false
                        Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Column {
                                ListItem(
                                    headlineContent = { Text(group.rootName, style = MaterialTheme.typography.titleMedium) },
                                    trailingContent = {
                                        Icon(
                                            if (isExpanded) Icons.Default.ExpandMore else Icons.Filled.ChevronRight,
                                            contentDescription = null
                                        )
                                    },
                                    modifier = Modifier.clickable { 
                                        // Flips the value captured at composition time; the map
                                        // write triggers recomposition with the new icon and
                                        // children.
                                        expanded[group.rootName] = !isExpanded
                                    }
                                )
                                if (isExpanded) {
                                    // Children are laid out inside the group's single lazy item,
                                    // so a large group is composed all at once rather than lazily.
                                    group.children.forEach { cat ->
                                        ListItem(
                                            headlineContent = { CategoryMenuRow(cat.name, cat.count) },
                                            leadingContent = { Icon(Icons.Default.AutoAwesome, contentDescription = null) }, // Sub indicator
                                            modifier = Modifier.clickable { onCategoryClick(cat.id, cat.name) }
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The header and its body are two separate lazy items; the body item emits
                    // nothing while collapsed.
                    if (others.isNotEmpty()) {
                        item {
                            ListItem(
                                headlineContent = { Text("Weitere Kategorien", style = MaterialTheme.typography.titleMedium) },
                                trailingContent = {
                                    Icon(
                                        if (othersExpanded) Icons.Default.ExpandMore else Icons.Filled.ChevronRight,
                                        contentDescription = null
                                    )
                                },
                                modifier = Modifier.clickable { 
                                    expanded["others"] = !othersExpanded
                                }
                            )
                        }
                        item {
                            if (othersExpanded) {
                                Column {
                                    // These rows use CategoryMenuRow directly, without a ListItem
                                    // or leading icon, unlike children of named groups.
                                    others.forEach { cat ->
                                        CategoryMenuRow(
                                            cat.name,
                                            cat.count,
                                            Modifier.clickable { onCategoryClick(cat.id, cat.name) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Declared after the list so it draws on top of it, centred under the app bar.
            PullRefreshIndicator(refreshing = isLoading, state = pullRefreshState, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}

/**
 * Lays out one category row with the title on the left and an optional count pushed to the right
 * edge.
 */
@Composable
fun CategoryMenuRow(title: String, count: Int?, modifier: Modifier = Modifier) {
    // The caller's modifier comes before the width and padding, so a clickable passed in covers
    // the whole padded row.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.weight(1f))
        // A null count shows nothing, while zero is shown as "0".
        count?.let {
            Text(it.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
