/*
 * Robolectric tests open posts in MainActivity against a per-class TestSite and check the post
 * screen. They cover the body and its font scale for cached and fetched posts, the favourite
 * toggle persisted in FavoritesStore, read-aloud through the TextToSpeech shadow, and comments
 * with posting and link copying. A post reaches the screen either from the live feed, which caches
 * it, or from Favoris after the test fetches it through postService and toggles it into
 * favourites. The test toggles it again afterwards, so later tests don't start with it saved.
 * Settings are written with runBlocking and then awaited through their flows before the screen
 * opens.
 */
package com.dradania.app

import android.content.ClipboardManager
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import com.dradania.app.store.FavoritesStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PostScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val site = TestSite()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<DradaniaApplication>()
    private val container get() = app.container

    /**
     * Compares only the encoded path, so query parameters don't matter.
     */
    private fun requested(path: String) = site.requests.any { it.requestUrl!!.encodedPath == path }

    // Live feed tab, then the post's row: the feed has cached the post.
    private fun openFromLiveFeed(id: Int) {
        compose.onNodeWithText("Direct").performClick()
        compose.waitText("Article $id & suite")
        compose.onNodeWithText("Article $id & suite").performClick()
        compose.waitText("Texte de l’article $id.", substring = true)
    }

    /**
     * Asks the body node for its text layout through the semantics action, whose callback appends
     * into the list; single() fails unless exactly one layout came back. The result is the font
     * size in sp.
     */
    private fun bodyFontSize(id: Int): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText("Texte de l’article $id.", substring = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.fontSize.value
    }

    @Test
    fun postShowsTitleAndPlainTextAtSavedFontScaleFromCacheOrFetched() {
        runBlocking { container.settingsStore.setArticleFontScale(1.5) }
        // Waiting until the flow reports 1.5 ensures the screen reads the new scale and not the
        // default.
        compose.waitUntil(5_000) { runBlocking { container.settingsStore.articleFontScale.first() } == 1.5 }

        // Cached by the live feed: no request for the single post.
        openFromLiveFeed(45)
        // Entities decoded, tags dropped.
        compose.onNodeWithText("Article 45 & suite").assertExists()
        compose.onNodeWithText("<", substring = true).assertDoesNotExist()
        // A 16 sp base at scale 1.5 gives 24 sp.
        compose.waitUntil(5_000) { bodyFontSize(45) == 16.sp.value * 1.5f }
        // The post came from the live feed's cache, so no single-post request was made.
        assertFalse(requested("/wp-json/wp/v2/posts/45"))

        // Not cached: opened from a favourite, the screen fetches it.
        val post = runBlocking { container.postService.fetchPost(3) }
        container.favoritesStore.toggle(post)
        // After clearing, the assertion below sees only the requests made by the screen itself.
        site.requests.clear()
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Favoris").performClick()
        compose.waitText("Article 3 & suite")
        compose.onNodeWithText("Article 3 & suite").performClick()
        compose.waitText("Texte de l’article 3.", substring = true)
        assertTrue(requested("/wp-json/wp/v2/posts/3"))
        assertEquals(16.sp.value * 1.5f, bodyFontSize(3))
        // Toggling again removes the favourite, so other tests don't find it.
        container.favoritesStore.toggle(post)
    }

    @Test
    fun bookmarkTogglesFavoriteKeptAfterRestart() {
        openFromLiveFeed(44)
        compose.onNodeWithContentDescription("Favori").performClick()
        // A new FavoritesStore over the application reads the saved state instead of the
        // container's instance, which is what the restart claim checks.
        compose.waitUntil(5_000) { FavoritesStore(app).contains(44) }
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Favoris").performClick()
        compose.waitText("Article 44 & suite")

        compose.onNodeWithText("Article 44 & suite").performClick()
        compose.waitText("Texte de l’article 44.", substring = true)
        compose.onNodeWithContentDescription("Favori").performClick()
        compose.waitUntil(5_000) { !FavoritesStore(app).contains(44) }
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Favoris").performClick()
        compose.waitForIdle()
        // After the bookmark is turned off, the Favoris list no longer shows the post.
        compose.onNodeWithText("Article 44 & suite").assertDoesNotExist()
    }

    @Test
    fun readAloudSpeaksAtSavedRateThenStopsAndShutsDownOnLeave() {
        runBlocking { container.settingsStore.setSpeechRate(1.25) }
        compose.waitUntil(5_000) { runBlocking { container.settingsStore.speechRate.first() } == 1.25 }
        openFromLiveFeed(43)
        // The post screen created a TextToSpeech; the shadow reports it as the last instance.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val shadow = shadowOf(tts)
        // The test reports a successful init to the screen's listener, so speaking is allowed.
        shadow.onInitListener.onInit(TextToSpeech.SUCCESS)

        compose.onNodeWithContentDescription("Lire à voix haute").performClick()
        compose.waitUntil(5_000) { shadow.lastSpokenText != null }
        assertTrue(shadow.lastSpokenText, shadow.lastSpokenText.startsWith("Texte de l’article 43."))
        // The rate is read from the engine's private mParams bundle: the saved 1.25 is stored
        // there as 125.
        assertEquals(125, ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt("rate"))

        // The stand-in says "started" and "done" at once; start it again, as a long text would stay.
        shadowOf(Looper.getMainLooper()).idle()
        shadow.utteranceProgressListener.onStart("dradania")
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Arrêter").fetchSemanticsNodes().isNotEmpty() }
        // Stop stops it; leaving the screen shuts TextToSpeech down.
        compose.onNodeWithContentDescription("Arrêter").performClick()
        // The Stop button calls stop on the engine and hides itself.
        assertTrue(shadow.isStopped)
        compose.onNodeWithContentDescription("Arrêter").assertDoesNotExist()

        compose.onNodeWithContentDescription("Retour").performClick()
        // Shutdown comes after leaving the screen, so it is waited for instead of asserted at
        // once.
        compose.waitUntil(5_000) { shadow.isShutdown }
    }

    @Test
    fun commentsListPostWithCredentialsAndCopyLink() {
        // Post 7 holds Alice's comment; the live feed's first page ends at 26, so open it from favourites.
        val post = runBlocking { container.postService.fetchPost(7) }
        // The post is removed from favourites again as soon as it is open, so later tests don't
        // see it.
        container.favoritesStore.toggle(post)
        compose.onNodeWithText("Favoris").performClick()
        compose.waitText("Article 7 & suite")
        compose.onNodeWithText("Article 7 & suite").performClick()
        container.favoritesStore.toggle(post)
        compose.waitText("Alice")
        compose.onNodeWithText("Premier avis").assertExists()
        // A lambda, so each call recounts the comment POSTs made up to that moment.
        val posts = { site.requests.count { it.method == "POST" && it.requestUrl!!.encodedPath == "/wp-json/wp/v2/comments" } }

        // Without credentials nothing is sent.
        container.authStore.updateUsername("")
        // Empty username and app password count as no credentials.
        container.authStore.updateAppPassword("")
        compose.onNodeWithText("Votre commentaire").performTextReplacement("Bravo")
        compose.onNodeWithText("Envoyer").performScrollTo().performClick()
        compose.waitText("Connexion requise pour commenter")
        assertEquals(0, posts())

        // With credentials: a blank comment sends nothing, a real one posts with Basic auth and shows first.
        container.authStore.updateUsername(TestSite.USER)
        container.authStore.updateAppPassword(TestSite.APP_PASSWORD)
        // A comment of only spaces is treated as blank.
        compose.onNodeWithText("Votre commentaire").performTextReplacement("   ")
        compose.onNodeWithText("Envoyer").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(0, posts())
        compose.onNodeWithText("Votre commentaire").performTextReplacement("Très bon article")
        compose.onNodeWithText("Envoyer").performScrollTo().performClick()
        // The draft field holds the same text until the post succeeds, so wait for the author.
        compose.waitText(TestSite.USER)
        compose.onNodeWithText("Très bon article").assertExists()
        val sent = site.requests.last { it.method == "POST" }
        assertEquals(TestSite.BASIC, sent.getHeader("Authorization"))
        assertEquals(1, posts())
        val authors = compose.onAllNodes(hasText(TestSite.USER) or hasText("Alice")).fetchSemanticsNodes()
        // Nodes come in screen order, so the new comment's author must come before the older
        // comment's author.
        assertEquals(listOf(TestSite.USER, "Alice"), authors.map { it.config[SemanticsProperties.Text].single().text })
        compose.onNodeWithText("Connexion requise pour commenter").assertDoesNotExist()

        // With the clock paused, the short-lived "Lien copié" message can be checked before it
        // times out.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Copier le lien").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Lien copié").assertExists()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The clipboard holds the post's link.
        assertEquals(post.link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Two seconds later the message is gone.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Lien copié").assertDoesNotExist()
    }
}
