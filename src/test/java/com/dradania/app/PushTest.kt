/*
 * Robolectric tests check that push tokens and category choices reach TestSite's push endpoints. A
 * new token, whether from the messaging service or set on pushManager, leads to a register body
 * and then a subscriptions body. A category toggle in Réglages sends the new set. A failing
 * endpoint, or a token fetch that fails after the permission is granted, ends in lastError.
 * TestSite records each body as its kind, a space and the JSON, which pushBody splits and parses.
 */
package com.dradania.app

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dradania.app.services.DradaniaFirebaseMessagingService
import com.dradania.app.store.NotificationStatus
import com.google.firebase.provider.FirebaseInitProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    companion object {
        @get:ClassRule @JvmStatic val site = TestSite()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val container get() = (compose.activity.application as DradaniaApplication).container

    // The push preferences live in a process-wide DataStore: each test sets its own.
    @Before fun setUp() {
        // Clearing stops bodies from earlier tests being matched.
        site.pushBodies.clear()
        site.failing = false
        runBlocking {
            container.settingsStore.setPushCategoriesAll(false)
            // Stored in a DataStore shared by the whole process, so each test starts from
            // categories {4, 2} with "all" off.
            container.settingsStore.setPushCategoryIds(setOf(4, 2))
        }
    }

    @After fun tearDown() {
        site.failing = false
    }

    /**
     * Returns the latest body of that kind, parsed from the text after the first space, or null if
     * none was sent.
     */
    private fun pushBody(kind: String): JsonObject? =
        site.pushBodies.lastOrNull { it.startsWith("$kind ") }
            ?.let { Json.parseToJsonElement(it.substringAfter(' ')).jsonObject }

    @Test
    fun newTokenFromTheServiceIsRegisteredThenSubscribed() {
        // A service built by Robolectric gets the new token directly, as the messaging library
        // would deliver it.
        Robolectric.buildService(DradaniaFirebaseMessagingService::class.java).create().get().onNewToken("tok-service")
        compose.waitUntil(10_000) { site.pushBodies.size >= 2 }
        // Register is sent before subscriptions.
        assertEquals(listOf("register", "subscriptions"), site.pushBodies.map { it.substringBefore(' ') })
        for (kind in listOf("register", "subscriptions")) {
            val body = pushBody(kind)!!
            assertEquals("\"tok-service\"", body["token"].toString())
            // The stored set {4, 2} must arrive as [2,4], in ascending order.
            assertEquals("[2,4]", body["categories"].toString())
            assertEquals("false", body["categoriesAll"].toString())
        }
        assertEquals("\"android\"", pushBody("register")!!["platform"].toString())
        assertEquals("tok-service", container.pushManager.deviceToken.value)
    }

    @Test
    fun togglingACategorySendsTheNewSetAndSavesIt() {
        container.pushManager.updateDeviceToken("tok-screen")
        compose.waitUntil(10_000) { site.pushBodies.size >= 2 }
        // The token's own register and subscriptions bodies are cleared, so only the toggle's body
        // is read below.
        site.pushBodies.clear()
        compose.onNodeWithText("Réglages").performClick()
        compose.onNodeWithText("Catégories de notifications").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Politique").fetchSemanticsNodes().isNotEmpty() }
        // Politique (2) is on: turning it off leaves Football (4) alone.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Politique")), useUnmergedTree = true).performClick()
        compose.waitUntil(10_000) { pushBody("subscriptions") != null }
        val body = pushBody("subscriptions")!!
        assertEquals("\"tok-screen\"", body["token"].toString())
        assertEquals("[4]", body["categories"].toString())
        assertEquals("false", body["categoriesAll"].toString())
        // The new set is also saved in the settings.
        assertEquals(setOf(4), runBlocking { container.settingsStore.pushCategoryIds.first() })
    }

    @Test
    fun failingEndpointSetsLastError() {
        // While failing is set, the site answers 500.
        site.failing = true
        container.pushManager.updateDeviceToken("tok-failing")
        compose.waitUntil(10_000) { container.pushManager.lastError.value != null }
        assertTrue(container.pushManager.lastError.value!!.contains("HTTP 500"))
    }

    @Test
    fun grantedPermissionRefreshEndsInLastErrorWhenTheTokenFetchFails() {
        // Robolectric creates no manifest provider at start (a device does): start Firebase the
        // same way, from the manifest's provider, components and the option strings.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dradania.app.firebaseinitprovider")
        // With the permission granted, the refresh reports AUTHORIZED.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        container.pushManager.refreshAuthorizationStatus()
        assertEquals(NotificationStatus.AUTHORIZED, container.pushManager.authorizationStatus.value)
        // The task's listener runs on the main looper.
        compose.waitUntil(30_000) {
            // Each poll runs the main looper, so the token task's listener gets a chance to report
            // its failure.
            shadowOf(Looper.getMainLooper()).idle()
            container.pushManager.lastError.value != null
        }
        // No token came, so nothing was registered.
        assertTrue(site.pushBodies.isEmpty())
    }
}
