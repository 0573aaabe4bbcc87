/*
 * Robolectric tests of the signed-in account's own wall, all driven through the profile tab. The
 * tests seed a post on the stub server with extra flags, then drive the UI. This covers the row's
 * popup menu for pin, unpin, delete and edit; the new-post editor opened from the wall's row at
 * position 1; attachments picked from a registered media provider; and the editor's keyboard tabs.
 * Each result is checked against the stub server's data: myPosts filters that data to the
 * signed-in user's posts, and row scrolls the wall until a post's text is bound.
 */
package com.alsarex.kontakt.news

import android.app.Activity
import android.content.ContentProvider
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ProfileFeedAdapter
import android.widget.EditText
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.NewPostActivity
import com.alsarex.kontakt.activity.ShopStickersActivity
import app.emoji.EmojiStickerPagerFragment
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.alsarex.kontakt.fragment.UserFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.Robolectric
import com.alsarex.kontakt.media.MediaScreens
import com.alsarex.kontakt.media.PhotoUploadTest
import android.provider.MediaStore

/** Posts on the account's own wall: writing one; pinning, unpinning, editing and deleting one. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WallPostTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    private fun tap(root: View, text: String) {
        var v: View? = PeopleLikeTaps.find(root) { it == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        AppDriver.waitUntil { true }
    }

    /**
     * Depth-first walk of the view tree that returns the first shown RecyclerView backed by
     * ProfileFeedAdapter; first throws if none is shown.
     */
    private fun wall(screen: Activity): RecyclerView {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(screen.window.decorView).filterIsInstance<RecyclerView>().first { it.isShown && it.adapter is ProfileFeedAdapter }
    }

    /** The wall's row that shows [text], scrolling down to it as a user does (the stories and tabs above take the screen). */
    private fun row(screen: Activity, text: String): View? {
        val wall = wall(screen)
        // Visits the adapter positions in order, scrolling to each one, because rows off screen
        // have no view holder to inspect. An empty adapter returns null at once.
        for (i in 0 until wall.adapter!!.itemCount) {
            wall.scrollToPosition(i)
            // An always-true wait, used as a pause so the scroll is laid out before the holder is
            // looked up.
            AppDriver.waitUntil { true }
            // The return inside let leaves row itself with the first row whose texts contain the
            // given text.
            wall.findViewHolderForAdapterPosition(i)?.itemView?.takeIf { text in NewsScreen.texts(it) }?.let { return it }
        }
        return null
    }

    /**
     * Matches posts on owner_id against the signed-in user's id. A post with no owner_id makes get
     * return null and the call fail.
     */
    private fun myPosts(): List<JsonObject> = servers.apiData().posts.filter { it.get("owner_id").asInt == servers.userId() }

    private fun menu(row: View, item: Int) {
        row.findViewById<View>(R.id.moreImageView)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The item must be visible before it is clicked, so a test fails here if the app hides the
        // action for this post.
        assertTrue(menu.menu.findItem(item).isVisible)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    @Test
    fun aPostIsPinnedUnpinnedAndDeletedFromItsMenu() {
        val post = NewsScreen.addPost(servers, servers.userId().toLong(), 5000, 1800000000, "Garage sale on Sunday.")
        // The flag is set on the stub post before the app launches, so the app loads the post with
        // it.
        post.addProperty("can_pin", 1)
        val screen = AppStart.launchAndSignIn(servers)
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        val text = "Garage sale on Sunday."
        // A local function, so each check scrolls and looks the row up again after the list
        // changes.
        fun row() = row(screen, text)
        assertTrue(AppDriver.waitUntil { row() != null })

        menu(row()!!, R.id.more_menu_pin)
        // the server's answer reaches the app's post after the server has changed
        assertTrue(AppDriver.waitUntil { post.get("is_pinned").asInt == 1 && ShadowToast.getTextOfLatestToast() == screen.getString(R.string.post_pined) })
        menu(row()!!, R.id.more_menu_unpin)
        assertTrue(AppDriver.waitUntil { post.get("is_pinned").asInt == 0 && ShadowToast.getTextOfLatestToast() == screen.getString(R.string.post_unpined) })
        menu(row()!!, R.id.more_menu_delete)
        // First the server must have lost the post; only then is the wall expected to drop its
        // row.
        assertTrue(AppDriver.waitUntil { myPosts().none { it.get("text").asString == text } })
        assertTrue(AppDriver.waitUntil { row() == null })
    }

    @Test
    fun aPostIsEditedFromItsMenu() {
        val post = NewsScreen.addPost(servers, servers.userId().toLong(), 5000, 1800000000, "Garage sale on Sunday.")
        // The flag is added before launch, so it is in the post the app loads.
        post.addProperty("can_edit", 1)
        val screen = AppStart.launchAndSignIn(servers)
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        assertTrue(AppDriver.waitUntil { row(screen, "Garage sale on Sunday.") != null })

        menu(row(screen, "Garage sale on Sunday.")!!, R.id.more_menu_edit)
        val editor = AppStart.follow(screen)
        assertEquals(NewPostActivity::class.java, editor.javaClass)
        val text = editor.findViewById<EditText>(R.id.new_post_text)
        // The editor fills its text box asynchronously, so the test waits for the old text before
        // replacing it; otherwise the replacement could be overwritten.
        assertTrue(AppDriver.waitUntil { text.text.toString() == "Garage sale on Sunday." })
        text.setText("Garage sale on Saturday.")
        editor.findViewById<View>(R.id.camera_button).performClick()

        // Checks the stub server's own post object, so the edit must reach the server, not just
        // the screen.
        assertTrue(AppDriver.waitUntil { post.get("text").asString == "Garage sale on Saturday." })
        assertTrue(AppDriver.waitUntil { editor.isFinishing })
    }

    @Test
    fun anEditedPostKeepsItsLink() {
        val post = NewsScreen.addPost(servers, servers.userId().toLong(), 5000, 1800000000, "Garage sale on Sunday.")
        post.addProperty("can_edit", 1)
        // Gives the post one link attachment before launch, so that after editing the test can
        // check that the attachment survived.
        post.add("attachments", com.google.gson.JsonParser.parseString(
            """[{"type":"link","link":{"url":"https://example.com/sale","title":"Sale"}}]"""))
        val screen = AppStart.launchAndSignIn(servers)
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        assertTrue(AppDriver.waitUntil { row(screen, "Garage sale on Sunday.") != null })

        menu(row(screen, "Garage sale on Sunday.")!!, R.id.more_menu_edit)
        val editor = AppStart.follow(screen)
        val text = editor.findViewById<EditText>(R.id.new_post_text)
        assertTrue(AppDriver.waitUntil { text.text.toString() == "Garage sale on Sunday." })
        text.setText("Garage sale on Saturday.")
        editor.findViewById<View>(R.id.camera_button).performClick()

        assertTrue(AppDriver.waitUntil { post.get("text").asString == "Garage sale on Saturday." })
        // single throws unless exactly one attachment remains, so a lost or duplicated link fails
        // here.
        val link = post.getAsJsonArray("attachments").single().asJsonObject
        assertEquals("https://example.com/sale", link.getAsJsonObject("link").get("url").asString)
    }

    /** The profile tab's "what's new" row above the wall, clicked: the new-post editor. */
    /**
     * With [gallery] as the device's media, writes [text] in the new-post editor, picks the first item of the
     * attachment picker's device page and publishes; returns the editor and the server's new post.
     */
    private fun publishWithFirstDeviceItem(gallery: Class<out ContentProvider>, text: String): Pair<Activity, JsonObject> {
        // Registering the gallery class under MediaStore's authority makes the device page of the
        // attachment picker read its media from that class.
        Robolectric.setupContentProvider(gallery, MediaStore.AUTHORITY)
        val editor = openEditor(AppStart.launchAndSignIn(servers))
        editor.findViewById<EditText>(R.id.new_post_text).setText(text)
        MediaScreens.pickFirstDeviceItem(editor.findViewById(R.id.attach_button))
        editor.findViewById<View>(R.id.camera_button).performClick()
        assertTrue(AppDriver.waitUntil { myPosts().any { it.get("text").asString == text } })
        // Returns the first of the user's posts with this text; the wait above ensures at least
        // one exists.
        return editor to myPosts().first { it.get("text").asString == text }
    }

    private fun openEditor(screen: Activity): Activity {
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        // A row with this text, found by scrolling, is the sign that the wall's posts have loaded.
        assertTrue(AppDriver.waitUntil { row(screen, "Happy birthday, Ivan!") != null })
        // Position 1 is scrolled into view and then waited for, because only a laid-out holder can
        // be clicked.
        wall(screen).scrollToPosition(1)
        assertTrue(AppDriver.waitUntil { wall(screen).findViewHolderForAdapterPosition(1) != null })
        wall(screen).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.layout).performClick()
        val editor = AppStart.follow(screen)
        assertEquals(NewPostActivity::class.java, editor.javaClass)
        return editor
    }

    @Test
    fun aNewPostWrittenFromTheProfileGoesOnTheWall() {
        val screen = AppStart.launchAndSignIn(servers)
        val editor = openEditor(screen)
        editor.findViewById<EditText>(R.id.new_post_text).setText("Back from the mountains.")
        // the publish button of the editor's input bar
        editor.findViewById<View>(R.id.camera_button).performClick()
        assertTrue(AppDriver.waitUntil { myPosts().any { it.get("text").asString == "Back from the mountains." } })
        // back on the profile, pulled down to refresh
        NewsScreen.pullToRefresh((screen as FragmentActivity).supportFragmentManager.fragments.first { it is UserFragment })
        assertTrue(AppDriver.waitUntil { row(screen, "Back from the mountains.") != null })
    }

    @Test
    fun publishingNothingGivesThePublishButtonBackAndTheCheckButtonPublishes() {
        val editor = openEditor(AppStart.launchAndSignIn(servers))
        val text = editor.findViewById<EditText>(R.id.new_post_text)
        // the own wall's editor: the text box's hint, no row for posting as a community
        assertEquals(editor.getString(R.string.wall_write), text.hint.toString())
        assertFalse(editor.findViewById<View>(R.id.switch_button_from_group).isShown)

        // Publishing with an empty text box. The wait below expects the publish button to be shown
        // again and the progress bar to be hidden.
        editor.findViewById<View>(R.id.camera_button).performClick()
        assertTrue(AppDriver.waitUntil {
            editor.findViewById<View>(R.id.camera_button).isShown && !editor.findViewById<View>(R.id.send_progress_bar).isShown
        })
        // the input bar's check button, lit once text is typed
        text.setText("Quiet evening at home.")
        // Clicking the check button after typing must publish the post, which the server's data
        // then shows.
        editor.findViewById<View>(R.id.record_button).performClick()
        assertTrue(AppDriver.waitUntil { myPosts().any { it.get("text").asString == "Quiet evening at home." } })
    }

    @Test
    fun aPhotoFromTheDeviceGoesOutWithTheNewPost() {
        val (editor, post) = publishWithFirstDeviceItem(PhotoUploadTest.Gallery::class.java, "At the lake.")
        val uploaded = post.getAsJsonArray("attachments").single().asJsonObject.getAsJsonObject("photo")
        // the photo of the wall's album made from the gallery's file that went up
        val url = uploaded.getAsJsonArray("sizes")[0].asJsonObject.get("url").asString
        // The album id of the uploaded photo is checked against -7.
        assertEquals(-7, uploaded.get("album_id").asInt)
        // The last path segment of the photo's first size URL must be the gallery's file name.
        assertEquals("beach.png", url.substringAfterLast('/'))
        // At least one upload stored by the stub server must have the same URL, which ties the
        // post's photo to a file that was actually uploaded.
        assertTrue(servers.apiData().uploads.values.any { it.url == url })
        assertTrue(AppDriver.waitUntil { editor.isFinishing })
    }

    @Test
    fun aVideoFromTheDeviceGoesOutWithTheNewPost() {
        // the first item of the device page is the gallery's clip
        val (editor, post) = publishWithFirstDeviceItem(PhotoUploadTest.VideoGallery::class.java, "Waves at dusk.")
        val video = post.getAsJsonArray("attachments").single().asJsonObject.getAsJsonObject("video")
        // the account's new video, whose file is the clip that went up
        val saved = servers.apiData().videos.single { it.get("owner_id").asInt == 100 && it.get("id").asInt == video.get("id").asInt }
        val url = saved.getAsJsonObject("files").get("mp4_360").asString
        // The stored upload's bytes, decoded as a string, must equal the clip's content, which
        // shows that the file sent is the gallery's clip.
        assertEquals("a clip of 1", String(servers.apiData().uploads.values.single { it.url == url }.bytes))
        assertTrue(AppDriver.waitUntil { editor.isFinishing })
    }

    @Test
    fun theEditorsKeyboardGoesFromTemplatesBackToEmojiWithoutOpeningTheStickerShop() {
        val editor = openEditor(AppStart.launchAndSignIn(servers)) as FragmentActivity
        assertTrue(AppDriver.waitUntil { editor.findViewById<View>(R.id.toggle_button) != null })
        editor.findViewById<View>(R.id.toggle_button).performClick()
        // Collects a fragment and all its child fragments recursively, because the keyboard's
        // pager fragment is nested inside other fragments.
        fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }
        // Kept as a lambda, so each call searches the fragment tree again and picks up a recreated
        // view.
        val tabs = { editor.supportFragmentManager.fragments.flatMap { all(it) }.filterIsInstance<EmojiStickerPagerFragment>()
            .firstOrNull()?.view?.findViewById<TabLayout>(R.id.keyboard_page_tabs) }
        // Waits until at least three tabs exist, because tab index 2 is used below.
        assertTrue(AppDriver.waitUntil { tabs()?.getTabAt(2) != null })
        // the templates tab, then the emoji tab again
        tabs()!!.getTabAt(1)!!.select()
        AppDriver.waitUntil { true }
        tabs()!!.getTabAt(2)!!.select()
        AppDriver.waitUntil { true }
        // Reads Robolectric's started intents one by one until none remain, so every activity
        // started during the tab changes is checked.
        val started = generateSequence { shadowOf(editor).nextStartedActivity }.toList()
        assertFalse(started.any { it.component?.className == ShopStickersActivity::class.java.name })
        // The emoji tab at index 2 must still be selected, so the sticker shop cannot have taken
        // over the keyboard.
        assertEquals(2, tabs()!!.selectedTabPosition)
    }
}
