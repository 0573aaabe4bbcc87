/*
 * Robolectric tests of a community's board: opening the seeded topic, writing, editing and
 * deleting the account's comments, and sending comments with a device photo or video. openTopic
 * goes from sign-in to the community screen, its topics list and then the seeded topic, and it
 * waits until the given texts show. Each test then acts in that board activity and checks both the
 * stub server's topicComments and the shown texts. The edit and delete tests first add the
 * account's own comment with id 3 through ownComment, which must happen before openTopic loads the
 * topic. The media tests register a gallery content provider under MediaStore's authority before
 * opening the topic, so the attachment picker lists its items.
 */
package com.alsarex.kontakt.groups

import android.app.Activity
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import com.alsarex.kontakt.R
import com.alsarex.kontakt.media.MediaScreens
import com.alsarex.kontakt.media.PhotoUploadTest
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

/** A community's board, from the community's screen: its topics, a topic's comments, writing one (with a photo), editing and deleting one. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BoardTest {

    /**
     * Set for each test by startServers; tests seed and read the board's comments through its
     * apiData().
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun listsTheTopicsAndOpensOne() {
        val board = openTopic()
        // the pages after the first start after its last comment: each comment shows once
        AppDriver.waitUntil { servers.quietFor(1000) }
        // Once the servers are quiet every page has loaded, and the topic's first comment must
        // show exactly once.
        assertEquals(1, AppDriver.visibleTexts(board).count { it == "How do you cancel a child coroutine?" })
    }

    @Test
    fun editsTheAccountsCommentFromItsMenu() {
        // ownComment runs first, as an argument, so the comment is on the server before the topic
        // loads, and openTopic waits for its text.
        val board = openTopic(ownComment())
        pickFromMenu(board, "Or wrap it in withTimeout.", R.id.more_edit)
        val input = board.findViewById<EditText>(R.id.input_edit_text)
        // The edit item puts the comment's current text into the input.
        assertEquals("Or wrap it in withTimeout.", input.text.toString())
        input.setText("Or wrap it in withTimeoutOrNull.")
        board.findViewById<View>(R.id.send_button).performClick()

        // The server copy of comment 3 must get the new text first, and then the list must show
        // it.
        assertTrue(AppDriver.waitUntil { comment()?.get("text")?.asString == "Or wrap it in withTimeoutOrNull." })
        assertTrue(AppDriver.waitUntil { "Or wrap it in withTimeoutOrNull." in AppDriver.visibleTexts(board) })
    }

    @Test
    fun deletesTheAccountsCommentFromItsMenu() {
        val board = openTopic(ownComment())
        pickFromMenu(board, "Or wrap it in withTimeout.", R.id.more_delete)

        // comment() becomes null once the server no longer has id 3.
        assertTrue(AppDriver.waitUntil { comment() == null })
        assertTrue(AppDriver.waitUntil { "Or wrap it in withTimeout." !in AppDriver.visibleTexts(board) })
    }

    /** A comment of the account's in the seeded topic, written a minute ago; its text. */
    private fun ownComment(): String {
        val now = System.currentTimeMillis() / 1000 - 60
        // from_id 100 makes this the account's own comment, which is the case where pickFromMenu
        // expects edit and delete to be visible; the date is Unix seconds, one minute before now.
        servers.apiData().topicComments.add(JsonParser.parseString(
            "{\"id\": 3, \"group_id\": 1, \"topic_id\": 1, \"from_id\": 100, \"date\": $now, \"text\": \"Or wrap it in withTimeout.\"}").asJsonObject)
        return "Or wrap it in withTimeout."
    }

    /**
     * Reads under the lock on apiData(); null when no comment with id 3 is left.
     */
    private fun comment() = synchronized(servers.apiData()) { servers.apiData().topicComments.firstOrNull { it.get("id").asLong == 3L } }

    /** Opens the menu of the comment row that shows [text] and taps its item [id]. */
    private fun pickFromMenu(board: Activity, text: String, id: Int) {
        // Finds the row that shows the text anywhere in the window and taps its more button, which
        // opens a popup menu.
        findRow(board.window.decorView, text)!!.findViewById<View>(R.id.more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The item must be visible in the menu before it is tapped.
        assertTrue(menu.menu.findItem(id).isVisible)
        // Calls the menu's click listener directly with the item, as a tap on it would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
        AppDriver.waitUntil { true }
    }

    @Test
    fun writesAComment() {
        val board = openTopic()
        board.findViewById<EditText>(R.id.input_edit_text).setText("Use a SupervisorJob.")
        board.findViewById<View>(R.id.send_button).performClick()

        // from_id 100 ties the new comment to the signed-in account.
        assertTrue(AppDriver.waitUntil { servers.apiData().topicComments.any { it.get("text").asString == "Use a SupervisorJob." && it.get("from_id").asLong == 100L } })
        assertTrue(AppDriver.waitUntil { "Use a SupervisorJob." in AppDriver.visibleTexts(board) })
    }

    @Test
    fun aPhotoFromTheDeviceGoesOutWithAComment() {
        // Registered before the topic opens, so the picker's device page reads the test gallery.
        Robolectric.setupContentProvider(PhotoUploadTest.Gallery::class.java, MediaStore.AUTHORITY)
        val board = openTopic()
        // the attachment picker's page of the device's photos
        MediaScreens.pickFirstDeviceItem(board.findViewById(R.id.attach_button))
        board.findViewById<View>(R.id.send_button).performClick()

        // the topic's new comment holds the photo made from the gallery's file that went up
        assertTrue(AppDriver.waitUntil { servers.apiData().topicComments.any { it.get("from_id").asLong == 100L && it.has("attachments") && it.getAsJsonArray("attachments").size() == 1 } })
        // The last topic comment is the one just sent; the file name at the end of its photo's
        // first size URL shows which file went up.
        val uploaded = servers.apiData().topicComments.last().getAsJsonArray("attachments")[0].asJsonObject.getAsJsonObject("photo")
        assertEquals("beach.png", uploaded.getAsJsonArray("sizes")[0].asJsonObject.get("url").asString.substringAfterLast('/'))
    }

    @Test
    fun aCommentWithAPhotoShowsInTheTopicOnceSent() {
        Robolectric.setupContentProvider(PhotoUploadTest.Gallery::class.java, MediaStore.AUTHORITY)
        val board = openTopic()
        board.findViewById<EditText>(R.id.input_edit_text).setText("The beach, as promised.")
        // The text is set before the attachment, and both go out in the one send.
        MediaScreens.pickFirstDeviceItem(board.findViewById(R.id.attach_button))
        board.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { servers.apiData().topicComments.any { it.get("text").asString == "The beach, as promised." && it.has("attachments") } })
        // the topic's list shows it, not only the input that held it
        assertTrue(AppDriver.waitUntil { findRow(board.window.decorView, "The beach, as promised.") != null })
    }

    @Test
    fun aVideoFromTheDeviceGoesOutWithAComment() {
        // The video gallery is used this time, so the picker's first device item is a clip.
        Robolectric.setupContentProvider(PhotoUploadTest.VideoGallery::class.java, MediaStore.AUTHORITY)
        val board = openTopic()
        // the first item of the attachment picker's device page: the gallery's clip
        MediaScreens.pickFirstDeviceItem(board.findViewById(R.id.attach_button))
        board.findViewById<View>(R.id.send_button).performClick()

        // the topic's new comment holds the account's new video, whose file is the clip that went up
        assertTrue(AppDriver.waitUntil { servers.apiData().topicComments.any { it.get("from_id").asLong == 100L && it.has("attachments") && it.getAsJsonArray("attachments").size() == 1 } })
        val video = servers.apiData().topicComments.last().getAsJsonArray("attachments")[0].asJsonObject.getAsJsonObject("video")
        // The video must be saved under the account, owner 100, with the attachment's id; single
        // fails if there is none or more than one.
        val saved = servers.apiData().videos.single { it.get("owner_id").asInt == 100 && it.get("id").asInt == video.get("id").asInt }
        val url = saved.getAsJsonObject("files").get("mp4_360").asString
        // The upload whose URL is the saved mp4_360 file must hold exactly the bytes of the
        // gallery's clip.
        assertEquals("a clip of 1", String(servers.apiData().uploads.values.single { it.url == url }.bytes))
    }

    /** The community's screen, its topics tab, then the seeded topic. */
    private fun openTopic(vararg shown: String = arrayOf("How do you cancel a child coroutine?", "Call cancel() on its Job.")): Activity {
        // shown defaults to the seeded topic's question and answer; callers such as the edit test
        // pass other texts to wait on instead.
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        assertTrue(AppDriver.waitUntil { group.findViewById<View>(R.id.groupTopics) != null })
        group.findViewById<View>(R.id.groupTopics).performClick()
        val objects = AppStart.follow(group)
        var row: View? = null
        // The row is kept from inside the wait, so the tap uses the same view that was found.
        assertTrue(AppDriver.waitUntil { findRow(objects.window.decorView, "Coroutines questions")?.also { row = it } != null })

        row!!.performClick()
        val board = AppStart.follow(objects)
        // Returns only once every wanted text shows, so callers act on a loaded topic.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(board).containsAll(shown.toList()) })
        return board
    }
}
