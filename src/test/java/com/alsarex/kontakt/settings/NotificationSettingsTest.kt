/*
 * Drives the notifications page of a signed-in app and checks what each tap leaves in the stub API
 * server's push settings, or which activity it starts. Every test reaches the page through the
 * companion helpers of SettingsScreenTest. It waits for a known row title to show, then clicks
 * rows or dialog entries by their text. Server state is read through push(), which may be polled
 * inside AppDriver.waitUntil until the expected JSON appears. servers is set only in startServers,
 * so that must run before each test, and stopApp runs after it.
 */
package com.alsarex.kontakt.settings

import android.provider.Settings
import android.widget.TextView
import com.alsarex.kontakt.R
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** The notification settings that the API server keeps: read, changed, turned back on. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NotificationSettingsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Reads under the lock on the server's data object and returns a deep copy, so the JSON a test
     * compares cannot change once the lock is released. Each call reads afresh, which is what lets
     * it be polled.
     */
    private fun push() = synchronized(servers.apiData()) { SettingsMethods.pushSettings(servers.apiData()).deepCopy() }

    @Test
    fun turningOffNewMessagesIsStoredOnTheServer() {
        val page = open(openSettings(AppStart.launchAndSignIn(servers)), "Notifications")
        assertTrue(AppDriver.waitUntil { "New messages" in AppDriver.visibleTexts(page) })

        row(page, "New messages").performClick()
        // One click on New messages, starting from the page as first shown, must leave the msg
        // array holding the single string off.
        assertTrue(AppDriver.waitUntil { push().getAsJsonObject("settings").getAsJsonArray("msg").toString() == "[\"off\"]" })
    }

    @Test
    fun theMentionsRowsChoiceReachesTheServer() {
        val page = open(openSettings(AppStart.launchAndSignIn(servers)), "Notifications")
        assertTrue(AppDriver.waitUntil { "Mentions" in AppDriver.visibleTexts(page) })

        row(page, "Mentions").performClick()
        val choices = ShadowDialog.getLatestDialog()
        // The dialog's three entries are read by id in this order, so the expected labels must
        // keep the same order.
        val texts = listOf(R.id.all, R.id.fr_of_fr, R.id.disable).map { choices.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("From everyone", "From friends of friends", "Turn off notifications"), texts)
        choices.findViewById<TextView>(R.id.fr_of_fr).performClick()
        // The choice labelled From friends of friends is stored as the same value twice in the
        // mention array, unlike the one-element form that on and off take.
        assertTrue(AppDriver.waitUntil { push().getAsJsonObject("settings").getAsJsonArray("mention").toString() == "[\"fr_of_fr\",\"fr_of_fr\"]" })
    }

    @Test
    fun theNotificationTextPagesChooseNameOnlyOrNameAndText() {
        val page = open(openSettings(AppStart.launchAndSignIn(servers)), "Notifications")
        assertTrue(AppDriver.waitUntil { "Notification text" in AppDriver.visibleTexts(page) })
        // The JSON text of one array under settings, read fresh on each call so it can be polled.
        fun kind(key: String) = push().getAsJsonObject("settings").getAsJsonArray(key).toString()

        // Each pair is a page title and the settings key that page writes; the key is also the
        // assertion message, so a failure names the page.
        for ((title, key) in listOf("Notification text" to "msg", "Group chat messages" to "chat")) {
            val texts = open(page, title)
            assertTrue(AppDriver.waitUntil { "Name only" in AppDriver.visibleTexts(texts) })
            row(texts, "Name only").performClick()
            // Name only writes no_text twice; Name and text must then bring the same key back to
            // the single value on.
            assertTrue(key, AppDriver.waitUntil { kind(key) == "[\"no_text\",\"no_text\"]" })
            row(texts, "Name and text").performClick()
            assertTrue(key, AppDriver.waitUntil { kind(key) == "[\"on\"]" })
        }
    }

    @Test
    fun soundsAndVibrationAreTheSystemsNotificationSettingsOfTheApp() {
        val page = open(openSettings(AppStart.launchAndSignIn(servers)), "Notifications")
        assertTrue(AppDriver.waitUntil { "New messages" in AppDriver.visibleTexts(page) })
        // Empties the queue of started activities, so nextStartedActivity below returns the one
        // this click starts and not one left from opening the page.
        shadowOf(page).clearNextStartedActivities()
        row(page, "Notifications").performClick()
        val system = shadowOf(page).nextStartedActivity
        // The row opens the system's notification settings for this app, with the app's own
        // package name in the extra.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.action)
        assertEquals(page.packageName, system.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun doNotDisturbForAnHourThenNotificationsBackOn() {
        val page = open(openSettings(AppStart.launchAndSignIn(servers)), "Notifications")
        assertTrue(AppDriver.waitUntil { "Do not disturb" in AppDriver.visibleTexts(page) })

        row(page, "Do not disturb").performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.hour).performClick()
        // The one-hour entry is checked only for a positive disabled_until, not for the length of
        // the pause.
        assertTrue(AppDriver.waitUntil { push().get("disabled_until").asLong > 0 })
        // the screen reads the server's answer again and offers to turn notifications back on
        assertTrue(AppDriver.waitUntil { "Notifications on" in AppDriver.visibleTexts(page) })

        row(page, "Notifications on").performClick()
        // Turning notifications back on must reset both disabled_until and disabled to zero, and
        // the row title must go back to Do not disturb.
        assertTrue(AppDriver.waitUntil { push().get("disabled_until").asLong == 0L })
        assertEquals(0, push().get("disabled").asInt)
        assertTrue(AppDriver.waitUntil { "Do not disturb" in AppDriver.visibleTexts(page) })
    }
}
