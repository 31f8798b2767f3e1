/*
 * Serves a WordPress REST API from MockWebServer, with content kept in mutable lists. The
 * dispatcher logs every request and routes it through answer(), or returns 500 for every request
 * while failing is set. answer builds JSON by string templates through postJson and commentJson,
 * and category counts come from the posts each time. before() must run before the application
 * reads dradania.baseUrl; after() clears it and stops the server.
 */
package com.dradania.app

import com.dradania.stubs.keystore.AndroidKeyStoreStandIn
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.rules.ExternalResource
import org.robolectric.util.ReflectionHelpers

/**
 * A small WordPress REST API on a local HTTP server, with content kept in memory: categories,
 * posts (featured image, paging, category filter), comments (posting needs the Basic header of
 * USER / APP_PASSWORD) and the push registration endpoints. As a class rule it starts before the
 * application, points dradania.baseUrl at itself and installs the keystore stand-in.
 */
class TestSite : ExternalResource() {
    val server = MockWebServer()
    /**
     * Copy-on-write lists, because the server's threads add to them while the test thread reads
     * and clears them.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Each entry is the last segment of the push path, a space, then the request body.
     */
    val pushBodies = CopyOnWriteArrayList<String>()
    /**
     * Volatile, so a value set on the test thread is seen by the server's threads.
     */
    @Volatile var failing = false

    /**
     * Mutable, so tests can change the content; each category's count is computed from the posts
     * at every request.
     */
    val categories = mutableListOf(
        Category(1, "À la une", "a-la-une", 0),
        Category(2, "Politique", "politique", 0),
        Category(3, "Sport", "sport", 0),
        Category(4, "Football", "football", 3),
        Category(5, "Divers", "divers", 0),
    )
    // 45 posts, newest first: post n is in category 1 + n % 5.
    val posts = (45 downTo 1).map { n -> Post(n, "Article $n &amp; suite", listOf(1 + n % 5), n % 2 == 0) }.toMutableList()
    val comments = mutableListOf(Comment(1, 7, "Alice", "<p>Premier avis</p>"))

    data class Category(val id: Int, val name: String, val slug: String, val parent: Int)
    data class Post(val id: Int, val title: String, val categories: List<Int>, val hasImage: Boolean)
    data class Comment(val id: Int, val post: Int, val author: String, val html: String)

    /**
     * With the default path this is the server root with a trailing slash.
     */
    fun url(path: String = "") = server.url("/$path").toString()

    fun postCount(categoryId: Int) = posts.count { categoryId in it.categories }

