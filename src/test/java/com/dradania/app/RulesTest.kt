/*
 * Tests the app's plain rules under Robolectric, with a bare Application so Android's Html and
 * Base64 exist but the app's container is never built. It covers how categories become menu groups
 * and a Home order, how HTML becomes text and image URLs, how WordPress dates map to UTC instants,
 * and how AuthStore trims credentials and builds the Basic header. Each test builds its own inputs
 * through cat(), so no test depends on another.
 */
package com.dradania.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dradania.app.data.WPCategory
import com.dradania.app.services.AppConfig
import com.dradania.app.services.CategoryMenuBuilder
import com.dradania.app.services.CategorySorter
import com.dradania.app.services.HomeCategoryMatcher
import com.dradania.app.store.AuthCredentials
import com.dradania.app.store.AuthStore
import com.dradania.app.utils.DateUtils
import com.dradania.app.utils.HtmlUtils
import com.dradania.app.utils.StringUtils
import com.dradania.app.utils.WpDateSerializer
import com.dradania.stubs.keystore.AndroidKeyStoreStandIn
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: these rules need Android's Html and Base64, not the app's container.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RulesTest {
    /**
     * A parent of 0 marks a top-level category, and null is also allowed. The slug follows the
     * normalized name unless a test passes one, so "Sport auto" gets the slug "sport auto".
     */
    private fun cat(id: Int, name: String, parent: Int? = 0, slug: String = StringUtils.normalizeForSearch(name)) =
        WPCategory(id, name, slug, parent = parent)

    /**
     * Lets lists be compared by name alone, since names are what the rules order by.
     */
    private fun List<WPCategory>.names() = map { it.name }

    @Test
    fun menuGroupsRootsWithChildrenAndSortsTheRestIntoOthers() {
        // Kept in a value so the group's parent can be compared by equality: the group title is
        // decoded from the entity, but the parent stays the category as given.
        val sport = cat(3, "Sport &amp; loisirs")
        val categories = listOf(
            cat(2, "Politique"), sport, cat(4, "Football", parent = 3), cat(6, "Basket", parent = 3),
            cat(7, "Ligue 1", parent = 4), cat(1, "À la une"), cat(5, "Divers"), cat(8, "Zoo", parent = null),
        )
        // build returns the groups and the remaining categories as a pair, destructured here.
        val (groups, others) = CategoryMenuBuilder.build(categories)
        // Only category 3 has direct children (4 and 6), so it alone forms a group. Categories 2,
        // 1, 5 and 8 have none and go to the others.
        assertEquals(listOf("Sport & loisirs"), groups.map { it.title })
        assertEquals(sport, groups.single().parent)
        // The children come out sorted by name, with Basket before Football, although Football is
        // given first.
        assertEquals(listOf("Basket", "Football"), groups.single().children.names())
        // A grandchild's parent is not top-level, so it is listed with the others.
        assertEquals(listOf("À la une", "Divers", "Ligue 1", "Politique", "Zoo"), others.names())
    }

    @Test
    fun homeMatcherFollowsConfigOrderIgnoringAccentsAndCase() {
        val categories = listOf(
            cat(5, "Divers"), cat(3, "SPORT"), cat(9, "Sport auto"), cat(4, "ECONOMIE"),
            cat(7, "Nouvelles", slug = "monde"), cat(1, "A la Une"),
        )
        // defaultOrder keeps only categories matched by a home config, in config order rather than
        // input order. "Nouvelles" is matched through its slug "monde", and Divers and Sport auto
        // are left out.
        assertEquals(listOf("A la Une", "ECONOMIE", "Nouvelles", "SPORT"), HomeCategoryMatcher.defaultOrder(categories).names())
        // sort puts the default-order categories first and appends the rest after them.
        assertEquals(listOf("A la Une", "ECONOMIE", "Nouvelles", "SPORT", "Divers", "Sport auto"), CategorySorter.sort(categories).names())

        // "Actualité sportive" matches both the news and the sport keywords: the first config wins.
        val both = cat(10, "Actualité sportive", slug = "actualite-sportive")
        assertEquals(AppConfig.HOME_SECTION_CONFIGS[1], HomeCategoryMatcher.configFor(both))
        // A single category that matches is still returned on its own.
        assertEquals(listOf(both), HomeCategoryMatcher.defaultOrder(listOf(both)))
        // Matching ignores case and accents, so the uppercase accented name still finds the
        // featured config.
        assertTrue(HomeCategoryMatcher.configFor(cat(1, "À LA UNE")).isFeatured)
        // An unmatched category gets an unfeatured config with no keywords rather than null.
        assertEquals(AppConfig.HomeSectionConfig(emptyList(), 5, false), HomeCategoryMatcher.configFor(cat(5, "Divers")))
        // The normalizer trims, lowercases and strips accents, and the cedilla goes too, as the
        // next line shows.
        assertEquals("economie", StringUtils.normalizeForSearch("  Économie "))
        assertEquals("ca a la une", StringUtils.normalizeForSearch("ÇA À LA UNE"))
    }

    @Test
    fun htmlBecomesPlainTextAndImageUrls() {
        assertEquals("Article 3 & suite", HtmlUtils.plainText("Article 3 &amp; suite"))
        // The doubly encoded entity ends as U+2019, tags are dropped, the img adds no text and the
        // trailing newline is trimmed.
        assertEquals("L\u2019été à Paris", HtmlUtils.plainText("<p>L&amp;#8217;&eacute;t&eacute; <strong>à</strong> Paris</p>\n<img src=\"a.png\">"))
        val html = "<p><img class=\"w\" src=\"https://x.example/a.jpg?w=1&amp;h=2\"> <IMG alt='b' SRC='b.png'></p><img data-src=\"lazy.png\">"
        // Only src counts, in either quote style and any case, with entities in the URL decoded
        // and order kept; data-src is ignored.
        assertEquals(listOf("https://x.example/a.jpg?w=1&h=2", "b.png"), HtmlUtils.imageUrlStrings(html))
    }

    @Test
    fun wordPressDatesAreUtcInstantsAndFormatWithTheYear() {
        val instant = Instant.parse("2024-05-01T10:00:00Z")
        // A date with no offset is read as UTC.
        assertEquals(instant, Json.decodeFromString(WpDateSerializer, "\"2024-05-01T10:00:00\""))
        // An offset is applied: 12:00 at +02:00 is 10:00Z, the same instant as above.
        assertEquals(instant, Json.decodeFromString(WpDateSerializer, "\"2024-05-01T12:00:00+02:00\""))
        // Encoding writes UTC with no offset, the same form WordPress sends.
        assertEquals("\"2024-05-01T10:00:00\"", Json.encodeToString(WpDateSerializer, instant))
        // Only the year is checked, so the test holds for any locale's medium format.
        assertTrue(DateUtils.formatMedium(instant).contains("2024"))
    }

    @Test
    fun credentialsAreTrimmedBlankIsNoneAndHeaderIsUnwrappedBasic() {
        // AuthStore needs the AndroidKeyStore provider that install() adds before it is built.
        AndroidKeyStoreStandIn.install()
        val auth = AuthStore(ApplicationProvider.getApplicationContext())
        auth.updateUsername("  marie ")
        auth.updateAppPassword(" abcd efgh ")
        // Both values are trimmed at their ends while the inner space is kept.
        assertEquals(AuthCredentials("marie", "abcd efgh"), auth.credentials())
        auth.updateAppPassword("   ")
        // A blank password means no credentials at all, not an empty password.
        assertNull(auth.credentials())

        // Long enough that the Base64 of user:password passes 76 characters, so the header must
        // still come out as one unwrapped line, as java.util.Base64's basic encoder gives.
        val password = "abcd efgh ijkl mnop qrst uvwx abcd efgh ijkl mnop qrst uvwx"
        val expected = "Basic " + Base64.getEncoder().encodeToString("redaction:$password".toByteArray())
        assertEquals(expected, AuthCredentials("redaction", password).basicAuthHeader)
    }
}
