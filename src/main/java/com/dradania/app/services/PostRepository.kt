/*
 * Holds posts in memory by id: cachePosts and fetchPost fill the thread-safe map, and
 * getCachedPost only reads it, returning null on a miss.
 */
package com.dradania.app.services

import com.dradania.app.data.WPPost
import java.util.concurrent.ConcurrentHashMap

class PostRepository(private val postService: PostService) {
    private val cache = ConcurrentHashMap<Int, WPPost>()

    fun cachePosts(posts: List<WPPost>) {
        posts.forEach { cache[it.id] = it }
    }

    fun getCachedPost(id: Int): WPPost? = cache[id]

    suspend fun fetchPost(id: Int): WPPost {
        val post = postService.fetchPost(id)
        // Keyed by the id of the post the service returned rather than the id passed in.
        cache[post.id] = post
        return post
    }
}
