/*
 * Checks the news tab's pages against the stub servers' seed. It covers paging and refresh, rows
 * without duplicates, each page's own items, a friend's combined feed, the magazines page, the tab
 * strip and post footer layout, likes with and without a server error, and opening a post from its
 * text. Tests sign in fresh, reach a page through NewsScreen.openPage and find rows with
 * NewsScreen.row. Several tests edit servers.apiData() to shape what the app loads, or read it
 * back to see what the app sent.
 */
package com.alsarex.kontakt.news

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** The news tab's feeds against the stub servers' seed. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NewsFeedTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theFeedPagesOnFromNextFromAndRefreshes() {
        // Adds 25 posts, ids 1001 to 1025, each dated one second earlier than the last. Post 1025
        // is dated 1599999975, so Old news 25 is the oldest.
        for (i in 1..25) NewsScreen.addPost(servers, -2, 1000L + i, 1600000000L - i, "Old news $i")
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        // The first page must be on screen before scrolling asks for more.
        assertTrue(AppDriver.waitUntil { "The central bridge reopens on Monday." in AppDriver.visibleTexts(screen) })

        NewsScreen.scrollToEnd(feed)
        // scrollToEnd runs inside the condition, so each poll scrolls to the newest end as pages
        // arrive. 30 seconds are allowed for the oldest added post to show.
        assertTrue(AppDriver.waitUntil(30_000) { NewsScreen.scrollToEnd(feed); "Old news 25" in AppDriver.visibleTexts(screen) })

        // Dated 1800000000, later than every added post, so the test looks for it at the top after
        // the refresh.
        NewsScreen.addPost(servers, -2, 2000, 1800000000, "Breaking: a fresh post.")
        // Calls the refresh listener that the swipe gesture would call.
        NewsScreen.pullToRefresh(feed)
        // The new post is expected first, so the list is scrolled back to position 0 before its
        // text is sought.
        NewsScreen.list(feed).scrollToPosition(0)
        assertTrue(AppDriver.waitUntil { "Breaking: a fresh post." in AppDriver.visibleTexts(screen) })
    }

    @Test
    fun scrollingToTheFeedsEndShowsEachPostOnce() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        // row scrolls the list half a height each time it misses, so polling it searches down the
        // list and wraps to the top.
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, "The central bridge reopens on Monday.") != null })

        // the seed's feed is one page, whose answer carries no next_from
        NewsScreen.scrollToEnd(feed)
        // The condition is never true and the result is ignored: the call only lets any further
        // loading run before the rows are counted.
        AppDriver.waitUntil(3_000) { false }
        // One entry per adapter position, so counting entries that contain a text counts rows, not
        // views.
        val rows = rowTexts(NewsScreen.list(feed))
        for (text in listOf("The central bridge reopens on Monday.", "Sunset at the seaside.", "New bike!",
                "Kotlin 2.1 is out. What do you like most?", "Weather: sunny all week.", "Autumn park in motion."))
            // Each text must sit in exactly one row; a page that repeated earlier posts would make
            // a count of 2.
            assertEquals(text, 1, rows.count { text in it })
    }

    @Test
    fun eachNewsPageShowsItsSeededItems() {
        val screen = AppStart.launchAndSignIn(servers)
        // the recommended page's post from a group not followed, the friends' and the groups' feeds
        val pages = mapOf(3 to "Ten quiet beaches to visit this autumn.", 4 to "New bike!",
            5 to "Weather: sunny all week.")
        for ((index, text) in pages) {
            val page = NewsScreen.openPage(screen, index)
            // The page index is the message, so a failure names the page.
            assertTrue("page $index", AppDriver.waitUntil { text in NewsScreen.allTexts(page) })
        }
        // Page 5 must not include page 4's post, showing each page keeps its own feed.
        assertFalse("New bike!" in NewsScreen.allTexts(NewsScreen.openPage(screen, 5)))
    }

    @Test
    fun aFriendOnTheFeedsPageOpensTheFeedOfTheirCommunitiesAndFriends() {
        val screen = AppStart.launchAndSignIn(servers)
        val page = NewsScreen.openPage(screen, 7)
        assertTrue(AppDriver.waitUntil { NewsScreen.row(page, "Anna Smirnova") != null })
        val found = ArrayList<View>()
        // findViewsWithText fills found with the views under the row whose text matches the name.
        NewsScreen.row(page, "Anna Smirnova")!!.findViewsWithText(found, "Anna Smirnova", View.FIND_VIEWS_WITH_TEXT)
        var v: View? = found.first()
        // Climbs from the text to the nearest ancestor with a click listener, since the text view
        // itself may take no clicks. v!! fails if none has one.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()

        // Anna's communities (Kotlin Developers, Board Games Club, Photo Walks), then her friends
        val selected = AppStart.follow(screen)
        // The ids travel as one comma-joined string extra. The filter drops empty pieces, such as
        // one left by a trailing comma.
        assertEquals(listOf("-1", "-3", "-5", "100", "102"), selected.intent.getStringExtra("SelectedNewsFeedActivity.ids")!!.split(",").filter { it.isNotEmpty() })

        // their feed is one page, without next_from: scrolled to its end, it shows each post once
        val list = selected.findViewById<RecyclerView>(R.id.recyclerView)
        // The feed must have loaded before its adapter's item count is read.
        assertTrue(AppDriver.waitUntil { "New bike!" in AppDriver.visibleTexts(selected) })
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // As above, time for any further loading to run; the result is ignored.
        AppDriver.waitUntil(3_000) { false }
        val rows = rowTexts(list)
        for (text in listOf("New bike!", "Happy birthday, Ivan!", "Kotlin 2.1 is out. What do you like most?", "Autumn park in motion."))
            assertEquals(text, 1, rows.count { text in it })
    }

    /** The texts of each row of [list], scrolling to each in turn. */
    private fun rowTexts(list: RecyclerView): List<List<String>> = (0 until list.adapter!!.itemCount).map { i ->
        list.scrollToPosition(i)
        // A row's holder exists only once it is laid out; waiting for it keeps the next line's !!
        // from failing.
        AppDriver.waitUntil { list.findViewHolderForAdapterPosition(i) != null }
        // NewsScreen.texts collects only shown, non-blank texts of this one row.
        NewsScreen.texts(list.findViewHolderForAdapterPosition(i)!!.itemView)
    }

    @Test
    fun theMagazinesPageShowsTheBackendsMagazines() {
        // as in a new process, whose sign-in gets the backend's token again
        APIManager.serverToken = ""
        val screen = AppStart.launchAndSignIn(servers)
        val page = NewsScreen.openPage(screen, 2)
        // Both titles must be shown within the page's view at the same time.
        assertTrue(AppDriver.waitUntil { NewsScreen.texts(page.requireView()).containsAll(listOf("Friends' posts", "News")) })
    }

    @Test
    fun theNewsTabHasOneScrollingTabStripAndAPostsFooterIsOneRow() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })

        // Searched from the news fragment's root, so any second strip inside the tab would fail
        // the check.
        NewsScreen.checkOneScrollableTabStrip(NewsScreen.newsFragment(screen).requireView())
        val row = NewsScreen.row(feed, text)!!
        val like = row.findViewById<View>(R.id.like_button)!!
        val share = row.findViewById<View>(R.id.share_button)!!
        // The like and share buttons share a top edge, and like ends at or before share begins:
        // both sit on one row, like to the left.
        assertEquals(like.top, share.top)
        assertTrue(like.right <= share.left)
    }

    @Test
    fun likingAPostCountsItOnScreenAndOnTheServer() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })
        // Both lambdas look again on each call: the row view can change after a click, and likes
        // reads post 200's likes object from the stub's live data.
        val like = { NewsScreen.row(feed, text)!!.findViewById<TextView>(R.id.like_button)!! }
        val likes = { servers.apiData().posts.first { it.get("id").asLong == 200L }.getAsJsonObject("likes") }

        like().performClick()
        // The seed's 530 likes become 531 with the user's like, then fall back to 530 when it is
        // taken back.
        assertTrue(AppDriver.waitUntil { like().text.toString() == "531" })
        // user_likes 1 means the server records this user's like, not just a higher count.
        assertEquals(1, likes().get("user_likes").asInt)
        assertEquals(531, likes().get("count").asInt)

        like().performClick()
        assertTrue(AppDriver.waitUntil { like().text.toString() == "530" })
        assertEquals(0, likes().get("user_likes").asInt)
    }

    @Test
    fun likingAPostGoneFromTheServerShowsTheErrorAndKeepsTheCount() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })
        // Removes post 200 from the server after its row is shown, so the like request names a
        // post the server no longer has.
        servers.apiData().posts.removeIf { it.get("id").asLong == 200L }

        NewsScreen.row(feed, text)!!.findViewById<TextView>(R.id.like_button)!!.performClick()
        // The server's error text reaches the user as a toast.
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("object not found") == true })
        // The count stays at 530: a failed like leaves the shown number as it was.
        assertEquals("530", NewsScreen.row(feed, text)!!.findViewById<TextView>(R.id.like_button)!!.text.toString())
    }

    @Test
    fun aPostsTextOpensThePostOnEveryTap() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })
        // Two rounds: the second tap on the same text must open the post again, not only the
        // first.
        repeat(2) {
            // Finds the first shown TextView in the row whose text equals the post's text.
            PeopleLikeTaps.find(NewsScreen.row(feed, text)!!) { it == text }!!.performClick()
            // follow returns the activity the tap started, which must be the post screen.
            assertEquals(PostActivity::class.java, AppStart.follow(screen).javaClass)
        }
    }
}
