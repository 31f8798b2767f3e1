package com.dradania.stubs.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.dradania.app.MainActivity
import com.google.firebase.provider.FirebaseInitProvider
import com.dradania.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start: runs the app as its host does, MainActivity launched by Robolectric, against the site
 * that -Ddradania.baseUrl names (scripts/local-site.sh prints it). It waits up to 60 s for Home to
 * show a post of the site, then saves the window as target/screenshot.png. Skipped without the
 * setting; not a test of the normal run (its name matches none of Surefire's test patterns).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    companion object {
        @BeforeClass
        @JvmStatic
        fun installKeystore() {
            // Before the application is created: AppContainer builds AuthStore at start.
            AndroidKeyStoreStandIn.install()
        }
    }

    @Test
    fun start() {
        val baseUrl = System.getProperty("dradania.baseUrl").orEmpty().trim()
        assumeTrue("Pass -Ddradania.baseUrl=http://127.0.0.1:8080/", baseUrl.isNotEmpty())
        val titles = postTitles(baseUrl.removeSuffix("/") + "/")
        assertTrue("The site at $baseUrl has no posts: make some through its REST API first", titles.isNotEmpty())

        reportNetworkOnline()
        // Robolectric creates no provider the manifest declares: start Firebase as a device would.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dradania.app.firebaseinitprovider")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val shown = idleUntil(root, Duration.ofSeconds(60)) { screenTexts(root).any { text -> titles.any { it in text } } }
        // Images load after the text: give them a few more seconds.
        idleUntil(root, Duration.ofSeconds(5)) { false }

        val file = File("target/screenshot.png").absoluteFile
        file.parentFile.mkdirs()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        assertTrue("Home showed none of the site's posts within 60 s (screenshot: $file)", shown)
    }

    // The titles of the site's posts, as plain text: as many as one request gives (WordPress
    // gives at most 100 a page), since Home's sections can show posts older than the newest few.
    private fun postTitles(baseUrl: String): List<String> {
        val body = URL(baseUrl + "wp-json/wp/v2/posts?per_page=100&_fields=title").readText()
        return Json.parseToJsonElement(body).jsonArray.map { post ->
            val rendered = post.jsonObject["title"]!!.jsonObject["rendered"]!!.jsonPrimitive.content
            Html.fromHtml(rendered, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        }.filter { it.isNotEmpty() }
    }

    // A device tells a new default-network callback about the network at once; Robolectric does
    // not, so the start does, as a connected device's system would.
    private fun reportNetworkOnline() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork ?: ShadowNetwork.newInstance(1)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    // Runs the main looper (frames, coroutines) and lays Compose out, as a device's frames would,
    // until the condition holds or the time is up.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun idleUntil(root: View, timeout: Duration, condition: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + timeout.toNanos()
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            composeRoots(root).forEach { it.measureAndLayoutForTest() }
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    // Every text in the Compose semantics of the window.
    private fun screenTexts(root: View): List<String> =
        composeRoots(root).flatMap { compose ->
            compose.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            }
        }
}
