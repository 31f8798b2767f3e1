/*
 * Robolectric UI tests drive MainActivity through its tabs against one TestSite server shared by
 * the class. They check Home's section order, live feed paging, refresh and sharing, category
 * browsing, Home customization and the offline banners. A TestWatcher rule at order 0 runs before
 * the compose rule launches the activity, so it resets the site's failure flag and the stored Home
 * settings first. tearDown removes the posts that single tests add. Small helpers find texts,
 * compare vertical positions, locate the screen's vertical list and check which post pages were
 * requested, so each test is tab clicks followed by waits on text or request records.
 */
package com.dradania.app

import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home, live feed, category menu and posts, Home customization and offline state, from the tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NavigationTest {
    /**
     * Being a class rule, this one server serves every test, so the posts added here stay for the
     * whole class and only ids 46..99 are removed after each test.
     */
    companion object {
        // 20 extra old posts in Football: it has 29 posts (two pages) and the most posts.
        @get:ClassRule @JvmStatic val site = TestSite().apply {
            // Each added post is titled "Match <id>" and has the category list [4], which is
            // Football's id, as pageRequested(2, 4) below relies on.
            posts += (101..120).map { TestSite.Post(it, "Match $it", listOf(4), false) }
        }
    }

    // Runs before MainActivity starts: tests named siteDown* start with a failing site, and the
    // Home settings (kept by a process-wide DataStore) start at their defaults.
    @get:Rule(order = 0) val start = object : TestWatcher() {
        // This runs for each test before the order-1 compose rule starts the activity, so the very
        // first load already sees the failure flag and the default Home settings.
        override fun starting(description: Description) {
            // A test named like siteDownShowsHomeErrorAndRefreshReloads starts with a failing
            // site; every other name sets the flag back to false, so one test's failure state
            // cannot leak into the next.
            site.failing = description.methodName.startsWith("siteDown")
            val settings = ApplicationProvider.getApplicationContext<DradaniaApplication>().container.settingsStore
            // runBlocking returns only after both writes, custom off and an empty order, so the
            // activity can't read the previous test's customization.
            runBlocking { settings.setHomeUseCustom(false); settings.setHomeCategoryOrder(emptyList()) }
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is read through the running activity, so it works only after the compose rule has
     * launched it.
     */
    private val container get() = (compose.activity.application as DradaniaApplication).container

    @After fun tearDown() {
        site.failing = false
        // Post 46, added by the pull-to-refresh test, falls in this range, while the class's Match
        // posts 101..120 stay.
        site.posts.removeAll { it.id in 46..99 }
    }

    /**
     * Checks every node, not just one, so it returns false instead of failing when nothing
     * matches.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Top edge in root coordinates; a smaller value is higher on screen, so top(a) < top(b) means
     * a sits above b.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top
    // The vertical list of the screen (Home's sections are horizontal lists inside it).
    private val list: SemanticsNodeInteraction
        get() = compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    /**
     * Retries for up to 10 s because the text may exist only after a later page has loaded; each
     * failed attempt's exception is swallowed by runCatching.
     */
    private fun scrollTo(text: String) = compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText(text)) }.isSuccess }
    /**
     * A null category matches only requests with no categories parameter, since queryParameter
     * returns null when it is absent; pageRequested(2, 4) matches
     * /wp-json/wp/v2/posts?page=2&categories=4.
     */
    private fun pageRequested(page: Int, category: Int?) = site.requests.any {
        it.requestUrl!!.encodedPath == "/wp-json/wp/v2/posts" && it.requestUrl!!.queryParameter("page") == "$page" &&
            it.requestUrl!!.queryParameter("categories") == category?.toString()
    }
    private fun tab(label: String) = compose.onNodeWithText(label).performClick()

    @Test
    fun homeSectionsFollowTheKeywordOrderWithoutUnmatchedCategories() {
        compose.waitText("Sport", substring = true)
        assertTrue(top("À la une") < top("Politique") && top("Politique") < top("Sport"))
        // Categories that match no keyword get no section on Home.
        assertTrue(!shows("Divers") && !shows("Football"))
    }

    @Test
    fun siteDownShowsHomeErrorAndRefreshReloads() {
        // The site fails from launch, so Home shows an error that carries the HTTP status.
        compose.waitText("500", substring = true)
        site.failing = false
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitText("Politique", substring = true)
        assertTrue(!shows("500"))
    }

    @Test
    fun liveFeedShowsLatestPostsAndScrollingLoadsPage2() {
        tab("Direct")
        compose.waitText("Article 44 & suite", substring = true)
        // Index 19 is near the end of the first page, and reaching it must trigger the unfiltered
        // page 2 request.
        list.performScrollToIndex(19)
        compose.waitUntil(10_000) { pageRequested(2, null) }
        // Post 25 follows the first page, which ends at 26, so it can only be found once page 2
        // has arrived.
        scrollTo("Article 25 & suite")
    }

    @Test
    fun liveFeedPullToRefreshAddsNewPostOnTop() {
        tab("Direct")
        compose.waitText("Article 44 & suite", substring = true)
        // Index 0 makes the site list post 46 first; tearDown removes it again.
        site.posts.add(0, TestSite.Post(46, "Dernière minute", listOf(2), false))
        list.performTouchInput { swipeDown() }
        compose.waitText("Dernière minute", substring = true)
        assertTrue(top("Dernière minute") < top("Article 45 & suite"))
    }

    @Test
    fun liveFeedShareStartsChooserWithTitleAndLink() {
        tab("Direct")
        compose.waitText("Article 44 & suite", substring = true)
        // The first share button belongs to the newest post, 45.
        compose.onAllNodesWithContentDescription("Partager")[0].performClick()
        val app = shadowOf(compose.activity.application)
        // The shadow application records started activities; wait until the share action has
        // started one.
        compose.waitUntil(5_000) { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the title, a newline, then the post's link.
        assertEquals("Article 45 & suite\n" + site.url("article-45/"), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun categoryGroupOpensAndClosesAndCategoryShowsItsPagedPostsThenBack() {
        tab("Catégories")
        compose.waitText("Sport", substring = true)
        assertTrue(!shows("Football"))
        compose.onNodeWithText("Sport").performClick()
        compose.waitText("Football", substring = true)
        // A second click on the group closes it again.
        compose.onNodeWithText("Sport").performClick()
        compose.waitUntil(5_000) { !shows("Football") }
        compose.onNodeWithText("Sport").performClick()
        compose.onNodeWithText("Football").performClick()
        compose.waitText("Article 43 & suite", substring = true)
        // Only Football's posts: 44 is in Divers, 45 in À la une.
        assertTrue(!shows("Article 44 & suite") && !shows("Article 45 & suite"))
        // Football's 29 posts span two pages, so finding Match 120 must have needed the category-4
        // page 2 request.
        scrollTo("Match 120")
        assertTrue(pageRequested(2, 4))
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitText("Kategorien", substring = true)
        // Back leaves the category screen, so none of its posts stay shown.
        assertTrue(!shows("Match 101"))
    }

    @Test
    fun customizeHomeSeedsAddsRemovesResetsAndHomeFollows() {
        val store = container.settingsStore
        // Reads the stored order once, at the time of the call.
        fun order() = runBlocking { store.homeCategoryOrder.first() }
        tab("Réglages")
        // The count taken before opening lets the wait below tell that a new categories call has
        // been made.
        val categoryRequests = site.requests.count { it.path!!.startsWith("/wp-json/wp/v2/categories") }
        compose.onNodeWithText("Personnaliser l'accueil").performScrollTo().performClick()
        // The switch seeds from the loaded categories: wait until their call has been answered and read.
        compose.waitUntil(10_000) { site.requests.count { it.path!!.startsWith("/wp-json/wp/v2/categories") } > categoryRequests && container.callsRunning() == 0 }
        compose.onNodeWithText("Customize categories").performClick()
        // Switching custom on seeds the order from the loaded categories, here Football (4) and
        // then 1, 2, 3.
        compose.waitUntil(5_000) { order() == listOf(4, 1, 2, 3) }
        // Remove buttons follow the order: Football, À la une, ...
        compose.onAllNodesWithContentDescription("Remove")[1].performClick()
        // Index 1 removes the second entry, id 1, leaving 4, 2, 3.
        compose.waitUntil(5_000) { order() == listOf(4, 2, 3) }
        list.performScrollToNode(hasText("Divers"))
        // Tapping a category that is not in the order appends its id, 5, at the end.
        compose.onNodeWithText("Divers").performClick()
        compose.waitUntil(5_000) { order() == listOf(4, 2, 3, 5) }

        // Let every load Home started finish: the last one must be the custom order.
        tab("Accueil")
        compose.waitText("Football", substring = true)
        // The pause lets Home start any further load, so the wait below drains that load too.
        Thread.sleep(1_000)
        compose.waitUntil(10_000) { container.callsRunning() == 0 }
        // À la une was removed and Football now comes before Politique.
        assertTrue(!shows("À la une") && top("Football") < top("Politique"))
        scrollTo("Divers")

        // The Réglages tab comes back on the customize screen.
        tab("Réglages")
        list.performScrollToNode(hasText("Reset to default"))
        compose.onNodeWithText("Reset to default").performClick()
        // Reset clears the order and also turns custom off.
        compose.waitUntil(5_000) { order().isEmpty() && !runBlocking { store.homeUseCustom.first() } }
    }

    @Test
    fun losingTheNetworkShowsOfflineBannersOnHomeAndLiveFeed() {
        compose.waitText("Politique", substring = true)
        val manager = compose.activity.application.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        // Calling onLost for every registered callback, on the UI thread, acts as if the active
        // network had been lost.
        compose.runOnUiThread { shadowOf(manager).networkCallbacks.forEach { it.onLost(network) } }
        compose.waitText("You're offline. Showing the latest posts available.", substring = true)
        tab("Direct")
        // The live feed shows its own offline banner.
        compose.waitText("Mode hors ligne", substring = true)
    }
}
