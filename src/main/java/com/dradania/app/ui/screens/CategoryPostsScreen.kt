/*
 * Shows one category's posts as a scrolling list with pull-to-refresh and paging. A
 * PostListViewModel built for the category id exposes posts, loading flags and an error message as
 * state flows, and the composable collects them to choose between skeleton rows, an empty or error
 * message, or the post list. Loading starts when the screen enters composition and again on each
 * pull, while rows request further pages as they appear and a spinner is appended during those
 * loads. Tapping a row passes the post id to onPostClick.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import coil.compose.AsyncImage
import com.dradania.app.theme.NGColors
import com.dradania.app.ui.components.SkeletonBlock
import com.dradania.app.utils.DateUtils
import com.dradania.app.utils.HtmlUtils
import com.dradania.app.utils.LocalAppContainer
import com.dradania.app.viewmodel.PostListViewModel

@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun CategoryPostsScreen(categoryId: Int, categoryName: String, paddingValues: PaddingValues, onPostClick: (Int) -> Unit, onNavigateBack: () -> Unit) {
    // The container is read here, in composition, because the initializer lambda below is not
    // composable and cannot read a composition local itself.
    val appContainer = LocalAppContainer.current
    // The factory only runs when this owner has no PostListViewModel yet, so categoryId is
    // captured at creation and a later id under the same owner keeps the existing view model.
    val vm: PostListViewModel = viewModel(factory = viewModelFactory {
        initializer { PostListViewModel(categoryId, appContainer.postService, appContainer.postRepository, appContainer.categoryService) }
    })
    val postsState by vm.posts.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val isLoadingMore by vm.isLoadingMore.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()

    // Keyed on Unit, so load runs once per entry into composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // Refreshing is tied to isLoading, so the indicator also shows during the initial load, and a
    // pull calls the same load as the effect above.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isLoading,
        onRefresh = { vm.load() }
    )

    // The top bar and the content share this Box, so the content only clears the bar through the
    // fixed 56.dp top padding below.
    Box(Modifier.padding(paddingValues)) {
        CenterAlignedTopAppBar(
            title = { Text(categoryName) },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
                }
            }
        )

        // Content starts below the top app bar
        Box(Modifier.fillMaxSize().padding(top = 56.dp).pullRefresh(pullRefreshState)) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Skeletons appear only while loading with nothing to show, so a refresh over
                // existing posts keeps the list and shows just the pull indicator.
                if (isLoading && postsState.isEmpty()) {
                    // Eight placeholder rows approximate a title line, a second line and a short
                    // date line, each followed by the same divider as real rows.
                    items((1..8).toList()) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            SkeletonBlock(modifier = Modifier.fillMaxWidth().height(20.dp))
                            Spacer(modifier = Modifier.height(8.dp))
                            SkeletonBlock(modifier = Modifier.fillMaxWidth().height(14.dp))
                            Spacer(modifier = Modifier.height(6.dp))
                            SkeletonBlock(modifier = Modifier.width(100.dp).height(12.dp))
                        }
                        Divider(modifier = Modifier.padding(horizontal = 16.dp), color = NGColors.Divider)
                    }
                } else if (postsState.isEmpty()) {
                    item {
                        Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // Reached when not loading and the list is empty, so an error message
                            // takes priority over the fallback text; an error during a refresh
                            // that leaves posts in place is not shown here.
                            Text(errorMessage ?: "No articles found.", style = MaterialTheme.typography.bodyMedium, color = NGColors.TextGray)
                        }
                    }
                } else {
                    // The paging effect in each row is keyed on post.id, so a row that scrolls out
                    // and back in re-enters composition and calls loadNextPageIfNeeded again.
                    items(postsState) { post ->
                        // Each row asks for the next page as it shows; the view model only fetches
                        // once one of the last rows is reached.
                        LaunchedEffect(post.id) { vm.loadNextPageIfNeeded(post) }
                        Column {
                            // Clickable is applied before padding, so the whole padded area of the
                            // row responds to taps.
                            Column(modifier = Modifier.fillMaxWidth().clickable { onPostClick(post.id) }.padding(16.dp)) {
                                Text(
                                    HtmlUtils.plainText(post.title.rendered),
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Medium, maxLines = 3, overflow = TextOverflow.Ellipsis
                                )
                                // The image and its spacer appear only when a URL exists;
                                // otherwise the date line follows the title after the 6.dp spacer.
                                post.featuredImageUrl?.let { url ->
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // Cropping to 16:9 fixes the image height from the row width,
                                    // so row height does not depend on the image's own size.
                                    AsyncImage(model = url,
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp))
                                    )
                                }
                                Spacer(modifier = Modifier.height(6.dp))
                                val postedDate = DateUtils.formatMedium(post.date)
                                // getPrimaryCategory is called during composition, each time this
                                // row recomposes.
                                val category = vm.getPrimaryCategory(post)
                                Text("$postedDate • $category", style = MaterialTheme.typography.bodySmall, color = NGColors.TextGray)
                            }
                            Divider(modifier = Modifier.padding(horizontal = 16.dp), color = NGColors.Divider)
                        }
                    }
                    // The spinner is added only in the non-empty branch, after the last post, so
                    // loading further pages never replaces the list with skeletons.
                    if (isLoadingMore) {
                        item {
                            Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = NGColors.Red, strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }

            // Placed after the LazyColumn in the same Box, so it draws on top of the list at the
            // top centre.
            PullRefreshIndicator(
                refreshing = isLoading,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}
