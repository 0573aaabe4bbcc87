/*
 * A Robolectric test that reposts a feed post to the signed-in account's own wall with a comment,
 * and then checks both the app's screen and the stub server's data. Stub servers are started
 * before each test, and the app is stopped after it. The test follows this path: sign-in, the
 * first news page, the row's share button, the popup menu's share item, the comment dialog, and
 * its positive button. It then reads the last post stored by the stub API.
 */
package com.alsarex.kontakt.news

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alsarex.kontakt.R
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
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
import org.robolectric.shadows.ShadowPopupMenu

/** Sharing a feed post on the user's own wall with a comment. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RepostTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun repostingAPostPutsItOnTheWallAndCountsIt() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })
        // Kept as a lambda so each call looks the row up again, because the adapter may rebind or
        // replace the row's view after the repost.
        val share = { NewsScreen.row(feed, text)!!.findViewById<TextView>(R.id.share_button)!! }

        share().performClick()
        // The popup is reached through Robolectric's shadow, and its listener is called directly,
        // since a shadowed popup menu is not drawn for a real tap.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.shareMenuTellFriends))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input_dialog)!!.setText("Good news for the city")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The count text on the share button must become exactly "41", which shows the app has
        // updated the original post's repost count.
        assertTrue(AppDriver.waitUntil { share().text.toString() == "41" })
        // The repost is taken to be the newest entry in the server's post list, so this relies on
        // no other post being added during the test.
        val repost = servers.apiData().posts.last()
        assertEquals(servers.userId().toLong(), repost.get("owner_id").asLong)
        assertEquals("Good news for the city", repost.get("text").asString)
        // The repost must point back to the shared post through its first copy_history entry,
        // whose id is checked against 200.
        assertEquals(200L, repost.getAsJsonArray("copy_history")[0].asJsonObject.get("id").asLong)
    }
}
