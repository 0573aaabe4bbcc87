/*
 * Opens the community "Photo Walks" and scrolls every list on screen to its end until a visible
 * view tagged video_frame_layout appears, then clicks it. It then checks the GIF preview activity
 * that opens: the Doc extra, the toolbar texts, and that the GIF view is laid out inside the
 * window.
 */
package com.alsarex.kontakt.media

import android.view.View
import android.widget.TextView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PreviewGifActivity
import com.alsarex.kontakt.groups.openGroup
import com.alsarex.kontakt.model.Doc
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** A GIF on a community's wall opens in the GIF preview. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class GifPreviewTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Depth-first search for the first visible view whose tag equals the string. A matching view
     * that is not visible is passed over, but its children are still searched.
     */
    private fun tagged(v: View, tag: String): View? {
        if (v.tag == tag && v.isShown) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) tagged(v.getChildAt(i), tag)?.let { return it }
        return null
    }

    @Test
    fun aGifOnTheWallOpensInThePreview() {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Photo Walks")
        // the wall's post is below the community's header
        fun lists(v: View): List<androidx.recyclerview.widget.RecyclerView> = when (v) {
            is androidx.recyclerview.widget.RecyclerView -> listOf(v)
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
            else -> emptyList()
        }
        assertTrue(AppDriver.waitUntil {
            // Scrolling is repeated on every poll because rows can arrive after an earlier scroll;
            // a list with no adapter scrolls to position 0.
            lists(group.window.decorView).forEach { it.scrollToPosition((it.adapter?.itemCount ?: 1) - 1) }
            tagged(group.window.decorView, "video_frame_layout") != null
        })
        tagged(group.window.decorView, "video_frame_layout")!!.performClick()

        val preview = AppStart.follow(group)
        assertEquals(PreviewGifActivity::class.java, preview.javaClass)
        // The clicked GIF's Doc reaches the preview as the gif extra.
        assertEquals("park.gif", preview.intent.getParcelableExtra<Doc>("gif")!!.title)
        assertEquals("GIF", preview.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("park.gif", preview.findViewById<TextView>(R.id.subtitle).text.toString())
        // the GIF is on the screen, under the toolbar
        val gif = preview.findViewById<View>(R.id.gifView)
        assertTrue(AppDriver.waitUntil { gif.height > 0 })
        // The GIF's top edge in the window must be above the window's bottom edge, so it is on
        // screen.
        assertTrue(IntArray(2).also { gif.getLocationInWindow(it) }[1] < preview.window.decorView.height)
    }
}
