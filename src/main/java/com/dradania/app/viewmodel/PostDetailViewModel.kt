package com.dradania.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradania.app.data.WPPost
import com.dradania.app.services.PostRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * StateFlow-based ViewModel that loads and exposes a single article's full detail.
 *
 * Supports two entry paths:
 * - **Cache hit**: the post is immediately available from the [PostRepository] cache,
 *   so [post] is non-null from the start.
 * - **Cache miss**: the [post] state is null until [load] fetches the article.
 *
 * @property postId The post ID.
 * @property postRepository Repository providing cache lookup and network fetch.
 */
class PostDetailViewModel(
    private val postId: Int,
    private val postRepository: PostRepository,
) : ViewModel() {
    /**
     * The cache is read once, at construction. A cached post makes load() do nothing and leaves
     * isLoading false.
     */
    private val _post = MutableStateFlow<WPPost?>(postRepository.getCachedPost(postId))
    val post: StateFlow<WPPost?> = _post

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * Fetches the full post if it is not already available.
     * No-ops if [post] is already non-null (populated from the cache or a previous load).
     */
    fun load() {
        viewModelScope.launch {
            // This return leaves only the coroutine. A null post after a failed fetch lets a later
            // load() retry.
            if (_post.value != null) return@launch

            _isLoading.value = true
            _errorMessage.value = null

            try {
                val loaded = postRepository.fetchPost(postId)
                _post.value = loaded
            } catch (e: Exception) {
                // The post stays null on failure, and "Erreur" is shown when the exception has no
                // message.
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                _isLoading.value = false
            }
        }
    }
}
