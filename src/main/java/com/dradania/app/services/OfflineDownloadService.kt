package com.dradania.app.services

import android.content.Context
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.dradania.app.data.WPPost
import com.dradania.app.utils.HtmlUtils
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Prefetches latest posts and their images so content is available offline. */
class OfflineDownloadService(
    private val context: Context,
    private val postService: PostService,
    private val categoryService: CategoryService,
) {
    suspend fun downloadLatestPosts(limit: Int = 100): Int {
        categoryService.fetchCategories()
        // A limit of zero or less still asks for one post.
        val target = maxOf(limit, 1)
        val pageSize = minOf(target, 100)
        val posts = mutableListOf<WPPost>()
        var page = 1
        var remaining = target
        while (remaining > 0) {
            // Every request asks for a whole page, so page numbers keep their offsets, and only
            // what is still needed is kept. A batch shorter than that ends the loop. For example,
            // a limit of 250 fetches pages of 100, 100 and 100, and keeps 50 of the last.
            val batch = postService.fetchPosts(null, page, pageSize).take(remaining)
            if (batch.isEmpty()) break
            posts.addAll(batch)
            remaining -= batch.size
            page++
            if (batch.size < minOf(remaining + batch.size, pageSize)) break
        }
        prefetchImages(collectImageUrls(posts))
        return posts.size
    }

    private fun collectImageUrls(posts: List<WPPost>): List<String> {
        return posts.flatMap { post ->
            buildList {
                // The featured URL is kept as is. Inline URLs are resolved, and any that fail to
                // parse are dropped.
                post.featuredImageUrl?.let(::add)
                HtmlUtils.imageUrlStrings(post.content.rendered)
                    .mapNotNull(::resolveUrl)
                    .forEach(::add)
            }
        }.distinct()
    }

    /** Makes protocol-relative and relative URLs absolute; null if the URL cannot be parsed. */
    private fun resolveUrl(raw: String): String? {
        return try {
            val uri = URI(raw)
            if (uri.isAbsolute) raw
            else if (raw.startsWith("//")) "https:$raw"
            else URI(AppConfig.BASE_URL).resolve(raw).toString()
        } catch (_: Throwable) {
            null
        }
    }

    private suspend fun prefetchImages(urls: List<String>) {
        if (urls.isEmpty()) return
        val loader = Coil.imageLoader(context)
        coroutineScope {
            // At most 8 requests run at once, and each chunk finishes before the next one starts.
            urls.chunked(8).forEach { batch ->
                batch.map { url ->
                    async(Dispatchers.IO) {
                        loader.execute(
                            ImageRequest.Builder(context)
                                .data(url)
                                .diskCachePolicy(CachePolicy.ENABLED)
                                .memoryCachePolicy(CachePolicy.ENABLED)
                                .networkCachePolicy(CachePolicy.ENABLED)
                                .build(),
                        )
                    }
                }.awaitAll()
            }
        }
    }
}
