/*
 * A Compose screen where the user picks which post categories send push notifications. It reads
 * the persisted "all" flag and the set of category ids as state from the settings store, and loads
 * the category list, sorted by CategorySorter, on first composition and on pull refresh. Each
 * toggle goes through saveAndSync, which writes both settings and then updates the push
 * subscriptions in a coroutine. The switches reflect a change only once the settings flows emit
 * the new values, not from local state. The list shows placeholder rows while the first load runs,
 * an error row when there are no categories, and otherwise one switch per category.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradania.app.AppContainer
import com.dradania.app.data.WPCategory
import com.dradania.app.services.CategorySorter
import com.dradania.app.utils.LocalAppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun NotificationCategoriesScreen(
    paddingValues: PaddingValues,
    onNavigateBack: () -> Unit
) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    
    // Until the store emits, these start as false and an empty set, so every category switch can
    // briefly render off.
    val pushAll by container.settingsStore.pushCategoriesAll.collectAsState(initial = false)
    val pushIds by container.settingsStore.pushCategoryIds.collectAsState(initial = emptySet())
    
    // This is held with remember and not saved, so it is lost when the screen leaves composition
    // and is fetched again by the LaunchedEffect.
    var categories by remember { mutableStateOf<List<WPCategory>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // On failure the previous categories are kept, so a failed refresh leaves the old list on
    // screen and the error text appears only when the list is empty. isLoading is reset after both
    // the success and the failure path. If localizedMessage is null, the error row falls back to
    // its default text.
    suspend fun load() {
        isLoading = true
        error = null
        try {
            val list = container.categoryService.fetchCategories()
            categories = CategorySorter.sort(list)
        } catch (t: Throwable) {
            error = t.localizedMessage
        }
        isLoading = false
    }

    // Persists the push settings and updates the topic subscriptions
    fun saveAndSync(
        scope: CoroutineScope,
        container: AppContainer,
        nextAll: Boolean,
        nextIds: Set<Int>
    ) {
        // The three calls run in order in one coroutine, so subscriptions are updated only after
        // both settings are written. The switches read the store's flows, so they flip once the
        // writes propagate back.
        scope.launch {
            container.settingsStore.setPushCategoriesAll(nextAll)
            container.settingsStore.setPushCategoryIds(nextIds)
            container.pushManager.updateSubscriptions(nextIds, nextAll)
        }
    }
    
    // Load on start and on pull refresh
    LaunchedEffect(Unit) {
        // A Unit key makes this run once each time the screen enters composition, not on every
        // recomposition.
        load()
    }
    
    // refreshing is tied to isLoading, so the indicator also shows during the initial load, not
    // only after a pull.
    val pullState = rememberPullRefreshState(
        refreshing = isLoading,
        onRefresh = {
            scope.launch {
                load()
            }
        }
    )

    Box(
        modifier = Modifier.padding(paddingValues)
    ) {
        CenterAlignedTopAppBar(
            title = { Text("Notifications Categories") },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "back")
                }
            }
        )

        // The top padding of 56.dp keeps the list clear of the app bar, because the outer Box
        // stacks its children instead of laying them out in a column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 56.dp)
                .pullRefresh(pullState)
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // All-categories toggle
                item {
                    // Turning All on stores an empty id set, and turning it off keeps whatever ids
                    // are stored. For example, with All off and ids {3, 7}, switching All on
                    // stores {}. Switching it off again then leaves no category selected.
                    ListItem(
                        headlineContent = {
                            Text("All Categories", fontWeight = FontWeight.SemiBold)
                        },
                        supportingContent = {
                            Text("Receive notifications from every section.")
                        },
                        trailingContent = {
                            Switch(
                                checked = pushAll,
                                onCheckedChange = { nextValue ->
                                    val finalIds = if (nextValue) emptySet<Int>() else pushIds
                                    saveAndSync(scope, container, nextValue, finalIds)
                                }
                            )
                        }
                    )
                    HorizontalDivider()
                }
                
                // Placeholder rows appear only when nothing has loaded yet. During a refresh with
                // data present, the existing list stays and only the indicator shows. Eight rows
                // are drawn, each made of grey boxes shaped like a title, a subtitle and a switch.
                if (isLoading && categories.isEmpty()) {
                    items((1..8).toList()) {
                        ListItem(
                            headlineContent = {
                                Box(
                                    modifier = Modifier.fillMaxWidth(0.6f).height(16.dp)
                                        .background(Color.Gray.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                                )
                            },
                            supportingContent = {
                                Box(
                                    modifier = Modifier.fillMaxWidth(0.8f).height(12.dp)
                                        .background(Color.Gray.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                                )
                            },
                            trailingContent = {
                                Box(
                                    modifier = Modifier.width(36.dp).height(20.dp)
                                        .background(Color.Gray.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
                                )
                            }
                        )
                    }
                } else if (categories.isEmpty()) {
                    // Reached when loading has finished with an empty list, which happens either
                    // after a failure with no earlier data or when the service returns no
                    // categories.
                    item {
                        ListItem(
                            headlineContent = {
                                Text("Categories not loaded", color = MaterialTheme.colorScheme.error)
                            },
                            supportingContent = {
                                Text(
                                    error ?: "Unable to load categories at this time."
                                )
                            }
                        )
                    }
                } else {
                    // A category shows on when All is set or its id is in the stored set. For
                    // example, pushAll true with ids {5} shows category 9 as on, and its switch is
                    // disabled. Toggling adds or removes only this id, and the Set ignores adding
                    // an id that is already present. pushAll is passed through unchanged, which is
                    // always false here because the switch is disabled while All is on.
                    items(categories) { category ->
                        val isOn = pushAll || pushIds.contains(category.id)
                        
                        ListItem(
                            headlineContent = {
                                Text(category.name)
                            },
                            supportingContent = {
                                if (pushAll) {
                                    Text("Included because All is on.", color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
                                }
                            },
                            trailingContent = {
                                Switch(
                                    checked = isOn,
                                    enabled = !pushAll,
                                    onCheckedChange = { nextValue ->
                                        val updated = if (nextValue) {
                                            pushIds + category.id
                                        } else {
                                            pushIds - category.id
                                        }
                                        saveAndSync(scope, container, pushAll, updated)
                                    }
                                )
                            }
                        )
                    }
                }
                // This footer item is emitted after every branch, so it also shows below the
                // placeholder and error rows.
                item {
                    Text(
                        "Top categories mirror the bottom navigation. Other categories are listed as.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.padding(20.dp)
                    )
                }
            }

            // The indicator is declared after the LazyColumn, so it draws on top of the list at
            // the top center of the refreshable Box.
            PullRefreshIndicator(
                refreshing = isLoading,
                state = pullState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}
