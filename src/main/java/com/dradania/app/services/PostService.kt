/*
 * Thin suspend wrapper that forwards post-list and single-post requests to ApiService unchanged.
 */
package com.dradania.app.services

import com.dradania.app.data.WPPost
import com.dradania.app.network.ApiService

class PostService(private val apiService: ApiService) {

    /**
     * Defaults ask for page 1 of 20 posts, and a null categoryId is passed through as is.
     */
    suspend fun fetchPosts(categoryId: Int?, page: Int = 1, perPage: Int = 20): List<WPPost> {
        return apiService.getPosts(categoryId = categoryId, page = page, perPage = perPage)
    }

    suspend fun fetchPost(id: Int): WPPost {
        return apiService.getPost(id)
    }
}
