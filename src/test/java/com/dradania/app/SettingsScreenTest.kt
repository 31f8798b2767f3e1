/*
 * Drives MainActivity's settings screen through Compose test rules against TestSite, whose class
 * rule starts before the application is created. Each test first calls openSettings, then acts on
 * the screen: edits and sliders read back through new SettingsStore and AuthStore instances, a
 * download now whose requests the site records, the notification permission flow through
 * Robolectric shadows, and links to other screens and outside intents. Saving is asynchronous, so
 * checks poll with waitUntil or waitText rather than reading once.
 */
package com.dradania.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.annotation.ExperimentalCoilApi
import com.dradania.app.store.AuthStore
import com.dradania.app.store.SettingsStore
import com.google.firebase.provider.FirebaseInitProvider
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val site = TestSite()
    }

    /**
     * Launches MainActivity anew for each test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DradaniaApplication>()

    /**
     * Scrolls first, since rows lower on the screen may not be laid out yet.
     */
    private fun show(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring = substring).performScrollTo().assertExists()

    private fun openSettings() {
        compose.onNodeWithText("Réglages").performClick()
        // Waiting for the username field shows that the screen has finished composing.
        compose.waitText("Nom d'utilisateur")
    }

    @Test
    fun settingsAreSavedShownOnReturnAndReadBackFromNewStores() {
        openSettings()
        // The current value is recorded so the test holds whichever default the switch has; the
        // click below flips it.
        val before = runBlocking { SettingsStore(app).homeAutoRefreshEnabled.first() }
        compose.onNodeWithText("Nom d'utilisateur").performTextReplacement("marie")
        compose.onNodeWithText("Mot de passe d'application").performTextReplacement("wxyz 1234")
        // SetProgress sets the slider value directly, with no dragging.
        compose.onNodeWithContentDescription("Vitesse de lecture").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        compose.onNodeWithContentDescription("Taille du texte").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
        compose.onNodeWithText("Actualisation automatique de l'accueil").performScrollTo().performClick()
        // "50" is one of the choices for the number of articles to download.
        compose.onNodeWithText("50").performScrollTo().performClick()

        val store = SettingsStore(app)
        // Stores save asynchronously, so this polls for up to 5 s. The font scale is compared with
        // a tolerance because 1.2f read as a double is 1.2000000476837158, while 1.5f is exact.
        compose.waitUntil(5_000) {
            runBlocking {
                store.speechRate.first() == 1.5 && abs(store.articleFontScale.first() - 1.2) < 1e-3 &&
                    store.homeAutoRefreshEnabled.first() == !before && store.offlineDownloadCount.first() == 50
            }
        }
        // A new AuthStore reads the same keys, since the installed keystore keeps them for the
        // whole process.
        val auth = AuthStore(app)
        assertEquals("marie", auth.username.value)
        assertEquals("wxyz 1234", auth.appPassword.value)

        // Leave and come back: the screen shows what was saved.
        compose.onNodeWithText("Accueil").performClick()
        openSettings()
        compose.onNodeWithText("marie").assertExists()
        // The password is masked with one bullet per character: 9 for "wxyz 1234", counting the
        // space.
        compose.onNodeWithText("Mot de passe d'application").assertTextContains("•".repeat(9))
        // The rate uses a decimal comma and two decimals, and a 1.2 scale shows as 120 %.
        show("Vitesse de lecture : 1,50")
        show("Taille du texte : 120 %")
        show("Articles à télécharger : 50")
        val switch = compose.onNodeWithText("Actualisation automatique de l'accueil").performScrollTo()
        if (before) switch.assertIsOff() else switch.assertIsOn()
        // Flipping the switch back returns the setting to the value it had before the test, and
        // the store is polled until it holds that value.
        switch.performClick()
        compose.waitUntil(5_000) { runBlocking { store.homeAutoRefreshEnabled.first() == before } }
    }

    @OptIn(ExperimentalCoilApi::class)
    @Test
    fun downloadNowFetchesLatestPostsAndImagesAndShowsStatus() {
        openSettings()
        compose.onNodeWithText("25").performScrollTo().performClick()
        // The download count must be saved before the download reads it.
        compose.waitText("Articles à télécharger : 25")
        // A fresh device: nothing in the image caches yet (Home has drawn the image).
        Coil.imageLoader(app).let { it.memoryCache?.clear(); it.diskCache?.clear() }
        // Clears the log so only the download's requests are counted.
        site.requests.clear()
        // Kept in seconds, because the stored last-download time is compared against it in
        // seconds.
        val start = Instant.now().epochSecond
        compose.onNodeWithText("Télécharger maintenant").performScrollTo().performClick()
        compose.waitText("Telecharge 25 articles (images incluses).")

        val pages = site.requests.filter { it.requestUrl!!.encodedPath == "/wp-json/wp/v2/posts" }
        // One posts request with per_page 25: the 45 posts of the site give all 25 in a single
        // page.
        assertEquals(listOf("25"), pages.map { it.requestUrl!!.queryParameter("per_page") })
        // The image is fetched because the caches were cleared above.
        assertTrue(site.requests.any { it.requestUrl!!.encodedPath == "/img.png" })
        // A completed download must have stored a time, so null fails here.
        val last = runBlocking { SettingsStore(app).offlineLastDownload.first() }!!
        assertTrue(last >= start)
        show("Dernier téléchargement : ", substring = true)
        // "jamais" is the text shown when no download has been recorded.
        compose.onNodeWithText("Dernier téléchargement : jamais").assertDoesNotExist()
        val size = compose.onNodeWithText("Taille du cache : ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text
        // A size starting with a nonzero digit shows the cache is not empty; the message prints
        // the actual text on failure.
        assertTrue(size, Regex("Taille du cache : [1-9]").containsMatchIn(size))
    }

    @Test
    fun notificationPermissionRefusedThenGranted() {
        openSettings()
        show("Autorisation : non demandée")
        // The shadow records permission requests, so no system dialog is needed.
        val shadow = shadowOf(compose.activity)
        compose.onNodeWithText("Autoriser les notifications").performScrollTo().performClick()
        val request = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Delivers a refusal to the activity as the system would.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        show("Autorisation : refusées")

        // Granted in the system settings: asking again answers at once. Robolectric creates no
        // manifest provider: start Firebase as a device would, so the token fetch can fail.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dradania.app.firebaseinitprovider")
        // Granting through the shadow makes the next permission check answer at once.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("Autoriser les notifications").performScrollTo().performClick()
        show("Autorisation : autorisées")
        // The button is hidden once permission is granted.
        compose.onNodeWithText("Autoriser les notifications").assertDoesNotExist()
        // No token from the placeholder project: the push error shows.
        compose.waitUntil(30_000) {
            // Idles the main looper on each poll so callbacks posted from the token fetch can run.
            // The 30 s limit allows for the slow failure.
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("Erreur : ", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun linksOpenTheirScreensAndBackReturns() {
        openSettings()
        compose.onNodeWithText("Personnaliser l'accueil").performScrollTo().performClick()
        compose.waitText("Customize categories")
        // Leaves the home customization screen through the back dispatcher, as the system back key
        // would.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Catégories de notifications").performScrollTo().performClick()
        compose.waitText("All Categories")
        // This screen labels its back button "back", while the contact screen uses "Retour".
        compose.onNodeWithContentDescription("back").performClick()
        compose.onNodeWithText("Contact").performScrollTo().performClick()
        compose.waitText("Contactez-nous")

        compose.onNodeWithText("Envoyer un email").performScrollTo().performClick()
        // nextStartedActivity takes the oldest recorded intent off the list, so each call returns
        // the next one.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:redaction@portail-actu.example", mail.dataString)
        compose.onNodeWithText("Ouvrir la page Contact").performScrollTo().performClick()
        val web = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://portail-actu.example/contact/", web.dataString)
        compose.onNodeWithContentDescription("Retour").performClick()
        // The settings title shows that Retour came back to settings.
        compose.waitText("Paramètres")
    }
}
