package com.alsarex.kontakt.groups

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alsarex.kontakt.R
import com.alsarex.kontakt.news.NewsScreen
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Choosing one of the communities that the account runs, to publish something there. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChooseGroupTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @Test
    fun publishesAFeedPostInAChosenCommunity() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })
        NewsScreen.row(feed, text)!!.findViewById<TextView>(R.id.share_button).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.shareMenuPublishInGroup))

        // the choose dialog lists only the communities that the account runs
        val sheet = { ShadowDialog.getLatestDialog()?.window?.decorView }
        assertTrue(AppDriver.waitUntil { sheet()?.let { findRow(it, "Photo Walks") } != null })
        assertTrue(findRow(sheet()!!, "Kotlin Developers") == null)
        findRow(sheet()!!, "Photo Walks")!!.performClick()
        val comment = ShadowDialog.getLatestDialog() as AlertDialog
        comment.findViewById<EditText>(R.id.input_dialog)!!.setText("For our walkers")
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        assertTrue(AppDriver.waitUntil { servers.apiData().posts.last().get("text").asString == "For our walkers" })
        val repost = servers.apiData().posts.last()
        assertEquals(-5L, repost.get("owner_id").asLong)
        assertEquals(200L, repost.getAsJsonArray("copy_history")[0].asJsonObject.get("id").asLong)
    }
}
