/*
 * Holds the comment thread of one post, fixed at construction, along with the draft text the user
 * is typing. load() replaces the list from the service. post() sends the trimmed draft with the
 * caller's credentials, prepends the created comment locally instead of reloading, and clears the
 * draft only on success. Reading and posting have separate busy flags but share one error flow.
 */
package com.dradania.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dradania.app.data.WPComment
import com.dradania.app.services.CommentService
import com.dradania.app.store.AuthCredentials

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CommentsViewModel(
    private val postId: Int,
    private val commentService: CommentService
) : ViewModel() {

    private val _comments = MutableStateFlow<List<WPComment>>(emptyList())
    val comments: StateFlow<List<WPComment>> = _comments

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    private val _newCommentText = MutableStateFlow("")
    val newCommentText: StateFlow<String> = _newCommentText

    private val _isPosting = MutableStateFlow(false)
    val isPosting: StateFlow<Boolean> = _isPosting

    fun updateNewComment(text: String) {
        _newCommentText.value = text
    }

    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                _comments.value = commentService.fetchComments(postId)
            } catch (e: Exception) {
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun post(credentials: AuthCredentials?) {
        // A missing login is reported through the error flow without starting a coroutine or
        // touching isPosting.
        if (credentials == null) {
            _errorMessage.value = "Connexion requise pour commenter"
            return
        }
        val text = _newCommentText.value.trim()
        // A blank or whitespace-only draft is dropped silently, with no error and no request; for
        // example "   " trims to empty.
        if (text.isEmpty()) return

        viewModelScope.launch {
            _isPosting.value = true
            _errorMessage.value = null
            try {
                val created = commentService.createComment(postId, text, credentials)
                // The new comment goes first in the list.
                _comments.value = listOf(created) + _comments.value
                // The draft is cleared only after the service returned the created comment, so on
                // failure the text stays for a retry.
                _newCommentText.value = ""
            } catch (e: Exception) {
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                _isPosting.value = false
            }
        }
    }
}
