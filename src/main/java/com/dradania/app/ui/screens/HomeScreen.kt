/*
 * Builds the home feed screen. It gets a HomeViewModel from the shared app container, collects the
 * model's loading, featured, section and error flows together with network status and the stored
 * home settings, and shows them in a pull-to-refresh list. A load starts on first composition and
 * whenever the custom-category settings change, from the app-bar button or the pull gesture, and
 * from a timer loop that reads the newest state through rememberUpdatedState. The list body is a
 * skeleton, an empty or error view, or the featured pager followed by one horizontal row per
 * section. The carousel, section rows and page dots are private helpers that draw nothing when
 * they have nothing to show.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dradania.app.data.HomeSection
import com.dradania.app.ui.components.CategoryGridCardView
import com.dradania.app.ui.components.EmptyView
import com.dradania.app.ui.components.FeaturedCardView
import com.dradania.app.ui.components.SectionHeaderView
import com.dradania.app.ui.components.HomeSkeletonView
import com.dradania.app.ui.components.StatusBanner
import com.dradania.app.utils.LocalAppContainer
import com.dradania.app.viewmodel.HomeViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Featured carousel + categorised sections, load + periodic auto-refresh.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun HomeScreen(
    paddingValues: PaddingValues,
    onPostClick: (Int) -> Unit,
    onCategoryClick: (Int, String) -> Unit,
) {
    val container = LocalAppContainer.current
    // The factory captures the container's services, but viewModel only runs it when this owner
    // has no HomeViewModel yet, so later recompositions reuse the existing instance and its loaded
    // state.
    val vm: HomeViewModel = viewModel(
        factory = viewModelFactory {
            initializer { HomeViewModel(container.categoryService, container.postService, container.postRepository) }
        },
    )
    // The calls without an initial value read StateFlows, so they start from each flow's current
    // value rather than a default.
    val isOnline by container.networkMonitor.isOnline.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val featured by vm.featuredSection.collectAsState()
    val sections by vm.sections.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()
    // Until the settings store emits, these defaults apply: auto-refresh on, custom ordering off
    // and an empty category list. A stored value that differs, such as useCustom true, then
    // restarts the load effect below and triggers a second load.
    val settings by container.settingsStore.homeAutoRefreshEnabled.collectAsState(initial = true)
    val useCustom by container.settingsStore.homeUseCustom.collectAsState(initial = false)
    val customCategories by container.settingsStore.homeCategoryOrder.collectAsState(initial = emptyList())

    // The timer effect is keyed only on settings and is not relaunched, so it reads these wrappers
    // on each tick to see current values instead of the ones captured at launch.
    val latestLoading by rememberUpdatedState(isLoading)
    val latestOnline by rememberUpdatedState(isOnline)
    val latestUseCustom by rememberUpdatedState(useCustom)
    val latestCustomCategories by rememberUpdatedState(customCategories)

    // This reads useCustom and customCategories from the latest composition; it is passed as
    // ::loadNow to both the pull gesture and the refresh button.
    fun loadNow() {
        vm.load(useCustom, customCategories)
    }

    // Keyed on both settings values: it runs once on entry, and any change to either value cancels
    // and relaunches it, reloading with the new choice and calling ensureReadyAfter again.
    LaunchedEffect(useCustom, customCategories) {
        loadNow()
        container.launchCoordinator.ensureReadyAfter(2.5)
    }

    // Auto-refresh every 5 min while the screen is active
    LaunchedEffect(settings) {
        // When auto-refresh is off the effect ends at once, and switching it back on relaunches it
        // because settings is the key.
        if (!settings) return@LaunchedEffect
        while (isActive) {
            // The wait comes before the first check, so the first timed refresh happens a full
            // interval after the effect starts; leaving the composition cancels the effect during
            // this delay.
            delay(300_000L)
            // A tick that finds the device offline or a load already running is skipped and not
            // retried until the next interval ends.
            if (latestOnline && !latestLoading) {
                vm.load(latestUseCustom, latestCustomCategories)
            }
        }
    }

    // refreshing follows isLoading, so the indicator shows for every load source, including the
    // timer and the button.
    val pullRefreshState = rememberPullRefreshState(refreshing = isLoading, onRefresh = ::loadNow)

    Column(modifier = Modifier.padding(paddingValues)) {
        CenterAlignedTopAppBar(
            title = { Text("Sample Gazette", fontWeight = FontWeight.ExtraBold) },
            actions = {
                IconButton(onClick = ::loadNow, enabled = !isLoading) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                }
            },
        )
        val listState = rememberLazyListState()
        Box(modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // The offline banner is an extra first item above whichever body is chosen below,
                // so content already loaded stays visible under it.
                if (!isOnline) {
                    item {
                        StatusBanner(
                            message = "You're offline. Showing the latest posts available.",
                            isError = false,
                        )
                    }
                }
                when {
                    // Branch order matters: the skeleton shows only while loading with nothing to
                    // display. If isLoading is true but featured is set, the else branch keeps the
                    // content and only the indicator signals the reload.
                    isLoading && featured == null && sections.isEmpty() -> {
                        item { HomeSkeletonView() }
                    }
                    // This is reached when no load is running and nothing loaded; the view model's
                    // error text is used when present, otherwise the fixed fallback.
                    featured == null && sections.isEmpty() -> {
                        item {
                            EmptyView(
                                icon = Icons.Default.WifiOff,
                                message = errorMessage ?: "We couldn't load the latest stories from Sample Gazette. Please try again shortly.",
                            )
                        }
                    }
                    else -> {
                        // featured can be null while sections exist, and then the list starts
                        // directly with the section rows.
                        featured?.let { featuredSection ->
                            item {
                                FeaturedCarousel(featuredSection, onPostClick, onCategoryClick)
                            }
                        }
                        items(sections) { section ->
                            HomeSectionView(section, onPostClick, onCategoryClick)
                        }
                    }
                }
            }
            // It is declared after the LazyColumn in the same Box, so it draws on top of the list
            // at the top centre.
            PullRefreshIndicator(
                refreshing = isLoading,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FeaturedCarousel(
    section: HomeSection,
    onPostClick: (Int) -> Unit,
    onCategoryClick: (Int, String) -> Unit,
) {
    // The early return comes before the header, so an empty featured section shows neither header
    // nor pager.
    if (section.posts.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth()) {
        SectionHeaderView(
            section.category.name,
            { onCategoryClick(section.category.id, section.category.name) },
        )
        // The lambda supplies the page count, one page per post.
        val pagerState = rememberPagerState { section.posts.size }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().height(260.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) { page ->
            val post = section.posts[page]
            // The horizontal content padding plus this end padding lets the edge of the next card
            // show; the clickable covers the whole page area, not just the card.
            Box(modifier = Modifier.fillMaxSize().padding(end = 12.dp).clickable { onPostClick(post.id) }) {
                FeaturedCardView(post)
            }
        }
        // Reading currentPage here recomposes the dots as the user swipes, moving the highlight to
        // the new page.
        PagerDots(total = section.posts.size, selectedIndex = pagerState.currentPage)
    }
}

@Composable
private fun HomeSectionView(
    section: HomeSection,
    onPostClick: (Int) -> Unit,
    onCategoryClick: (Int, String) -> Unit,
) {
    // Like the carousel, a section with no posts shows no header.
    if (section.posts.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth()) {
        SectionHeaderView(
            section.category.name,
            { onCategoryClick(section.category.id, section.category.name) },
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each card has a fixed width of 260dp and cards are spaced 12dp apart, so a row wider
            // than the screen scrolls sideways.
            items(section.posts) { post ->
                Box(modifier = Modifier.width(260.dp)) {
                    CategoryGridCardView(post) { onPostClick(post.id) }
                }
            }
        }
    }
}

@Composable
private fun PagerDots(total: Int, selectedIndex: Int, dotSize: Dp = 6.dp) {
    // With zero or one page there is nothing to choose between, so no dots are drawn; for example,
    // total 1 returns here.
    if (total <= 1) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The selected dot uses the primary colour and the others use onSurfaceVariant at 40%
        // alpha. Each dot has 4dp padding on both sides, so two adjacent dots sit 8dp apart at the
        // default 6dp size.
        repeat(total) { i ->
            val color = if (i == selectedIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            Box(modifier = Modifier.padding(horizontal = 4.dp).size(dotSize).background(color, CircleShape))
        }
    }
}
