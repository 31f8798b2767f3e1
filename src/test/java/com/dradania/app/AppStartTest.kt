/*
 * Starts MainActivity under Robolectric against one TestSite shared by the class. It checks that
 * the home screen shows "Accueil", a site post title with its entity decoded and "À la une", and
 * that tapping "Réglages" opens the settings fields.
 */
package com.dradania.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @get:ClassRule @JvmStatic val site = TestSite()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsBottomBarAndHomeSectionsFromTheSite() {
        compose.onNodeWithText("Accueil").assertExists()
        // Waits for a post title from the site; "&amp;" must reach the screen as "&".
        compose.waitText("Article 45 & suite", substring = true)
        compose.onNodeWithText("À la une").assertExists()
        compose.onNodeWithText("Réglages").performClick()
        compose.onNodeWithText("Nom d'utilisateur").assertExists()
    }
}
