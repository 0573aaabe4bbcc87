/*
 * Checks the signed-in app's video screens under Robolectric against stub servers: the drawer's
 * Videos list and its row menus, a community's video page, the video tab of global search with its
 * filter, a video's post screen, and the player that opens from a feed post. Tests seed or read
 * servers.apiData() and act through views, shadows of popup menus and dialogs, and
 * AppStart.follow, which steps to the activity each action starts. openKayaking reaches a video's
 * post screen, while openFromPost injects a feed post carrying a seeded video and opens its
 * player. findThumb and lastRowShows locate views on those screens.
 */
package com.alsarex.kontakt.media

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.VideoThumbView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.activity.VideoViewerActivity
import com.alsarex.kontakt.answers.AnswersScreens
import com.alsarex.kontakt.answers.TabScreens
import com.alsarex.kontakt.groups.findRow
import com.alsarex.kontakt.groups.openGroup
import com.alsarex.kontakt.news.NewsScreen
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The drawer's Videos and their menu, a community's videos, the video search's filter and the player. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VideosTest {

    /**
     * Set anew before each test; tests seed and read its apiData().
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theDrawersVideosListTheAccountsVideosNewestFirst() {
        val objects = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Videos")
        assertTrue(AppDriver.waitUntil { "Kayaking on the lake" in AppDriver.visibleTexts(objects) })
        val texts = AppDriver.visibleTexts(objects)
        // indexOf gives -1 for a missing text, which the range excludes, so the check needs
        // Campfire evening present and above Kayaking. Indices 2 and 5 pass, while -1 and 5 fail.
        assertTrue(texts.indexOf("Campfire evening") in 0 until texts.indexOf("Kayaking on the lake"))
    }

    @Test
    fun aCommunitysVideosPageListsTheCommunitysVideos() {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        // The community's videos entry is clicked only once it is shown.
        assertTrue(AppDriver.waitUntil { group.findViewById<View>(R.id.groupVideos)?.isShown == true })
        group.findViewById<View>(R.id.groupVideos).performClick()
        val objects = AppStart.follow(group)
        assertTrue(AppDriver.waitUntil { "Kotlin 2.1 release talk" in AppDriver.visibleTexts(objects) })
        // A video of the account must not be in the community's list.
        assertFalse("Kayaking on the lake" in AppDriver.visibleTexts(objects))
    }

    @Test
    fun aCommunitysVideoIsReportedFromItsMenu() {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        assertTrue(AppDriver.waitUntil { group.findViewById<View>(R.id.groupVideos)?.isShown == true })
        group.findViewById<View>(R.id.groupVideos).performClick()
        val objects = AppStart.follow(group)
        var row: View? = null
        // findRow's result is captured in row inside the wait.
        assertTrue(AppDriver.waitUntil { findRow(objects.window.decorView, "Kotlin 2.1 release talk")?.also { row = it } != null })
        row!!.findViewById<View>(R.id.more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The report item is triggered by calling the menu listener directly.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_complain_spam))

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Report sent" })
        val report = servers.apiData().reports.single()
        // The report's type, owner_id and item_id are compared as strings.
        assertEquals(listOf("video", "-1", "4"), listOf(report["type"].asString, report["owner_id"].asString, report["item_id"].asString))
    }

    @Test
    fun theVideoSearchsFilterKeepsTheLongVideos() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        // Tab 5 is selected, and TabScreens.openPage takes the same index for its page fragment.
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(5)!!.select()
        search.findViewById<TextView>(R.id.search_view).text = "e"
        val videos = TabScreens.openPage(search, 5)
        // A lambda, so each check reads the page's current texts.
        val page = { AnswersScreens.texts(videos.requireView()) }
        // others' videos (the account's own only with search_own)
        assertTrue(AppDriver.waitUntil { page().containsAll(listOf("Sea waves at dusk", "Kotlin 2.1 release talk")) })
        assertFalse("Campfire evening" in page())
        AppDriver.waitUntil { servers.quietFor(1200) } // the tab's loads and the typed query's answer first

        shadowOf(search).clickMenuItem(R.id.action_filter)
        // Waits for a dialog that holds the long-videos checkbox, so the dialog used is the
        // filter.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.checkbox_long) != null })
        val filter = ShadowDialog.getLatestDialog()
        filter.findViewById<CheckBox>(R.id.checkbox_long).isChecked = true
        filter.findViewById<View>(R.id.button_ok).performClick()

        // After OK, one listed video drops out while the other stays.
        assertTrue(AppDriver.waitUntil { "Sea waves at dusk" !in page() && "Kotlin 2.1 release talk" in page() })
    }

    /** The drawer's Videos, the row "Kayaking on the lake" clicked: its post screen with the comment under it shown. */
    private fun openKayaking(): Activity {
        val objects = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Videos")
        var row: View? = null
        assertTrue(AppDriver.waitUntil { findRow(objects.window.decorView, "Kayaking on the lake")?.also { row = it } != null })
        row!!.performClick()
        // The row click must start a PostActivity.
        val post = AppStart.follow(objects)
        assertTrue(post is PostActivity)
        assertTrue(AppDriver.waitUntil { "Kayaking on the lake" in AppDriver.visibleTexts(post) })
        // lastRowShows scrolls again on each try, since RecyclerView binds only rows near the
        // scroll position.
        assertTrue(AppDriver.waitUntil { lastRowShows(post, "What a calm morning!") })
        return post
    }

    /** The post screen's list scrolled to its end shows [text]. */
    private fun lastRowShows(post: Activity, text: String): Boolean {
        val list = post.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolls to the last position each time it is called, so rows added at the end get bound.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        return text in AppDriver.visibleTexts(post)
    }

    /** The post screen shows the row's video as a post: its title, its likes, its comments, and a tap plays it. */
    @Test
    fun aVideoOpenedFromTheVideosListShowsOnThePostScreenWithItsLikesAndComments() {
        val post = openKayaking()
        // The like button's text is the like count, 2 in the seeded data.
        assertEquals("2", post.findViewById<TextView>(R.id.like_button).text.toString())
        val list = post.findViewById<RecyclerView>(R.id.recyclerView)

        var thumb: View? = null
        // openKayaking left the list at its end, so each try scrolls back to position 0, where the
        // video thumbnail is bound.
        assertTrue(AppDriver.waitUntil { list.scrollToPosition(0); findThumb(list)?.also { thumb = it } != null })
        thumb!!.performClick()
        val viewer = AppStart.follow(post)
        assertTrue(viewer is VideoViewerActivity)
        assertEquals("Kayaking on the lake", viewer.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun aCommentWrittenUnderAVideoOnItsPostScreenReachesTheServerAndShows() {
        val post = openKayaking()
        post.findViewById<EditText>(R.id.input_edit_text).setText("Where is this lake?")
        post.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { servers.apiData().videoComments.any { it["text"].asString == "Where is this lake?" } })
        val sent = servers.apiData().videoComments.last()
        // The comment is stored under owner 100, video 1 and the signed-in user's id, each read as
        // a long.
        assertEquals(listOf(100L, 1L, servers.userId().toLong()), listOf("owner_id", "video_id", "from_id").map { sent[it].asLong })
        assertTrue(AppDriver.waitUntil { lastRowShows(post, "Where is this lake?") })
    }

    @Test
    fun theLikeOnAVideosPostScreenRaisesItsCountThereAndOnTheServer() {
        val post = openKayaking()
        post.findViewById<View>(R.id.like_button).performClick()

        // One tap takes the count from 2 to 3.
        assertTrue(AppDriver.waitUntil { post.findViewById<TextView>(R.id.like_button).text.toString() == "3" })
        val likes = servers.apiData().videos.first { it["owner_id"].asInt == 100 && it["id"].asInt == 1 }["likes"].asJsonObject
        // user_likes of 1 records the account's own like on the server.
        assertEquals(listOf(3, 1), listOf(likes["count"].asInt, likes["user_likes"].asInt))
    }

    /** A friend's new post with the seeded video [id] in the news feed; its thumbnail clicked, the player that opens. */
    private fun openFromPost(id: Int): Activity {
        // Returns the player activity opened from a new feed post that carries seeded video id.
        val video = servers.apiData().videos.first { it["id"].asInt == id }
        val post = NewsScreen.addPost(servers, 101, 5000, 1800000000, "Look at this")
        // The video is deep-copied into the attachment, so it carries any edits made before this
        // call, such as the last test's new player url, but none made after.
        post.add("attachments", JsonArray().apply { add(JsonObject().apply { addProperty("type", "video"); add("video", video.deepCopy()) }) })
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, "Look at this") != null })
        // Clicks the thumbnail found inside that post's row.
        findThumb(NewsScreen.row(feed, "Look at this")!!)!!.performClick()
        val viewer = AppStart.follow(screen)
        assertTrue(viewer is VideoViewerActivity)
        return viewer
    }

    @Test
    fun aVideoInAFriendsPostPlaysItsFileFromTheServer() {
        val viewer = openFromPost(3)
        assertEquals("Sea waves at dusk", viewer.findViewById<TextView>(R.id.title).text.toString())
        // A lambda, so each read gets the player view's current player.
        val player = { viewer.findViewById<PlayerView>(R.id.playerView).player }
        assertTrue(AppDriver.waitUntil { player() != null })
        val file = servers.apiData().videos.first { it["id"].asInt == 3 }["files"].asJsonObject["mp4_360"].asString
        // The file url lies under the stub API host's files path.
        assertTrue(file.startsWith("https://${servers.apiHost()}/files/"))
        assertEquals(file, player()!!.currentMediaItem!!.playbackProperties!!.uri.toString())
    }

    @Test
    fun aVideoWithoutFilesOpensItsPlayerPageInTheWebView() {
        val viewer = openFromPost(1)
        val web = viewer.findViewById<WebView>(R.id.webView)
        // With no files, the web view becomes visible, loads the video's player url, and the
        // player view is gone.
        assertTrue(AppDriver.waitUntil { web.visibility == View.VISIBLE })
        assertEquals(servers.apiData().videos.first { it["id"].asInt == 1 }["player"].asString, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.playerView).visibility)
    }

    @Test
    fun aVideoWhosePlayerPageAsksToSignInAndWhoseApiNamesNoFileOpensThatPage() {
        val player = "https://${servers.apiHost()}/pages/page-2_2?oid=100&id=2"
        // Adds a page to the stub data whose title and source ask for sign-in.
        servers.apiData().pages.add(JsonObject().apply {
            addProperty("id", 2); addProperty("group_id", 2); addProperty("title", "Sign in"); addProperty("source", "Authorization required")
        })
        // The player url is set before openFromPost, so the post's copy of video 2 carries it.
        servers.apiData().videos.first { it["id"].asInt == 2 }.addProperty("player", player)
        val viewer = openFromPost(2)
        val web = viewer.findViewById<WebView>(R.id.webView)
        assertTrue(AppDriver.waitUntil { web.visibility == View.VISIBLE })
        // The web view still loads that url.
        assertEquals(player, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun theAccountsVideoDeletedFromItsMenuLeavesTheListAndTheServer() {
        val objects = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Videos")
        var row: View? = null
        assertTrue(AppDriver.waitUntil { findRow(objects.window.decorView, "Campfire evening")?.also { row = it } != null })
        row!!.findViewById<View>(R.id.more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_delete))

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == objects.getString(R.string.videos_deleted) })
        // Video 2 of owner 100 is gone from the server's videos.
        assertTrue(servers.apiData().videos.none { it["owner_id"].asInt == 100 && it["id"].asInt == 2 })
        // The deleted video leaves the list while the other stays, so the list is not simply
        // emptied.
        assertTrue(AppDriver.waitUntil { "Campfire evening" !in AppDriver.visibleTexts(objects) && "Kayaking on the lake" in AppDriver.visibleTexts(objects) })
    }

    /**
     * Depth-first search that returns the first VideoThumbView at or below v in child order, or
     * null; unlike viewWithText in the stories tests, it also searches views that are not shown.
     */
    private fun findThumb(v: View): View? {
        if (v is VideoThumbView) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findThumb(v.getChildAt(i))?.let { return it }
        return null
    }
}
