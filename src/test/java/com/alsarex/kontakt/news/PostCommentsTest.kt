package com.alsarex.kontakt.news

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.post.ui.PostFragment
import com.alsarex.kontakt.R
import com.google.gson.JsonObject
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
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, bridge) != null })
        NewsScreen.row(feed, bridge)!!.findViewById<View>(R.id.comments_button)!!.performClick()
        val post = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { allTexts(post).containsAll(listOf("Finally, no more detours!", "Yes, from Tuesday.")) })
        return post
    }

    private fun list(post: Activity): RecyclerView = post.findViewById(R.id.recyclerView)

    /** Every text of the post screen's list, scrolling it row by row from the top. */
    private fun allTexts(post: Activity): List<String> {
        val list = list(post)
        val texts = mutableListOf<String>()
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            AppDriver.waitUntil { true }
            texts += NewsScreen.texts(list)
        }
        return texts
    }

    /** The row of the post screen's list that shows [text], scrolled into view. */
    private fun row(post: Activity, text: String): View? {
        val list = list(post)
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            AppDriver.waitUntil { true }
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in NewsScreen.texts(it) }?.let { return it }
        }
        return null
    }

    private fun send(screen: Activity, text: String) {
        screen.findViewById<EditText>(R.id.input_edit_text).setText(text)
        screen.findViewById<View>(R.id.send_button).performClick()
    }

    private fun comment(text: String) = servers.apiData().wallComments.firstOrNull { it.get("text").asString == text }

    @Test
    fun thePostShowsItsCommentsAndTakesANewOne() {
        val post = openBridgePost()
        assertTrue(allTexts(post).containsAll(listOf(bridge, "Will the buses take the old route again?")))

        send(post, "See you on the bridge!")
        assertTrue(AppDriver.waitUntil { comment("See you on the bridge!") != null })
        assertEquals(servers.userId().toLong(), comment("See you on the bridge!")!!.get("from_id").asLong)
        assertTrue(AppDriver.waitUntil { "See you on the bridge!" in allTexts(post) })
    }
}
