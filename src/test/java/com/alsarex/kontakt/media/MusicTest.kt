/*
 * Tests two ways into music: the drawer's Music screen, whose playlist button opens
 * WebViewActivity on the account's audio page, and an audio attachment on a feed post, whose click
 * shows a dialog holding MusicSearchView with a web search card. Both tests end by reading the
 * next activity started from the shadow and checking its class and its link_irl extra. The find
 * helper walks the view tree for the first view of a given class.
 */
package com.alsarex.kontakt.media

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dialogs.MusicSearchView
import app.ui.PostAudioView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.WebViewActivity
import com.alsarex.kontakt.news.NewsScreen
import com.google.gson.JsonArray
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
import org.robolectric.shadows.ShadowDialog

/** The drawer's Music and the track search that an audio attachment opens. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MusicTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theMusicScreenOpensTheAccountsPlaylistPage() {
        val music = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Music")
        assertTrue("Music" in AppDriver.visibleTexts(music))
        // the screen's one button, by its word
        MediaScreens.texts(music.window.decorView).let { assertTrue(it.toString(), "My music" in it) }
        music.findViewById<View>(R.id.myPlaylistButton).performClick()

        val page = shadowOf(music).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        // The link carries the account id 100 and the my section.
        assertEquals("https://m.vk.com/audios100?section=my", page.getStringExtra("link_irl"))
    }

    @Test
    fun anAudioInAPostOpensTheTrackSearchWhichSearchesOnTheWeb() {
        // The post of owner 101 is added to the server data before launch, and the attachment is
        // set on the returned object before the app starts, so the feed loads the post with it.
        val post = NewsScreen.addPost(servers, 101, 5000, 1800000000, "Listen to this")
        val audio = JsonObject().apply {
            addProperty("id", 7); addProperty("owner_id", 101); addProperty("artist", "Nina Simone")
            addProperty("title", "Feeling Good"); addProperty("duration", 175); addProperty("url", "")
        }
        post.add("attachments", JsonArray().apply { add(JsonObject().apply { addProperty("type", "audio"); add("audio", audio) }) })
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, "Listen to this") != null })
        // The attachment is drawn as a PostAudioView inside the post's row; clicking it opens the
        // search dialog.
        find(NewsScreen.row(feed, "Listen to this")!!, PostAudioView::class.java)!!.performClick()

        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val search = find(ShadowDialog.getLatestDialog().window!!.decorView, MusicSearchView::class.java)!!
        // The search shows the artist and the title joined by " - ".
        assertTrue("Nina Simone - Feeling Good" in MediaScreens.texts(search))
        // the Google card (no app: the search page in the app's browser)
        var google: View? = null
        // Visits every view; if several CardViews contain the text Google, the last one visited is
        // kept.
        fun card(v: View) {
            if (v is androidx.cardview.widget.CardView && "Google" in MediaScreens.texts(v)) google = v
            if (v is ViewGroup) for (i in 0 until v.childCount) card(v.getChildAt(i))
        }
        card(search)
        google!!.performClick()

        // The web page is started from the activity, not from the dialog.
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        // The query is the shown text, form-encoded, so spaces become plus signs.
        assertEquals("https://www.google.com/search?q=Nina+Simone+-+Feeling+Good", page.getStringExtra("link_irl"))
    }

    /**
     * Depth first, returns the first view, the root included, that is an instance of type, or null
     * if there is none.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? {
        if (type.isInstance(v)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type)?.let { return it }
        return null
    }
}
