/*
 * Opens the privacy settings of a signed-in app and checks the titles shown, how the cards are
 * laid out, and that a choice reaches the stub API server. The server side is read through
 * setting(), which finds one entry by its key in the server's privacy settings and returns a copy
 * taken under the data lock. Each test waits for known titles to show before it looks at or clicks
 * the list.
 */
package com.alsarex.kontakt.settings

import android.view.View
import android.view.ViewGroup
import app.ui.SettingsDividerView
import com.alsarex.kontakt.activity.PrivacySettingsActivity
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.open
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.openSettings
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.row
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.SettingsMethods
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The privacy settings that the API server keeps. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PrivacySettingsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theServersPrivacySettingsAreListedBySection() {
        val privacy = open(openSettings(AppStart.launchAndSignIn(servers)), "Privacy")
        assertEquals(PrivacySettingsActivity::class.java, privacy.javaClass)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(privacy).containsAll(listOf("Who can message me", "My profile", "Contact me", "All users", "Friends only")) })
    }

    @Test
    fun noSectionsCardEndsWithADivider() {
        val privacy = open(openSettings(AppStart.launchAndSignIn(servers)), "Privacy")
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(privacy).containsAll(listOf("My profile", "Contact me")) })

        // Each view that directly holds a SettingsDividerView counts as a card; the set keeps one
        // entry per card, however many dividers it has.
        val cards = mutableSetOf<ViewGroup>()
        fun walk(v: View) {
            if (v is SettingsDividerView) cards += v.parent as ViewGroup
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(privacy.window.decorView)
        assertTrue(cards.isNotEmpty())
        // A divider may sit between rows but never as a card's last child; the isNotEmpty check
        // above keeps this from passing on a page with no dividers at all.
        assertTrue(cards.none { it.getChildAt(it.childCount - 1) is SettingsDividerView })
    }

    @Test
    fun aChoiceMadeIsSentToTheServer() {
        val privacy = open(openSettings(AppStart.launchAndSignIn(servers)), "Privacy")
        assertTrue(AppDriver.waitUntil { "Who can message me" in AppDriver.visibleTexts(privacy) })

        row(privacy, "Who can message me").performClick()
        assertTrue(AppDriver.waitUntil { "Only me" in AppDriver.visibleTexts(privacy) })
        row(privacy, "Only me").performClick()
        // Back is pressed before the server is checked; the test then waits for the category of
        // mail_send to read only_me.
        privacy.onBackPressed()
        assertTrue(AppDriver.waitUntil { setting("mail_send").getAsJsonObject("value").get("category")?.asString == "only_me" })
    }

    /**
     * first throws when no entry has the key, which fails the test; the copy is taken inside the
     * lock so later server changes cannot reach it.
     */
    private fun setting(key: String) = synchronized(servers.apiData()) {
        SettingsMethods.privacySettings(servers.apiData()).getAsJsonArray("settings")
            .map { it.asJsonObject }.first { it.get("key").asString == key }.deepCopy()
    }
}
