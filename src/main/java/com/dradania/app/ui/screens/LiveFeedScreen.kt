/*
 * Renders a paginated feed of posts with a gradient title bar, an offline banner, skeleton
 * placeholders, empty or error text and a share button on each row. A LiveFeedViewModel built from
 * the app container holds the feed state, and the screen collects its flows along with the network
 * monitor's isOnline flow. Three effects run while the screen is in composition: an initial load,
 * a collector that starts share intents, and a 60-second poll that calls refreshLatest while
 * online. Paging is driven from the list itself, as each row hands its post to the view model to
 * decide whether to fetch the next page.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dradania.app.ui.components.OfflineBanner
import com.dradania.app.ui.components.PostRowSkeletonView
import com.dradania.app.ui.components.PostRowView
import com.dradania.app.utils.LocalAppContainer
import com.dradania.app.viewmodel.LiveFeedViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun LiveFeedScreen(
    paddingValues: PaddingValues,
    onPostClick: (Int) -> Unit
) {
    val appContainer = LocalAppContainer.current
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so the factory runs only
    // when no instance exists yet, and recompositions reuse the same view model.
    val viewModel: LiveFeedViewModel = viewModel(
        factory = viewModelFactory {
            initializer { LiveFeedViewModel(appContainer.postService, appContainer.postRepository) }
        }
    )
    val posts by viewModel.posts.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val isOnline by appContainer.networkMonitor.isOnline.collectAsState()
    // The polling loop is launched once with key Unit, so it would keep the isOnline value from
    // the first composition. Wrapping it in rememberUpdatedState lets each tick read the current
    // connectivity instead.
    val currentIsOnline by rememberUpdatedState(isOnline)

    // Initial load.
    LaunchedEffect(Unit) { viewModel.load() }

    // Starts each share sheet the view model asks for.
    val context = LocalContext.current
    // Keyed on the view model so the collector restarts if a different instance is supplied. The
    // context is captured when the effect launches.
    LaunchedEffect(viewModel) {
        viewModel.shareIntents.collect { context.startActivity(it) }
    }

    // Background polling: check for new articles every 60 seconds.
    // Skipped while the device is offline.
    LaunchedEffect(Unit) {
        // The loop ends when the screen leaves composition, because LaunchedEffect cancels its
        // coroutine and delay is cancellable. The first poll fires 60 seconds after entry, not
        // immediately, because the delay comes before the check.
        while (isActive) {
            delay(60_000L)
            // If the device is offline at a tick, that tick is skipped and the next check comes 60
            // seconds later. Missed ticks are not queued.
            if (currentIsOnline) viewModel.refreshLatest()
        }
    }

    // Pull-to-refresh calls refreshLatest, while the toolbar button calls load. Both drive the
    // same isLoading flag, which also gates the button and the indicator.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isLoading,
        onRefresh = { viewModel.refreshLatest() }
    )

    // The caller's padding wraps both the bar and the content, so neither draws under the parent's
    // system or navigation areas.
    Box(modifier = Modifier.padding(paddingValues)) {
        // The bar and the content share one Box without measuring each other. The content's fixed
        // 56 dp top padding must match the bar's height, or rows will be hidden under it or leave
        // a gap.
        CenterAlignedTopAppBar(
            title = {
                // Title rendered with a gradient brush
                val gradient = Brush.horizontalGradient(listOf(Color(0xFF0D47A1), Color(0xFF1976D2)))
                val gradientWhite = Brush.horizontalGradient(listOf(Color.White, Color.White))
                Row(verticalAlignment = Alignment.Bottom) {
                    // Both words sit in a bottom-aligned Row so they line up despite their
                    // different weights. The brush in the TextStyle sets the fill that the text is
                    // painted with.
                    Text(
                        "LibNAF",
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.ExtraBold,
                            brush = gradient
                        )
                    )
                    // A white-to-white gradient paints this word solid white, using the same
                    // brush-based style as the first word.
                    Text(
                        " Live Feed",
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                            brush = gradientWhite
                        )
                    )
                }
            },
            actions = {
                IconButton(
                    onClick = { viewModel.load() },
                    enabled = !isLoading
                ) {
                    // Tinted onPrimary to match the bar's text colours rather than the default
                    // content colour.
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = "Refresh",
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        )

        // Content starts below the top app bar
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 56.dp)
                .pullRefresh(pullRefreshState)
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Offline banner — shown whenever the device has no connectivity.
                if (!isOnline) {
                    item {
                        OfflineBanner(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                }

                when {
                    // Branch order matters here. Skeletons appear only when a load runs with
                    // nothing to show, for example eight placeholder rows from 1..8. Once posts
                    // exist, a refresh keeps the list visible and shows only the pull indicator.
                    isLoading && posts.isEmpty() -> {
                        items((1..8).toList()) { PostRowSkeletonView() }
                    }

                    // Reached when the list is empty and not loading. It shows the error message
                    // if one is set, otherwise the default text, so an error that occurs while
                    // posts exist does not appear in the list.
                    posts.isEmpty() -> {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(48.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    error ?: "No posts yet. Be the first to post!",
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                    }

                    else -> {
                        // Rows are composed lazily, so each LaunchedEffect runs as its row scrolls
                        // into view. It runs again only if that row's id changes.
                        items(posts) { post ->
                            // Each row asks for the next page as it shows; the view model only
                            // fetches once one of the last rows is reached.
                            LaunchedEffect(post.id) { viewModel.loadNextPageIfNeeded(post) }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPostClick(post.id) }
                                    .padding(horizontal = 16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) gives the post view all the width left after the
                                // share button is measured.
                                Box(modifier = Modifier.weight(1f)) { PostRowView(post) }
                                // The screen does not build the share intent itself. Any intent
                                // the view model emits on shareIntents is started by the collector
                                // above.
                                IconButton(onClick = { viewModel.sharePost(post) }) {
                                    Icon(Icons.Default.Share, contentDescription = "Partager")
                                }
                            }
                        }

                        // The spinner is appended after the last row while the next page loads. It
                        // lives in the else branch, so it never appears on an empty list.
                        if (isLoadingMore) {
                            item {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(16.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The spinner is indeterminate, so it does not show how much
                                    // of the page has loaded.
                                    CircularProgressIndicator()
                                }
                            }
                        }
                    }
                }
            }

            // Pull-to-refresh indicator
            PullRefreshIndicator(
                refreshing = isLoading,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}
