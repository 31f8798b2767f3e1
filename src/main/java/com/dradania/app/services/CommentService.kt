package com.dradania.app.services

import com.dradania.app.data.WPComment
import com.dradania.app.network.ApiService
import com.dradania.app.store.AuthCredentials

class CommentService(private val apiService: ApiService) {

    /** A post's approved comments, newest first (WordPress's order). */
    suspend fun fetchComments(postId: Int): List<WPComment> {
        return apiService.getComments(postId)
    }

    /** Posts as the credentials' user, with an application password over Basic auth. */
    suspend fun createComment(postId: Int, text: String, credentials: AuthCredentials): WPComment {
        return apiService.createComment(credentials.basicAuthHeader, postId, text)
    }
}
