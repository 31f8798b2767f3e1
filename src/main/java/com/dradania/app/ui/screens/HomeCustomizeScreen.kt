/*
 * Renders a settings screen where the user turns on a custom Home category list, builds an ordered
 * selection of categories, and sets per-category widget, pin and mute flags. Categories are
 * fetched from the category service when the screen enters composition and again on
 * pull-to-refresh. The selection itself is kept in the settings store as a custom flag plus a list
 * of ids, both collected as state. Every edit to the selection goes through save, which writes
 * both values. The store's flows then emit again, and the lists are rebuilt by joining the stored
 * ids against the fetched categories.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dradania.app.data.WPCategory
import com.dradania.app.ui.components.CategoryRowSkeletonView
import com.dradania.app.utils.LocalAppContainer

import kotlinx.coroutines.launch

// Screen for choosing and ordering the Home categories. Pull-to-refresh reloads the category list.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun HomeCustomizeScreen(paddingValues: PaddingValues, onNavigateBack: () -> Unit) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // These initial values apply until the store emits, so the first frame draws the non-custom
    // branch.
    val useCustom by container.settingsStore.homeUseCustom.collectAsState(initial = false)
    val order by container.settingsStore.homeCategoryOrder.collectAsState(initial = emptyList())

    // These three states are remembered, so they last across recompositions but are lost when the
    // screen leaves composition.
    var categories by remember { mutableStateOf<List<WPCategory>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // If the fetch fails, the previous categories are kept and only the message changes. A null
    // localizedMessage leaves errorMessage null, so no error text is drawn.
    suspend fun load() {
        isLoading = true; errorMessage = null
        try { categories = container.categoryService.fetchCategories() }
        catch (e: Throwable) { errorMessage = e.localizedMessage }
        // Clearing isLoading after either outcome also stops the refresh indicator, because
        // pullState reads the same value.
        isLoading = false
    }
    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    val pullState = rememberPullRefreshState(refreshing = isLoading, onRefresh = { scope.launch { load() } })

    // The selected list keeps the stored order and drops ids that have no fetched category. Before
    // the load finishes, selected is therefore empty even when order is not. The hidden list holds
    // every fetched category not in order, sorted by name.
    val byId = categories.associateBy { it.id }
    val selected = order.mapNotNull { byId[it] }
    val hidden = categories.filter { it.id !in order }.sortedBy { it.name }
    // Both writes run in one coroutine, one after the other, with the flag written first.
    fun save(useCustomNow: Boolean, newOrder: List<Int>) {
        scope.launch {
            container.settingsStore.setHomeUseCustom(useCustomNow)
            container.settingsStore.setHomeCategoryOrder(newOrder)
        }
    }

    Box(modifier = Modifier.padding(paddingValues)) {
        CenterAlignedTopAppBar(
            title = { Text("Home", fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.Rounded.ArrowBack, null) } }
        )
        // The 56.dp top padding keeps the list below the app bar, which is drawn in the same Box.
        Box(modifier = Modifier.fillMaxSize().padding(top = 56.dp).pullRefresh(pullState)) {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                item {
                    CustomizeToggleRow("Customize categories", subtitle = null, checked = useCustom) { isChecked ->
                        if (isChecked) {
                            // A null count counts as 0 and is dropped. For example, counts 10,
                            // null, 3, 25, 7 and 1 give the ids for 25, 10, 7 and 3. If fewer than
                            // four counts are positive, all of them are taken.
                            val preselected = categories.asSequence().filter { (it.count ?: 0) > 0 }.sortedByDescending { it.count }.take(4).map { it.id }.toList()
                            // The stored order is reused unless it holds no positive id, as with
                            // an empty list. Turning the toggle off keeps the order, so turning it
                            // back on brings the same selection back.
                            save(true, if (order.none { it > 0 }) preselected else order)
                        } else save(false, order)
                    }
                }
                if (useCustom) {
                    item { HomeSectionHeader("CATEGORIES", "Check a topic now or tap and hold to mute it, then drag to reorder. Step 1 shows in the All tab — each topic gets its own tab when you tap Customize tabs. Turn on the widget per category in 2.") }
                    if (selected.isEmpty()) item { Text("No categories chosen yet — pick a few below.", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth().padding(20.dp)) }
                    else itemsIndexed(selected) { _, c ->
                        CategoryReorderRow(title = c.name, count = c.count, onRemove = { val off = order.toMutableList(); off.remove(c.id); save(true, off) }, showWidgetToggle = c.id in order, isWidgetEnabled = container.settingsStore.isCategoryWidgetEnabled(c.id), onWidgetToggle = { checked -> container.settingsStore.setCategoryWidgetEnabled(c.id, checked); container.widgetUpdater.updateAll() }, isPinned = container.settingsStore.isCategoryPinned(c.id), onPinToggle = { checked -> container.settingsStore.setCategoryPinned(c.id, checked) }, isMuted = container.settingsStore.isCategoryMuted(c.id), onMuteToggle = { checked -> container.settingsStore.setCategoryMuted(c.id, checked) })
                    }
                    item { HomeSectionHeader("ADD CATEGORY", "Add any category you want from NanoNews.") }
                    // These rows are always drawn unchecked. Checking one appends its id to the
                    // end of the order. Unchecking does nothing, and the row moves to the selected
                    // list once the new order is collected.
                    itemsIndexed(hidden) { _, c ->
                        HiddenCategoryToggleRow(title = c.name, count = c.count, checked = false, onChange = { on -> if (on) save(true, order + c.id) })
                    }
                    item {
                        Column {
                            Text("Hiding a category only changes this source list. Your default read categories still filter out posts in every tab.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 24.dp))
                            // This clears both the flag and the order, so the next time the toggle
                            // is turned on the top-count preselection runs again.
                            TextButton(onClick = { save(false, emptyList()) }, modifier = Modifier.padding(horizontal = 16.dp)) { Text("Reset to default") }
                        }
                    }
                } else {
                    item { Text("Turn on Customize categories to choose which topics have their own tabs, widgets, and muted state.", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth().padding(20.dp)) }
                }

                // The skeletons show only while nothing has loaded yet. A refresh over existing
                // data keeps the current list on screen.
                if (isLoading && categories.isEmpty()) items(6) { CategoryRowSkeletonView() }
                // The error text appears only when there are no categories. A failed refresh over
                // existing data leaves the old list without a message.
                if (errorMessage != null && categories.isEmpty()) item { Text(errorMessage ?: "", color = MaterialTheme.colorScheme.error, modifier = Modifier.fillMaxWidth().padding(24.dp)) }
            }
            PullRefreshIndicator(isLoading, pullState, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}
