package com.dradania.app.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradania.app.data.WPPost
import com.dradania.app.services.PostRepository
import com.dradania.app.services.PostService
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * StateFlow-based ViewModel that holds the live news feed and pagination state.
 * Supports initial load, refresh (prepend new posts), and infinite scroll pagination.
 *
 * @property postService Service used to fetch posts.
 * @property postRepository Repository used to cache fetched posts.
 */
class LiveFeedViewModel(
    private val postService: PostService,
    private val postRepository: PostRepository,
) : ViewModel() {
    private val _posts = MutableStateFlow<List<WPPost>>(emptyList())
    val posts: StateFlow<List<WPPost>> = _posts

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    // One-shot share sheets for the screen to start; the view model holds no Context.
    private val _shareIntents = Channel<Intent>(Channel.BUFFERED)
    val shareIntents: Flow<Intent> = _shareIntents.receiveAsFlow()

    private var currentPage = 1
    private var hasMore = true

    /**
     * Performs the initial feed load — resets page tracking and fetches the first 20 posts.
     */
    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            // The paging state is reset before fetching, so a later scroll starts again from page
            // 2.
            currentPage = 1
            hasMore = true

            try {
                val initial = postService.fetchPosts(categoryId = null, page = currentPage, perPage = 20)
                postRepository.cachePosts(initial)
                _posts.value = initial
                // Reset again with the list: a page fetch that finished meanwhile advanced it.
                currentPage = 1
                // A page shorter than 20 is taken as the last one. A full page assumes another may
                // follow.
                hasMore = initial.size >= 20
            } catch (e: Exception) {
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Fetches the latest posts and prepends any that are not already in the current list.
     * Caps the list at 200 items.
     */
    fun refreshLatest() {
        // Skips the refresh while any load is running, so two fetches never write the list at
        // once.
        if (_isLoading.value || _isLoadingMore.value) return
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val latest = postService.fetchPosts(categoryId = null, page = 1, perPage = 20)
                // Page 1 usually overlaps what is already shown, so only posts whose id is absent
                // are prepended.
                val existingIds = _posts.value.map { it.id }.toSet()
                val newItems = latest.filter { it.id !in existingIds }
                if (newItems.isNotEmpty()) {
                    postRepository.cachePosts(newItems)
                    // New posts go in front, and trimming to 200 drops the oldest entries at the
                    // tail.
                    _posts.value = (newItems + _posts.value).take(200)
                }
            } catch (e: Exception) {
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Checks whether the given [currentItem] is near the end of the loaded list
     * and, if so, triggers loading the next page of posts.
     *
     * @param currentItem The post the user is currently viewing.
     */
    fun loadNextPageIfNeeded(currentItem: WPPost) {
        if (!hasMore || _isLoading.value || _isLoadingMore.value) return

        val index = _posts.value.indexOfFirst { it.id == currentItem.id }
        if (index == -1) return

        // Any item among the last three triggers the next page. With 20 posts the threshold is 17,
        // so indices 17 to 19 qualify. With fewer than 3 posts it is 0, so every item qualifies.
        val threshold = (_posts.value.size - 3).coerceAtLeast(0)
        if (index >= threshold) {
            loadNextPage()
        }
    }

    /**
     * Fetches the next page and appends it to the list, capped at 200 items.
     */
    private fun loadNextPage() {
        if (!hasMore || _isLoadingMore.value) return
        viewModelScope.launch {
            _isLoadingMore.value = true
            // currentPage advances only after a non-empty result, so a failed fetch retries the
            // same page next time.
            val nextPage = currentPage + 1
            
            try {
                val more = postService.fetchPosts(categoryId = null, page = nextPage, perPage = 20)
                if (more.isEmpty()) {
                    hasMore = false
                } else {
                    currentPage = nextPage
                    postRepository.cachePosts(more)
                    // Posts a refresh prepended shift the pages, so ids already shown are skipped.
                    // This keeps the first 200 entries, so once the list is full, appended posts
                    // are cut off.
                    val shownIds = _posts.value.map { it.id }.toSet()
                    _posts.value = (_posts.value + more.filter { it.id !in shownIds }).take(200)
                    hasMore = more.size >= 20
                }
            } catch (e: Exception) {
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * Sends the post's title and link to the system share sheet, through [shareIntents].
     */
    fun sharePost(post: WPPost) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, post.plainTitle())
            putExtra(Intent.EXTRA_TEXT, "${post.plainTitle()}\n${post.link}")
        }
        _shareIntents.trySend(Intent.createChooser(send, "Partager"))
    }
}
