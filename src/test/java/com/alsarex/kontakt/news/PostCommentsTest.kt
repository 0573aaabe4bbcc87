/*
 * Checks a post's screen and its comments against the stub servers. It covers reading and sending
 * comments, editing and deleting the user's own, reporting, liking, a comment's thread with nested
 * replies and a photo, the owner closing and opening comments, and sending a sticker. Most tests
 * start from openBridgePost, which opens the bridge post from its feed row's comments button;
 * openThread goes on from there into a comment's thread. Helpers scroll the list one position at a
 * time, since only laid-out rows can be read. Each test checks both the screen's texts and the
 * stub's wallComments, which fill as the app posts.
 */
package com.alsarex.kontakt.news

import android.app.Activity
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.post.ui.PostFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.media.MediaScreens
import com.alsarex.kontakt.media.PhotoUploadTest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** A post's screen with its comments, opened from the news feed, and a comment's thread. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PostCommentsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    private val bridge = "The central bridge reopens on Monday."

    /** Opens the feed post's comments from its footer and waits for the seeded comments. */
    private fun openBridgePost(): Activity {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        // The row must be on screen before its comments button can be found.
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, bridge) != null })
        NewsScreen.row(feed, bridge)!!.findViewById<View>(R.id.comments_button)!!.performClick()
        val post = AppStart.follow(screen)
        // A top comment and a reply must both have loaded before a test goes on.
        assertTrue(AppDriver.waitUntil { allTexts(post).containsAll(listOf("Finally, no more detours!", "Yes, from Tuesday.")) })
        return post
    }

    private fun list(post: Activity): RecyclerView = post.findViewById(R.id.recyclerView)

    /** Every text of the post screen's list, scrolling it row by row from the top. */
    private fun allTexts(post: Activity): List<String> {
        val list = list(post)
        val texts = mutableListOf<String>()
        for (i in 0 until list.adapter!!.itemCount) {
            // Scrolls to each position in turn and adds the texts of every shown row each time, so
            // a text can appear more than once. Callers use contains and indexOf, the first
            // occurrence.
            list.scrollToPosition(i)
            AppDriver.waitUntil { true }
            texts += NewsScreen.texts(list)
        }
        return texts
    }

    /** The row of the post screen's list that shows [text], scrolled into view. */
    private fun row(post: Activity, text: String): View? {
        val list = list(post)
        // Scrolls position by position and returns the first laid-out child that shows the text,
        // or null once the list ends without one.
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            AppDriver.waitUntil { true }
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in NewsScreen.texts(it) }?.let { return it }
        }
        return null
    }

    private fun send(screen: Activity, text: String) {
        // Fills the input and taps send, as a user would; the same input serves editing.
        screen.findViewById<EditText>(R.id.input_edit_text).setText(text)
        screen.findViewById<View>(R.id.send_button).performClick()
    }

    /**
     * The stub's first comment with exactly this text, or null until the app's request has
     * arrived.
     */
    private fun comment(text: String) = servers.apiData().wallComments.firstOrNull { it.get("text").asString == text }

    @Test
    fun thePostShowsItsCommentsAndTakesANewOne() {
        val post = openBridgePost()
        assertTrue(allTexts(post).containsAll(listOf(bridge, "Will the buses take the old route again?")))

        send(post, "See you on the bridge!")
        assertTrue(AppDriver.waitUntil { comment("See you on the bridge!") != null })
        // The new comment is stored as written by the signed-in user.
        assertEquals(servers.userId().toLong(), comment("See you on the bridge!")!!.get("from_id").asLong)
        assertTrue(AppDriver.waitUntil { "See you on the bridge!" in allTexts(post) })
    }

    /** Picks [item] from the menu of the comment that shows [text]. */
    private fun pickFromCommentMenu(post: Activity, text: String, item: Int) {
        // Opens the comment's own menu from its more button; !! fails if the row or the button is
        // missing.
        row(post, text)!!.findViewById<View>(R.id.more)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the pop-up's listener with the chosen item, as picking it would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    @Test
    fun theUsersOwnCommentIsEditedThenDeleted() {
        // Adds comment 50 on post 200 of owner -2, written by the signed-in user, whose menu the
        // test then uses to edit and delete it.
        servers.apiData().wallComments.add(JsonObject().apply {
            addProperty("id", 50); addProperty("owner_id", -2); addProperty("post_id", 200)
            // Milliseconds divided by 1000 give seconds, for example 1700000000123 becomes
            // 1700000000.
            addProperty("from_id", servers.userId()); addProperty("date", System.currentTimeMillis() / 1000); addProperty("text", "Bridge at last")
        })
        val post = openBridgePost()
        assertTrue(AppDriver.waitUntil { "Bridge at last" in allTexts(post) })

        pickFromCommentMenu(post, "Bridge at last", R.id.more_edit)
        // Picking edit loads the comment's text into the input.
        assertEquals("Bridge at last", post.findViewById<EditText>(R.id.input_edit_text).text.toString())
        send(post, "Bridge at last, hooray")
        // After the edit, the server holds the new text, found by that text.
        assertTrue(AppDriver.waitUntil { comment("Bridge at last, hooray") != null })
        assertTrue(AppDriver.waitUntil { "Bridge at last, hooray" in allTexts(post) })

        pickFromCommentMenu(post, "Bridge at last, hooray", R.id.more_delete)
        // Deleting sets the deleted flag on the server's comment rather than removing it; the !!
        // fails if it is gone.
        assertTrue(AppDriver.waitUntil { comment("Bridge at last, hooray")!!.get("deleted").asBoolean })
        // In place of the text, the list shows a row starting with the deleted message.
        assertTrue(AppDriver.waitUntil { allTexts(post).any { it.startsWith(post.getString(R.string.comment_successfully_deleted)) } })
    }

    @Test
    fun reportingACommentSendsTheReasonPickedFromItsSubmenu() {
        val post = openBridgePost()
        row(post, "Finally, no more detours!")!!.findViewById<View>(R.id.more)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The reasons are a submenu of the report item; !! fails if it has none.
        val reasons = menu.menu.findItem(R.id.more_complain).subMenu!!
        // The top menu's listener receives the submenu's item.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(reasons.findItem(R.id.action_complain_violence))

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == post.getString(R.string.complained) })
        // single fails unless exactly one report was sent.
        val report = servers.apiData().reports.single()
        // All three fields are read as longs into one list, so a failure shows them together.
        assertEquals(listOf(-2L, 1L, 3L), listOf("owner_id", "item_id", "reason").map { report.get(it).asLong })
    }

    @Test
    fun likingACommentCountsItOnScreenAndOnTheServer() {
        val post = openBridgePost()
        // The like control is the like_layout view, not the count text.
        row(post, "Finally, no more detours!")!!.findViewById<View>(R.id.like_layout)!!.performClick()

        // The server's count reaches 4 after the one tap.
        assertTrue(AppDriver.waitUntil { comment("Finally, no more detours!")!!.getAsJsonObject("likes").get("count").asInt == 4 })
        // the server counts the like before it lists the liker
        assertTrue(AppDriver.waitUntil { servers.userId().toLong() in servers.apiData().likers["comment-2_1"]!! })
        assertTrue(AppDriver.waitUntil {
            // The row is sought again on each poll, since it may be rebound once the count
            // changes.
            row(post, "Finally, no more detours!")!!.findViewById<android.widget.TextView>(R.id.like_count)!!.text.toString() == "4"
        })
    }

    /** Opens the thread under Boris's question from its input row (the adapter's type 35). */
    private fun openThread(post: Activity): Activity {
        val list = list(post)
        // Scrolls to each position before checking its view type, so the holder used on the next
        // line is laid out.
        val input = (0 until list.adapter!!.itemCount).first {
            list.scrollToPosition(it); AppDriver.waitUntil { true }
            list.adapter!!.getItemViewType(it) == 35
        }
        // Clicking the input row's item view opens the thread screen.
        list.findViewHolderForAdapterPosition(input)!!.itemView.performClick()
        val thread = AppStart.follow(post)
        // The question's seeded answer must show before the thread is used.
        assertTrue(AppDriver.waitUntil { "Yes, from Tuesday." in AppDriver.visibleTexts(thread) })
        return thread
    }

    @Test
    fun aReplyInTheThreadJoinsTheCommentsThread() {
        val thread = openThread(openBridgePost())

        send(thread, "Thanks for telling.")
        assertTrue(AppDriver.waitUntil { comment("Thanks for telling.") != null })
        // The reply's first parent on the server is comment 2, so it joined that comment's thread.
        assertEquals(2L, comment("Thanks for telling.")!!.getAsJsonArray("parents_stack")[0].asLong)
        assertTrue(AppDriver.waitUntil { "Thanks for telling." in AppDriver.visibleTexts(thread) })
    }

    @Test
    fun aRepliesOwnRepliesShowBelowItInTheThread() {
        // the answer under Boris's question has a reply, which has a reply of its own
        servers.apiData().wallComments.first { it.get("id").asLong == 3L }.add("thread", JsonParser.parseString(
            """{"count": 1, "can_post": true, "items": [{"id": 4, "owner_id": -2, "post_id": 200, "from_id": 102, "date": 1700007300,
               "text": "Which buses?", "reply_to_comment": 3, "thread": {"count": 1, "can_post": true, "items": [{"id": 5, "owner_id": -2,
               "post_id": 200, "from_id": 103, "date": 1700007400, "text": "All but the night ones.", "reply_to_comment": 4}]}}]}"""))
        val thread = openThread(openBridgePost())
        // Both nested replies must have loaded before their order is compared.
        assertTrue(AppDriver.waitUntil { allTexts(thread).containsAll(listOf("Which buses?", "All but the night ones.")) })
        val texts = allTexts(thread)
        // By first occurrence, each reply comes after the comment it answers: 3, then 4, then 5.
        assertTrue(texts.indexOf("Yes, from Tuesday.") < texts.indexOf("Which buses?"))
        assertTrue(texts.indexOf("Which buses?") < texts.indexOf("All but the night ones."))
    }

    @Test
    fun aPhotoFromTheDeviceGoesOutWithAReplyInTheThread() {
        // Registers the gallery stub under the media store's authority, so the device picker finds
        // an item.
        Robolectric.setupContentProvider(PhotoUploadTest.Gallery::class.java, MediaStore.AUTHORITY)
        val thread = openThread(openBridgePost())
        // Attaches the first device item before the text is sent with it.
        MediaScreens.pickFirstDeviceItem(thread.findViewById(R.id.attach_button))
        send(thread, "The bridge from the shore.")

        assertTrue(AppDriver.waitUntil { comment("The bridge from the shore.") != null })
        val photo = comment("The bridge from the shore.")!!.getAsJsonArray("attachments").single().asJsonObject.getAsJsonObject("photo")
        // The file name after the last slash of the first size's URL must be beach.png.
        assertEquals("beach.png", photo.getAsJsonArray("sizes")[0].asJsonObject.get("url").asString.substringAfterLast('/'))
    }

    @Test
    fun theOwnerClosesAndOpensThePostsComments() {
        val screen = AppStart.launchAndSignIn(servers)
        // Switches to the profile tab, where the owner's own wall post is listed.
        screen.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        var wallRow: View? = null
        // findRow scrolls every list on screen; also keeps the match in wallRow, so it need not be
        // sought twice.
        assertTrue(AppDriver.waitUntil { findRow(screen.window.decorView, "My first post here.")?.also { wallRow = it } != null })
        wallRow!!.findViewById<View>(R.id.comments_button)!!.performClick()
        val post = AppStart.follow(screen)
        // The comments object of post 1 in the stub's live data, read again on each call.
        val counter = { servers.apiData().posts.first { it.get("id").asLong == 1L }.getAsJsonObject("comments") }

        // Waits for the post's row, opens its menu, checks the item is visible there, then picks
        // it.
        val pick = { item: Int ->
            AppDriver.waitUntil { row(post, "My first post here.") != null }
            row(post, "My first post here.")!!.findViewById<View>(R.id.moreImageView)!!.performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            assertTrue(menu.menu.findItem(item).isVisible)
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        }
        pick(R.id.more_menu_comments_close)
        // can_post 0 on the server marks comments closed.
        assertTrue(AppDriver.waitUntil { counter().get("can_post").asInt == 0 })
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == post.getString(R.string.post_comments_closed) })

        // the server refuses a comment while they are closed, and the text stays in the input
        send(post, "Anyone here?")
        // The server's refusal reaches the user as a toast.
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("Access to status replies denied") == true })
        // The unsent text stays in the input so it is not lost.
        assertEquals("Anyone here?", post.findViewById<EditText>(R.id.input_edit_text).text.toString())

        pick(R.id.more_menu_comments_open)
        // can_post returns to 1 once comments are opened.
        assertTrue(AppDriver.waitUntil { counter().get("can_post").asInt == 1 })
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == post.getString(R.string.post_comments_opened) })
    }

    @Test
    fun aStickerFromThePanelIsSentAsAComment() {
        val post = openBridgePost() as FragmentActivity
        // The row count before sending, to check the sticker adds exactly one row.
        val before = list(post).adapter!!.itemCount
        // Opens the emoji and sticker panel.
        post.findViewById<View>(R.id.toggle_button).performClick()
        // all() walks every fragment, with all their child fragments, from the activity down.
        fun all(): List<androidx.fragment.app.Fragment> {
            fun walk(f: androidx.fragment.app.Fragment): List<androidx.fragment.app.Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { walk(it) }
            return post.supportFragmentManager.fragments.flatMap { walk(it) }
        }
        val panel = { all().filterIsInstance<app.emoji.EmojiStickerPagerFragment>().firstOrNull() }
        // More than four tabs are needed, so that tab index 4 exists.
        assertTrue(AppDriver.waitUntil { (panel()?.view?.findViewById<com.google.android.material.tabs.TabLayout>(R.id.keyboard_page_tabs)?.tabCount ?: 0) > 4 })
        // the first page after emoji, templates and recent stickers: the account's first VK pack
        panel()!!.requireView().findViewById<com.google.android.material.tabs.TabLayout>(R.id.keyboard_page_tabs).getTabAt(4)!!.select()
        var stickers: RecyclerView? = null
        assertTrue(AppDriver.waitUntil {
            // Takes the visible pack fragment whose pack argument is a VK pack. Its views are
            // walked level by level, and ifEmpty stops the walk when a level has no children. The
            // first RecyclerView holding stickers is kept.
            stickers = all().filterIsInstance<app.emoji.StickersPackFragment>().firstOrNull { it.isVisible && it.arguments?.getParcelable<com.alsarex.kontakt.model.KStickersPack>("StickersPackFragment.stickers_pack")?.isVk == true }
                ?.view?.let { v -> generateSequence(listOf(v)) { vs -> vs.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null } }.flatten().filterIsInstance<RecyclerView>().firstOrNull { it.childCount > 0 } }
            stickers != null
        })
        (0 until stickers!!.childCount).mapNotNull { stickers!!.getChildAt(it).findViewById<View>(R.id.photo) }.first().performClick()

        // Waits until any comment on the server carries a sticker attachment.
        assertTrue(AppDriver.waitUntil { servers.apiData().wallComments.any { c -> c.getAsJsonArray("attachments")?.any { it.asJsonObject.get("type").asString == "sticker" } == true } })
        // Takes the last comment as the one just sent, since new comments are appended to the end.
        val sent = servers.apiData().wallComments.last()
        assertEquals(servers.userId().toLong(), sent.get("from_id").asLong)
        // The sent sticker's id must be 8101, the first one shown in the pack.
        assertEquals(8101L, sent.getAsJsonArray("attachments")[0].asJsonObject.getAsJsonObject("sticker").get("sticker_id").asLong)
        // The list must gain exactly one row for the sent sticker.
        assertTrue(AppDriver.waitUntil { list(post).adapter!!.itemCount == before + 1 })
    }

    /** The row of any list under [root] that shows [text], scrolled into view. */
    private fun findRow(root: View, text: String): View? {
        // Hidden views and their subtrees are skipped.
        if (!root.isShown) return null
        // Each RecyclerView is scrolled over all its positions, and a row is returned as soon as
        // one shows the text.
        if (root is RecyclerView) for (i in 0 until (root.adapter?.itemCount ?: 0)) {
            root.scrollToPosition(i)
            AppDriver.waitUntil { true }
            (0 until root.childCount).map { root.getChildAt(it) }.firstOrNull { text in NewsScreen.texts(it) }?.let { return it }
        }
        // Otherwise the search goes on into the view's children, depth first.
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) findRow(root.getChildAt(i), text)?.let { return it }
        return null
    }
}
