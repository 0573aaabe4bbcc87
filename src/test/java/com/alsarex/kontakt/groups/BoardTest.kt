package com.alsarex.kontakt.groups

import android.app.Activity
import android.app.Dialog
import android.provider.MediaStore
import android.view.ViewGroup
import android.view.View
import android.widget.EditText
import com.alsarex.kontakt.R
import com.alsarex.kontakt.media.PhotoUploadTest
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** A community's board, from the community's screen: its topics, a topic's comments, writing one, with a photo. */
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

    @Test
    fun aPhotoFromTheDeviceGoesOutWithAComment() {
        Robolectric.setupContentProvider(PhotoUploadTest.Gallery::class.java, MediaStore.AUTHORITY)
        val board = openTopic()
        // the attachment picker's page of the device's photos
        board.findViewById<View>(R.id.attach_button).performClick()
        lateinit var picker: Dialog
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.also { picker = it }?.findViewById<TabLayout>(R.id.add_content_tabs)?.tabCount == 5 })
        picker.findViewById<TabLayout>(R.id.add_content_tabs).getTabAt(3)!!.select()
        fun lists(v: View): List<RecyclerView> = (if (v is RecyclerView && v.isShown) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } } ?: emptyList())
        lateinit var photo: View
        assertTrue(AppDriver.waitUntil {
            lists(picker.window!!.decorView).firstOrNull { it.adapter?.itemCount == 2 && it.childCount == 2 }?.also { photo = it.getChildAt(0) } != null
        })
        photo.performClick()
        picker.dismiss()
        AppDriver.waitUntil { true }
        board.findViewById<View>(R.id.send_button).performClick()

        // the topic's new comment holds the photo made from the gallery's file that went up
        assertTrue(AppDriver.waitUntil { servers.apiData().topicComments.any { it.get("from_id").asLong == 100L && it.has("attachments") && it.getAsJsonArray("attachments").size() == 1 } })
        val uploaded = servers.apiData().topicComments.last().getAsJsonArray("attachments")[0].asJsonObject.getAsJsonObject("photo")
        assertEquals("beach.png", uploaded.getAsJsonArray("sizes")[0].asJsonObject.get("url").asString.substringAfterLast('/'))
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