    override fun before() {
        AndroidKeyStoreStandIn.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Logged before the failing check, so failed requests are recorded too.
                requests += request
                return if (failing) json("""{"code":"internal_error"}""", 500) else answer(request)
            }
        }
        server.start()
        // The app reads its site address from this property when it starts.
        System.setProperty("dradania.baseUrl", url())
    }

    override fun after() {
        // Cleared first, so nothing after this rule finds an address whose server is stopped.
        System.clearProperty("dradania.baseUrl")
        server.shutdown()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        return when {
            path == "/img.png" -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(PNG))
            // Any endpoint under push/ is answered with ok and its name and body are recorded.
            path.startsWith("/wp-json/dradania/v1/push/") -> {
                pushBodies += path.substringAfterLast('/') + " " + request.body.readUtf8()
                json("""{"ok":true}""")
            }
            // Names go into the JSON unescaped, so they must not contain quotes or backslashes.
            path == "/wp-json/wp/v2/categories" -> json(categories.joinToString(",", "[", "]") { c ->
                """{"id":${c.id},"name":"${c.name}","slug":"${c.slug}","parent":${c.parent},"count":${postCount(c.id)}}"""
            })
            path == "/wp-json/wp/v2/posts" -> {
                val category = url.queryParameter("categories")?.toInt()
                val perPage = url.queryParameter("per_page")?.toInt() ?: 10
                val page = url.queryParameter("page")?.toInt() ?: 1
                val matching = posts.filter { category == null || category in it.categories }
                // For example, page 5 with 10 per page drops 40 posts and takes the last 5 of 45,
                // and page 6 gets the 400 below. An empty page 1 is [], not an error.
                val slice = matching.drop((page - 1) * perPage).take(perPage)
                if (slice.isEmpty() && page > 1) json("""{"code":"rest_post_invalid_page_number"}""", 400)
                else json(slice.joinToString(",", "[", "]") { postJson(it) })
            }
            path.startsWith("/wp-json/wp/v2/posts/") -> {
                val post = posts.find { it.id == path.substringAfterLast('/').toInt() }
                if (post == null) json("""{"code":"rest_post_invalid_id"}""", 404) else json(postJson(post))
            }
            path == "/wp-json/wp/v2/comments" && request.method == "GET" -> {
                val postId = url.queryParameter("post")!!.toInt()
                // The post parameter is required. Comments are stored oldest first and sent newest
                // first.
                json(comments.filter { it.post == postId }.reversed().joinToString(",", "[", "]") { commentJson(it) })
            }
            path == "/wp-json/wp/v2/comments" -> {
                // Anything but the exact header of USER and APP_PASSWORD gets 401.
                if (request.getHeader("Authorization") != BASIC) return json("""{"code":"rest_not_logged_in"}""", 401)
                // The body is form-encoded: pairs split on & and =, with each value URL-decoded.
                val form = request.body.readUtf8().split('&').associate {
                    it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                // Ids follow the list size, and the author is always USER, whatever the form says.
                val comment = Comment(comments.size + 1, form.getValue("post").toInt(), USER, "<p>${form.getValue("content")}</p>")
                comments += comment
                json(commentJson(comment), 201)
            }
            else -> json("""{"code":"rest_no_route"}""", 404)
        }
    }

    private fun postJson(p: Post): String {
        // Only even ids have a featured image, and its URL points at this server's /img.png.
        val media = if (p.hasImage) ""","_embedded":{"wp:featuredmedia":[{"source_url":"${url("img.png")}"}]}""" else ""
        // The day is 1 + id % 28, for example post 45 gives 45 % 28 = 17, so day 18. There is no
        // offset, so the date is read as UTC.
        val date = "2024-05-%02dT10:00:00".format(1 + p.id % 28)
        return """{"id":${p.id},"date":"$date","title":{"rendered":"${p.title}"},""" +
            """"excerpt":{"rendered":"<p>R&eacute;sum&eacute; ${p.id}</p>"},""" +
            """"content":{"rendered":"<p>Texte de l&rsquo;article ${p.id}.</p><img src=\"${url("img.png")}\">"},""" +
            """"link":"${url("article-${p.id}/")}","categories":${p.categories}$media}"""
    }

    private fun commentJson(c: Comment) =
        """{"id":${c.id},"post":${c.post},"date":"2024-05-02T08:30:00","author_name":"${c.author}","content":{"rendered":"${c.html}"}}"""

    private fun json(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    companion object {
        const val USER = "redaction"
        const val APP_PASSWORD = "abcd efgh ijkl mnop"
        // Built with the same encoder as the test of AuthCredentials, so a correct client header
        // matches it exactly.
        val BASIC = "Basic " + Base64.getEncoder().encodeToString("$USER:$APP_PASSWORD".toByteArray())
        // A 1x1 PNG.
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
    }
}

/** Waits, at most 10 s, until some node shows [text]. */
fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    // Fetching all matching nodes gives an empty list when nothing matches, where a single-node
    // lookup would throw, so the poll can keep waiting.
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

/** Calls of the app's HTTP client still waiting for or reading their answer. */
fun AppContainer.callsRunning() = ReflectionHelpers.getField<OkHttpClient>(ReflectionHelpers.getField(this, "apiClient"), "okHttpClient").dispatcher.runningCallsCount()
