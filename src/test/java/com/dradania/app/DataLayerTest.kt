/*
 * Robolectric tests that drive the app's real container, view models and services against one
 * TestSite started for the class. Each request the site receives is recorded and filtered by path
 * and page. `waitFor` polls with a 10-second deadline and idles the main looper between checks, so
 * view-model continuations run. Tests that add posts or set the site to fail restore it in
 * `finally`, so later tests see the base 45 posts. One test uses its own instrumented package to
 * read a fresh settings store.
 */
package com.dradania.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dradania.app.services.OfflineCacheInfo
import com.dradania.app.store.SettingsStore
import com.dradania.app.viewmodel.HomeViewModel
import com.dradania.app.viewmodel.LiveFeedViewModel
import com.dradania.app.viewmodel.PostDetailViewModel
import com.dradania.app.viewmodel.PostListViewModel
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    companion object {
        @get:ClassRule @JvmStatic val site = TestSite()
    }

    /**
     * The application's own container, so HTTP cache and stores are shared by every test in the
     * class.
     */
    private val app = ApplicationProvider.getApplicationContext<DradaniaApplication>()
    private val container = app.container

    // View models resume on the main looper once OkHttp answers.
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Runs queued main-looper tasks; the sleep gives OkHttp's threads time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * With `page` null every posts-list request matches; otherwise only those whose page parameter
     * equals it.
     */
    private fun postRequests(page: Int? = null) = site.requests.filter {
        it.requestUrl!!.encodedPath == "/wp-json/wp/v2/posts" && (page == null || it.requestUrl!!.queryParameter("page") == "$page")
    }

    private fun listViewModel(categoryId: Int) =
        PostListViewModel(categoryId, container.postService, container.postRepository, container.categoryService)

    // A reload starts while page 2 loads, and page 2's answer is applied first: the main looper
    // runs it only once idled. Then the next page is fetched.
    private fun reloadWhilePageTwoLoadsThenNextPage(load: () -> Unit, nextPage: () -> Unit, size: () -> Int) {
        site.requests.clear()
        load()
        // Page 1 holds 20 posts once loaded.
        waitFor("page 1") { size() == 20 && container.callsRunning() == 0 }
        nextPage()
        val end = System.currentTimeMillis() + 10_000
        // This loop does not idle the looper: page 2's answer stays queued on the main thread.
        while (postRequests(page = 2).isEmpty() || container.callsRunning() > 0) {
            check(System.currentTimeMillis() < end) { "timed out waiting for page 2" }
            Thread.sleep(10)
        }
        // The reload starts while page 2's result is still unapplied.
        load()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("reload") { size() == 20 && container.callsRunning() == 0 }
        nextPage()
        // Waits for the next-page request to finish; the idle after it applies its result.
        waitFor("next page") { container.callsRunning() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun categoryPostsCarryImageAndDecodedTitleAndFillTheHttpCache() {
        val vm = listViewModel(3).apply { load() }
        waitFor("posts") { vm.posts.value.isNotEmpty() }
        val posts = vm.posts.value
        // Same ids in the site's order: newest first, with nothing dropped or duplicated.
        assertEquals(site.posts.filter { 3 in it.categories }.map { it.id }, posts.map { it.id })
        // These assertions require even ids to carry img.png and odd ids none.
        val even = posts.first { it.id % 2 == 0 }
        assertEquals("Article ${even.id} & suite", even.plainTitle())
        assertEquals(site.url("img.png"), even.featuredImageUrl)
        assertNull(posts.first { it.id % 2 == 1 }.featuredImageUrl)
        assertEquals("Sport", vm.getPrimaryCategory(even))
        // OkHttp's cache stores each response body in a file ending ".1", so a response was
        // cached.
        assertTrue(OfflineCacheInfo.totalBytes(app) > 0)
        assertTrue(File(app.cacheDir, "http-cache").list()!!.any { it.endsWith(".1") })
    }

    @Test
    fun pagingAppendsPageTwoAndAShortPageEndsIt() {
        // 16 more posts make category 2 hold 25: a full page of 20, then a short one of 5.
        val extra = (46..61).map { TestSite.Post(it, "Article $it &amp; suite", listOf(2), false) }
        // Inserted reversed at the front, so 61 comes first, as the newest post.
        site.posts.addAll(0, extra.reversed())
        try {
            val vm = listViewModel(2).apply { load() }
            waitFor("page 1") { vm.posts.value.size == 20 }
            // A post at index 10 of 20 must not trigger a fetch; index 17 must.
            vm.loadNextPageIfNeeded(vm.posts.value[10])
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(postRequests(page = 2).isEmpty())
            vm.loadNextPageIfNeeded(vm.posts.value[17])
            waitFor("page 2") { vm.posts.value.size == 25 && !vm.isLoadingMore.value }
            assertEquals(site.posts.filter { 2 in it.categories }.map { it.id }, vm.posts.value.map { it.id })
            // Page 2 returned 5 of 20, so the end is known; the 200ms sleep gives any stray page-3
            // request time to appear.
            vm.loadNextPageIfNeeded(vm.posts.value.last())
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
            assertTrue(postRequests(page = 3).isEmpty())
        } finally {
            site.posts.removeAll(extra)
        }
    }

    @Test
    fun aReloadDuringAPageFetchStartsPagingAgainFromPageTwo() {
        val extra = (46..61).map { TestSite.Post(it, "Article $it &amp; suite", listOf(2), false) }
        site.posts.addAll(0, extra.reversed())
        try {
            val list = listViewModel(2)
            // The same sequence runs for a category list and then for the live feed.
            reloadWhilePageTwoLoadsThenNextPage(list::load, { list.loadNextPageIfNeeded(list.posts.value.last()) }) { list.posts.value.size }
            assertEquals(site.posts.filter { 2 in it.categories }.map { it.id }, list.posts.value.map { it.id })
            val feed = LiveFeedViewModel(container.postService, container.postRepository)
            reloadWhilePageTwoLoadsThenNextPage(feed::load, { feed.loadNextPageIfNeeded(feed.posts.value.last()) }) { feed.posts.value.size }
            // The feed ends with exactly the site's first 40 posts: page 2 after the reload
            // neither repeats nor skips any.
            assertEquals(site.posts.take(40).map { it.id }, feed.posts.value.map { it.id })
        } finally {
            site.posts.removeAll(extra)
        }
    }

    @Test
    fun offlineDownloadBeyondOnePageCoversTheNewestPosts() {
        // 155 posts: a limit of 150 ends inside the second page of 100.
        val extra = (200..309).map { TestSite.Post(it, "Archive $it", listOf(5), false) }
        // Appended after the base posts, so these 110 are the oldest.
        site.posts.addAll(extra)
        try {
            site.requests.clear()
            var count = 0
            // MainScope runs on the main looper, which `waitFor` idles, so the download makes
            // progress.
            val download = MainScope().launch { count = container.offlineDownloadService.downloadLatestPosts(150) }
            waitFor("download") { download.isCompleted }
            assertEquals(150, count)
            // Each request's page and per_page give the posts it covered; e.g. page 2 with
            // per_page 100 covers indices 100 to 154 of 155.
            val fetched = postRequests().flatMap { request ->
                val perPage = request.requestUrl!!.queryParameter("per_page")!!.toInt()
                site.posts.drop((request.requestUrl!!.queryParameter("page")!!.toInt() - 1) * perPage).take(perPage)
            }
            // All 150 newest posts must be among them.
            assertTrue(fetched.containsAll(site.posts.take(150)))
        } finally {
            site.posts.removeAll(extra)
        }
    }

    @Test
    fun failedRequestReachesErrorMessage() {
        // Every request now fails; the message must carry the 500 status.
        site.failing = true
        try {
            val vm = listViewModel(1).apply { load() }
            waitFor("error") { vm.errorMessage.value != null }
            assertTrue(vm.errorMessage.value!!, vm.errorMessage.value!!.contains("500"))
            assertTrue(vm.posts.value.isEmpty())
        } finally {
            site.failing = false
        }
    }

    @Test
    fun homeSectionsFollowKeywordOrderOrTheCustomOrder() {
        fun load(useCustom: Boolean, ids: List<Int>): HomeViewModel {
            val vm = HomeViewModel(container.categoryService, container.postService, container.postRepository)
            vm.load(useCustom, ids)
            waitFor("home") { vm.categories.value.isNotEmpty() && !vm.isLoading.value }
            assertNull(vm.errorMessage.value)
            return vm
        }
        // Without a custom order: "À la une" is featured with category 1's first 5 posts, then
        // Politique and Sport with 5 matching posts each.
        val byDefault = load(false, listOf(4, 2))
        assertEquals("À la une", byDefault.featuredSection.value!!.category.name)
        assertEquals(site.posts.filter { 1 in it.categories }.take(5).map { it.id }, byDefault.featuredSection.value!!.posts.map { it.id })
        assertEquals(listOf("Politique", "Sport"), byDefault.sections.value.map { it.category.name })
        assertTrue(byDefault.sections.value.all { s -> s.posts.size == 5 && s.posts.all { s.category.id in it.categories } })

        // Custom ids keep their order and drop the unknown 99: 4 gives Football, 2 gives
        // Politique, and nothing is featured.
        val custom = load(true, listOf(4, 99, 2))
        assertNull(custom.featuredSection.value)
        assertEquals(listOf("Football", "Politique"), custom.sections.value.map { it.category.name })

        // A custom list with only unknown ids falls back to the default layout.
        val unknown = load(true, listOf(99))
        assertEquals("À la une", unknown.featuredSection.value!!.category.name)
        assertEquals(listOf("Politique", "Sport"), unknown.sections.value.map { it.category.name })
    }

    @Test
    fun refreshLatestPrependsOnlyNewPosts() {
        val vm = LiveFeedViewModel(container.postService, container.postRepository).apply { load() }
        waitFor("feed") { vm.posts.value.size == 20 }
        val shown = vm.posts.value.map { it.id }
        // Two posts newer than everything already shown.
        val fresh = listOf(TestSite.Post(47, "Article 47 &amp; suite", listOf(2), false), TestSite.Post(46, "Article 46 &amp; suite", listOf(3), true))
        site.posts.addAll(0, fresh)
        try {
            vm.refreshLatest()
            waitFor("refresh") { vm.posts.value.size > 20 && !vm.isLoading.value }
            // Only the two new posts are placed ahead of the 20 shown.
            assertEquals(listOf(47, 46) + shown, vm.posts.value.map { it.id })
            // Page 2 now starts two posts earlier: those already shown are not added again.
            vm.loadNextPageIfNeeded(vm.posts.value.last())
            waitFor("page 2") { vm.posts.value.size > 22 && !vm.isLoadingMore.value }
            assertEquals(site.posts.take(40).map { it.id }, vm.posts.value.map { it.id })
        } finally {
            site.posts.removeAll(fresh)
        }
    }

    @Test
    fun postDetailFetchesAnUncachedPostAndReadsACachedOneWithoutRequest() {
        // Post 8 is not cached yet, so `load` must request /posts/8 exactly once.
        val first = PostDetailViewModel(8, container.postRepository)
        assertNull(first.post.value)
        first.load()
        waitFor("post 8") { first.post.value != null }
        assertEquals("Article 8 & suite", first.post.value!!.plainTitle())
        assertEquals(1, site.requests.count { it.requestUrl!!.encodedPath == "/wp-json/wp/v2/posts/8" })

        site.requests.clear()
        val again = PostDetailViewModel(8, container.postRepository)
        // A new view model already holds post 8 from the repository before `load`, and loading it
        // sends no request.
        assertNotNull(again.post.value)
        again.load()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(8, again.post.value!!.id)
        assertTrue(site.requests.isEmpty())
    }

    // DataStore keeps one instance per file for the life of the class loader, so values that other
    // tests saved would hide the defaults; a package list of its own gives this test a fresh sandbox.
    @Test @Config(instrumentedPackages = ["com.dradania.app.defaults"])
    fun settingsDefaultsReadFromANewStore() = runBlocking {
        val store = SettingsStore(app)
        assertEquals(1.0, store.articleFontScale.first(), 0.0)
        assertEquals(0.5, store.speechRate.first(), 0.0)
        assertEquals(100, store.offlineDownloadCount.first())
        assertEquals(true, store.homeAutoRefreshEnabled.first())
    }
}
