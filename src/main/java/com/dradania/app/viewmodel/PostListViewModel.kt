package com.dradania.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dradania.app.data.WPPost
import com.dradania.app.services.CategoryService
import com.dradania.app.services.PostRepository
import com.dradania.app.services.PostService
import com.dradania.app.utils.HtmlUtils

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PostListViewModel(
    private val categoryId: Int,
    private val postService: PostService,
    private val postRepository: PostRepository,
    private val categoryService: CategoryService
) : ViewModel() {

    private val _posts = MutableStateFlow<List<WPPost>>(emptyList())
    val posts: StateFlow<List<WPPost>> = _posts

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    private var currentPage = 1
    private var hasMore = true

    // Category names by id, fetched once with the first posts; empty until then.
    private var categoryNames: Map<Int, String> = emptyMap()

    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            currentPage = 1
            hasMore = true
            try {
                val fetched = postService.fetchPosts(categoryId, 1, 20)
                // Names are fetched before the posts are shown, so the rows read them at once. A
                // failure only leaves the category names blank.
                if (categoryNames.isEmpty()) {
                    categoryNames = runCatching { categoryService.fetchCategories() }
                        .getOrDefault(emptyList())
                        .associate { it.id to HtmlUtils.plainText(it.name) }
                }
                postRepository.cachePosts(fetched)
                _posts.value = fetched
                // Reset again with the list: a page fetch that finished meanwhile advanced it.
                currentPage = 1
                // A page shorter than the requested 20 is taken as the last one.
                hasMore = fetched.size >= 20
            } catch (e: Exception) {
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadNextPageIfNeeded(currentItem: WPPost) {
        // Pagination is skipped while a full reload or another page fetch is running, so requests
        // never overlap.
        if (!hasMore || _isLoading.value || _isLoadingMore.value) return
        val index = _posts.value.indexOfFirst { it.id == currentItem.id }
        if (index == -1) return
        // Start fetching the next page once one of the last three items is shown
        val threshold = (_posts.value.size - 3).coerceAtLeast(0)
        if (index >= threshold) {
            loadNextPage()
        }
    }

    private fun loadNextPage() {
        if (!hasMore || _isLoadingMore.value) return
        viewModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            try {
                val fetched = postService.fetchPosts(categoryId, nextPage, 20)
                // An empty page ends paging without advancing the page counter; finally still
                // clears the loading-more flag.
                if (fetched.isEmpty()) {
                    hasMore = false
                    return@launch
                }
                // The page counter moves only after a successful fetch, so a failed request
                // retries the same page next time.
                currentPage = nextPage
                postRepository.cachePosts(fetched)
                _posts.value = _posts.value + fetched
                hasMore = fetched.size >= 20
            } catch (e: Exception) {
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * Name of the post's first category, or "" when it is unknown.
     */
    fun getPrimaryCategory(post: WPPost): String {
        val first = post.categories.firstOrNull() ?: return ""
        return categoryNames[first] ?: ""
    }
}
