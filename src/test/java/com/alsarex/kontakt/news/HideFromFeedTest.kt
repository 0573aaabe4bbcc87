/*
 * Checks a news feed post's menu against the stub server: hiding one post, hiding its whole
 * source, and reporting it. pickFromPostMenu waits for the post's row, clicks its more button, and
 * calls the latest popup's click listener with the chosen item. Each hiding test then pulls the
 * feed to refresh and waits for another post to appear, so the hidden post's absence is checked on
 * the reloaded feed.
 */
package com.alsarex.kontakt.news

import android.view.View
import android.widget.PopupMenu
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Hiding a post and a whole source from the news feed through a post's menu; reporting a post. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class HideFromFeedTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /** Opens the menu of the feed's post that shows [text] and picks [item]. */
    private fun pickFromPostMenu(feed: androidx.fragment.app.Fragment, text: String, item: Int) {
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })
        NewsScreen.row(feed, text)!!.findViewById<View>(R.id.moreImageView)!!.performClick()
        // The latest popup is the one the more button just opened. Calling its listener with
        // findItem(item) acts as a tap on that entry.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    @Test
    fun hidingAPostTakesItOutOfTheFeed() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        pickFromPostMenu(feed, "The central bridge reopens on Monday.", R.id.more_ignore_item)

        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, "The central bridge reopens on Monday.") == null })
        // The stub records the hidden post by owner and post id, -2 and 200, the same pair the
        // report test expects.
        assertTrue("-2_200" in servers.apiData().ignoredPosts)
        NewsScreen.pullToRefresh(feed)
        // Waiting for another post first shows that the refresh finished, so the next line checks
        // the reloaded feed.
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, "Kotlin 2.1 is out. What do you like most?") != null })
        assertTrue(NewsScreen.row(feed, "The central bridge reopens on Monday.") == null)
    }

    @Test
    fun hidingASourceKeepsItsPostsOutOfTheFeed() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        pickFromPostMenu(feed, "The central bridge reopens on Monday.", R.id.more_news_disable)

        // Hiding the source records its owner id, -2, in the server's banned list.
        assertTrue(AppDriver.waitUntil { -2L in servers.apiData().newsfeedBanned })
        NewsScreen.pullToRefresh(feed)
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, "Kotlin 2.1 is out. What do you like most?") != null })
        assertTrue(NewsScreen.row(feed, "The central bridge reopens on Monday.") == null)
    }
    @Test
    fun aCommunitysPostIsReportedFromItsMenu() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        pickFromPostMenu(feed, "The central bridge reopens on Monday.", R.id.more_menu_complain)
        // The report entry opens a second popup of reasons, and picking spam sends the report.
        val reasons = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(reasons).onMenuItemClickListener.onMenuItemClick(reasons.menu.findItem(R.id.postMoreComplainReasonSpam))

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Report sent" })
        val report = servers.apiData().reports.single()
        // Type, owner, item and reason are compared as strings, with reason 0 for the spam choice.
        assertEquals(listOf("post", "-2", "200", "0"), listOf(report["type"], report["owner_id"], report["item_id"], report["reason"]).map { it.asString })
    }
}
