package com.alsarex.kontakt.groups

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.alsarex.kontakt.R
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** A community's board, from the community's screen: its topics, a topic's comments, writing one. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BoardTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun listsTheTopicsAndOpensOne() {
        openTopic()
    }

    @Test
    fun writesAComment() {
        val board = openTopic()
        board.findViewById<EditText>(R.id.input_edit_text).setText("Use a SupervisorJob.")
        board.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { servers.apiData().topicComments.any { it.get("text").asString == "Use a SupervisorJob." && it.get("from_id").asLong == 100L } })
        assertTrue(AppDriver.waitUntil { "Use a SupervisorJob." in AppDriver.visibleTexts(board) })
    }

    /** The community's screen, its topics tab, then the seeded topic. */
    private fun openTopic(): Activity {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        assertTrue(AppDriver.waitUntil { group.findViewById<View>(R.id.groupTopics) != null })
        group.findViewById<View>(R.id.groupTopics).performClick()
        val objects = AppStart.follow(group)
        var row: View? = null
        assertTrue(AppDriver.waitUntil { findRow(objects.window.decorView, "Coroutines questions")?.also { row = it } != null })

        row!!.performClick()
        val board = AppStart.follow(objects)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(board).containsAll(listOf("How do you cancel a child coroutine?", "Call cancel() on its Job.")) })
        return board
    }
}
