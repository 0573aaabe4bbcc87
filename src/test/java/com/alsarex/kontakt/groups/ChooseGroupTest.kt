/*
 * Drives the app through Robolectric against stub servers to check publishing into a community the
 * account runs, from three places: a feed post's share menu, the photo viewer's options menu and a
 * video row's menu. Each test signs in with AppStart, taps real views, and calls popup-menu
 * listeners through Robolectric shadows instead of tapping drawn menus. The feed and video flows
 * pick the community in a dialog. The photo flow goes through SelectGroupActivity and hands its
 * result back by hand. Every test ends by reading what the stub servers stored through apiData(),
 * so the checks cover the request the app actually sent.
 */
package com.alsarex.kontakt.groups

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.tabs.AlbumsTabFragment
import app.settings.PhotoViewerFragment
import com.alsarex.kontakt.activity.SelectGroupActivity
import com.alsarex.kontakt.media.MediaScreens
import com.google.android.material.tabs.TabLayout
import com.alsarex.kontakt.R
import com.alsarex.kontakt.news.NewsScreen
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
import org.robolectric.shadows.ShadowPopupMenu

/** Choosing one of the communities that the account runs, to publish something there: the choose dialog and the select screen. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChooseGroupTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun publishesAFeedPostInAChosenCommunity() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })
        NewsScreen.row(feed, text)!!.findViewById<TextView>(R.id.share_button).performClick()
        // The shadow returns the popup menu shown last; its click listener is invoked directly
        // with the item, which runs the same handler a tap on that item would.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.shareMenuPublishInGroup))

        // the choose dialog lists only the communities that the account runs
        val sheet = { ShadowDialog.getLatestDialog()?.window?.decorView }
        // sheet is a lambda that reads the latest dialog on every call, because that dialog
        // changes from the choose sheet to the comment dialog once a row is picked.
        assertTrue(AppDriver.waitUntil { sheet()?.let { findRow(it, "Photo Walks") } != null })
        // This check runs only after Photo Walks has appeared, so the list is loaded; Kotlin
        // Developers, which the account is only a member of, must then have no shown row.
        assertTrue(findRow(sheet()!!, "Kotlin Developers") == null)
        findRow(sheet()!!, "Photo Walks")!!.performClick()
        // Picking a community replaces the sheet with an AlertDialog; its input_dialog field takes
        // the text published with the repost.
        val comment = ShadowDialog.getLatestDialog() as AlertDialog
        comment.findViewById<EditText>(R.id.input_dialog)!!.setText("For our walkers")
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The repost is the last post the stub server stored; it is waited for because the request
        // completes after the click returns.
        assertTrue(AppDriver.waitUntil { servers.apiData().posts.last().get("text").asString == "For our walkers" })
        val repost = servers.apiData().posts.last()
        // Photo Walks is community 5, so the post's owner id is -5, and copy_history[0] points at
        // the shared feed post, id 200.
        assertEquals(-5L, repost.get("owner_id").asLong)
        assertEquals(200L, repost.getAsJsonArray("copy_history")[0].asJsonObject.get("id").asLong)
    }

    @Test
    fun publishesAPhotoInACommunityPickedOnTheSelectScreen() {
        // drawer, Photos, the Albums tab, the album "Summer trip", its newest photo in the viewer
        val objects = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Photos")
        // Tab index 2 is the Albums tab; "All photos" being shown means the albums list has
        // loaded.
        objects.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        assertTrue(AppDriver.waitUntil { "All photos" in AppDriver.visibleTexts(objects) })
        // The albums list lives in the AlbumsTabFragment among the child fragments of the
        // activity's first fragment; first throws if no such fragment is there.
        val albums = (objects as FragmentActivity).supportFragmentManager.fragments[0].childFragmentManager.fragments
            .first { it is AlbumsTabFragment }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Row 3 of the albums list is the album "Summer trip".
        MediaScreens.clickRow(albums, 3)
        val album = AppStart.follow(objects)
        val photos = album.findViewById<RecyclerView>(R.id.recyclerView)
        // The photos are waited for before row 0, the newest photo, is clicked.
        assertTrue(AppDriver.waitUntil { (photos.adapter?.itemCount ?: 0) > 1 })
        MediaScreens.clickRow(photos, 0)
        photos.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ViewGroup>(R.id.layout).getChildAt(0).performClick()
        var viewer: PhotoViewerFragment? = null
        // The viewer is a PhotoViewerFragment shown as a dialog; the wait keeps the fragment it
        // finds in viewer, and that dialog holds the options button.
        assertTrue(AppDriver.waitUntil {
            (album as FragmentActivity).supportFragmentManager.fragments[0].childFragmentManager.fragments
                .filterIsInstance<PhotoViewerFragment>().firstOrNull()?.also { viewer = it } != null
        })
        viewer!!.dialog!!.findViewById<android.view.View>(R.id.options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_share_group))

        // The request is peeked before following, so its intent can be handed back with the
        // result; Robolectric does not deliver activity results by itself, hence receiveResult
        // below.
        val request = shadowOf(album).peekNextStartedActivityForResult()
        val select = AppStart.follow(album)
        assertEquals(SelectGroupActivity::class.java, select.javaClass)
        var row: android.view.View? = null
        assertTrue(AppDriver.waitUntil { findRow(select.window.decorView, "Photo Walks")?.also { row = it } != null })
        row!!.performClick()
        // Clicking a row finishes the select screen after it has set its result code and intent.
        assertTrue(select.isFinishing)
        shadowOf(album).receiveResult(request.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // The comment dialog appears only once the album activity has handled the returned result.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.input_dialog) != null })
        val comment = ShadowDialog.getLatestDialog() as AlertDialog
        comment.findViewById<EditText>(R.id.input_dialog)!!.setText("From the last walk")
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        assertTrue(AppDriver.waitUntil { servers.apiData().posts.last().get("text").asString == "From the last walk" })
        val post = servers.apiData().posts.last()
        assertEquals(-5L, post.get("owner_id").asLong)
        // The post on community 5's wall carries the viewed photo, id 4, as its first attachment.
        assertEquals(4L, post.getAsJsonArray("attachments")[0].asJsonObject.getAsJsonObject("photo").get("id").asLong)
    }

    @Test
    fun addsAVideoToAChosenCommunity() {
        val videos = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Videos")
        var row: android.view.View? = null
        // The row is kept through also, so the more button clicked is the one in this video's row.
        assertTrue(AppDriver.waitUntil { findRow(videos.window.decorView, "Kayaking on the lake")?.also { row = it } != null })
        row!!.findViewById<android.view.View>(R.id.more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The add-to-community item has to be visible in this row's menu before its listener is
        // called.
        assertTrue(menu.menu.findItem(R.id.action_add_to_group).isVisible)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_add_to_group))

        val sheet = { ShadowDialog.getLatestDialog()?.window?.decorView }
        assertTrue(AppDriver.waitUntil { sheet()?.let { findRow(it, "Photo Walks") } != null })
        // Picking the community adds the video to it without a wall post, so the check that
        // follows looks among the stub's videos for one owned by -5 with this title.
        findRow(sheet()!!, "Photo Walks")!!.performClick()

        // added to the community's videos, not reposted on its wall
        assertTrue(AppDriver.waitUntil { servers.apiData().videos.any { it.get("owner_id").asLong == -5L && it.get("title").asString == "Kayaking on the lake" } })
    }
}
