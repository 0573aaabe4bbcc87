/*
 * Drives the signed-in app under Robolectric against stub servers and checks the news tab's
 * stories from start to finish: the feed's grid, the story viewer dialog and its popup menu, the
 * new-story flow from the gallery, and the ban list in the newsfeed settings. Each test gets new
 * servers in the @Before method and stops the app in @After. The helpers chain: storiesPage finds
 * the grid, openStory clicks a row in it, and viewer waits for a showing StoryViewerDialog.
 * previewFromGallery and send carry a picked file through the preview activity and hand its result
 * back to the main activity. Outcomes are checked both on screen and in servers.apiData().
 */
package com.alsarex.kontakt.media

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.data.StoryCache
import app.kontakt.extensions.openUserProfile
import app.settings.StoryViewerDialog
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.StoryAdapter
import com.alsarex.kontakt.model.Story
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The news tab's stories: viewing one, a new one through its preview and the upload service, a story's viewers, the ban list. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class StoriesTest {

    /**
     * Set anew before each test; the tests seed and read its apiData() to see what the app sent.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Walks the fragment tree depth first, putting each fragment before all of its children, so
     * pages nested in pagers are found too. For example, top-level [A] whose children are [B, C]
     * gives [A, B, C]. The cast throws if the activity is not a FragmentActivity.
     */
    private fun fragments(activity: Activity): List<Fragment> {
        fun all(fs: List<Fragment>): List<Fragment> = fs.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all((activity as FragmentActivity).supportFragmentManager.fragments)
    }

    /** The news tab's Stories page: its grid once the feed's stories are in it. */
    private fun storiesPage(main: Activity): RecyclerView {
        // Matched by class name string, so first() throws NoSuchElementException if no fragment of
        // that name is in the tree.
        val news = fragments(main).first { it.javaClass.name == "app.settings.NewsFragment" }
        // The wait's result is not asserted; requireView on the next line throws if the view never
        // came up.
        AppDriver.waitUntil { news.view != null }
        // Index 1 of the news pager is taken as the Stories page, and its fragment is looked up
        // only after the switch.
        news.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        val page = fragments(main).first { it.javaClass.name == "app.feed.StoriesTabFragment" }
        val grid = page.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the adapter holds a Story of owner 102, so later lookups by owner find a row
        // instead of getting index -1.
        assertTrue(AppDriver.waitUntil { (grid.adapter as? StoryAdapter)?.items?.any { it is Story && it.owner_id == 102 } == true })
        return grid
    }

    /**
     * Takes the adapter position of the first Story by that owner and clicks its row; indexOfFirst
     * gives -1 when there is none. Returns the viewer once it is showing.
     */
    private fun openStory(main: Activity, grid: RecyclerView, owner: Int): StoryViewerDialog {
        val position = (grid.adapter as StoryAdapter).items.indexOfFirst { it is Story && it.owner_id == owner }
        MediaScreens.clickRow(grid, position)
        return viewer(main)
    }

    private fun viewer(main: Activity): StoryViewerDialog {
        lateinit var viewer: StoryViewerDialog
        // The dialog is captured through also inside the wait condition, so the returned instance
        // is the one seen showing; assertTrue fails before the lateinit could be read unset.
        assertTrue(AppDriver.waitUntil { fragments(main).filterIsInstance<StoryViewerDialog>().firstOrNull()?.also { viewer = it }?.dialog?.isShowing == true })
        return viewer
    }

    @Test
    fun aFriendsStoryOpensInTheViewerAndAHiddenOwnersStoryIsNotListed() {
        val main = AppStart.launchAndSignIn(servers)
        val grid = storiesPage(main)
        // Stories whose owner_id is 0 are left out of the comparison; owner 102 appears once per
        // story, so twice.
        val owners = (grid.adapter as StoryAdapter).items.filterIsInstance<Story>().map { it.owner_id }.filter { it != 0 }
        assertEquals(listOf(100, 102, 102), owners)

        val viewer = openStory(main, grid, 102)
        assertTrue(AppDriver.waitUntil { "Boris" in dialogTexts(viewer) })
    }

    @Test
    fun swipingBackFromBorissStoriesShowsTheAccountsOneStory() {
        val main = AppStart.launchAndSignIn(servers)
        val viewer = openStory(main, storiesPage(main), 102)
        val users = viewer.dialog!!.findViewById<ViewPager>(R.id.stories_pager)
        // The stories pager holds one child per owner page; waiting for two means both are
        // attached before moving back.
        assertTrue(AppDriver.waitUntil { users.childCount == 2 })
        users.currentItem = 0 // swiped back to the account's own stories
        assertTrue(AppDriver.waitUntil { "Ivan" in dialogTexts(viewer) })
        // each user's page holds that user's stories: the account's one and Boris's two
        val storiesOnPages = (0 until users.childCount).map { users.getChildAt(it).findViewById<ViewPager>(R.id.viewpager).adapter!!.count }
        // Sorted so the check does not depend on the order of the pager's children.
        assertEquals(listOf(1, 2), storiesOnPages.sorted())
    }

    @Test
    fun theOwnStorysMenuListsItsViewers() {
        val main = AppStart.launchAndSignIn(servers)
        val viewer = openStory(main, storiesPage(main), 100)
        // menuOptions opens a popup menu; ShadowPopupMenu hands back the latest one shown.
        viewer.dialog!!.findViewById<View>(R.id.menuOptions).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // On the account's own story the hide item is not visible.
        assertFalse(menu.menu.findItem(R.id.hide).isVisible)
        // The listener is called directly with the storyWhoViewed item, as a tap on that item
        // would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.storyWhoViewed))

        // follow returns the activity started from main, here the list of viewers.
        val viewers = AppStart.follow(main)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(viewers).containsAll(listOf("Anna Smirnova", "Chloe Martin")) })
        assertFalse("Boris Ivanov" in AppDriver.visibleTexts(viewers))
    }

    @Test
    fun deletingTheOwnStoryBehindAnotherOwnersRemovesItAndGoesOnToTheNextOwner() {
        val main = AppStart.launchAndSignIn(servers)
        val grid = storiesPage(main)
        // Chloe's profile puts her stories, hidden from the feed, before the account's own
        main.openUserProfile(103)
        AppStart.follow(main)
        // The deletion is tried only once owner 103's stories have reached the grid's adapter.
        assertTrue(AppDriver.waitUntil { (grid.adapter as StoryAdapter).items.any { it is Story && it.owner_id == 103 } })
        val viewer = openStory(main, grid, 100)
        viewer.dialog!!.findViewById<View>(R.id.menuOptions).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.storyDelete))

        // the account's story leaves the cache, Chloe's stays, and the viewer goes on to Boris's
        assertTrue(AppDriver.waitUntil { StoryCache.findUserStories(100) == null })
        assertTrue(StoryCache.findUserStories(103) != null)
        lateinit var next: StoryViewerDialog
        // The next viewer is a different StoryViewerDialog, told apart from the first by identity
        // (!==), and it must be showing.
        assertTrue(AppDriver.waitUntil { fragments(main).filterIsInstance<StoryViewerDialog>().firstOrNull { it !== viewer && it.dialog?.isShowing == true }?.also { next = it } != null })
        assertTrue(AppDriver.waitUntil { "Boris" in dialogTexts(next) })
    }

    /** The news tab's new story cell, a photo from the gallery, the chooser answered with [picked]: the preview that opens. */
    private fun previewFromGallery(main: Activity, picked: Uri): Activity {
        MediaScreens.clickRow(storiesPage(main), 1) // the new story cell under the account's header
        // The latest dialog is the source picker that the new story cell opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.gallery_pick_a_photo).performClick()
        // nextStartedActivityForResult takes the started intent off Robolectric's queue, so it can
        // be read only once.
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // Answers the chooser with RESULT_OK and the picked uri, as a gallery app would; the
        // preview then starts from main.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        return AppStart.follow(main)
    }

    /**
     * Robolectric's receiveResult passes the preview's result code and intent back to main; the
     * upload tests then check what main does with them.
     */
    private fun send(main: Activity, preview: Activity) {
        preview.findViewById<View>(R.id.send_button).performClick()
        assertTrue(preview.isFinishing)
        shadowOf(main).receiveResult(preview.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
    }

    @Test
    fun aGalleryPhotoIsPreviewedThenUploadedAsTheAccountsStory() {
        // Registers PhotoUploadTest.Gallery under the MediaStore authority, so the picked uri
        // resolves to that provider's data.
        Robolectric.setupContentProvider(PhotoUploadTest.Gallery::class.java, MediaStore.AUTHORITY)
        val main = AppStart.launchAndSignIn(servers)
        val picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")
        val preview = previewFromGallery(main, picked)
        // The preview gets the picked uri in its photo_uri extra.
        assertEquals(picked, preview.intent.getParcelableExtra<Uri>("photo_uri"))
        // the preview shows the picked picture (8 by 8 pixels)
        val shown = preview.findViewById<ImageView>(R.id.story_preview).drawable as BitmapDrawable
        assertEquals(8, shown.bitmap.width)
        send(main, preview)

        // Owner 100 has one story in the seeded data (the refused-file test asserts 1), so a count
        // of 2 means exactly one was added.
        assertTrue(AppDriver.waitUntil { servers.apiData().stories.count { it["owner_id"].asInt == 100 } == 2 })
        val story = servers.apiData().stories.last()
        // The uploaded byte count must equal the gallery file's length.
        assertEquals(main.contentResolver.openInputStream(picked)!!.use { it.readBytes().size }, servers.apiData().uploads.values.last().bytes.size)
        assertTrue(story["photo"].asJsonObject["sizes"].asJsonArray[0].asJsonObject["url"].asString.endsWith("/tempimg.png"))
        // the viewer opens on the new story
        val viewer = viewer(main)
        assertTrue(AppDriver.waitUntil { "Ivan" in dialogTexts(viewer) })
    }

    @Test
    fun aGalleryVideoIsUploadedAsTheAccountsVideoStory() {
        // Here the MediaStore authority is served by PhotoUploadTest.VideoGallery instead.
        Robolectric.setupContentProvider(PhotoUploadTest.VideoGallery::class.java, MediaStore.AUTHORITY)
        val main = AppStart.launchAndSignIn(servers)
        val picked = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")
        MediaScreens.clickRow(storiesPage(main), 1) // the new story cell
        lateinit var source: Dialog
        // The dialog is captured inside the wait, which lasts until the video option is actually
        // shown.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.also { source = it }?.findViewById<View>(R.id.gallery_pick_a_video)?.isShown == true })
        source.findViewById<View>(R.id.gallery_pick_a_video).performClick()
        val chooser = shadowOf(main).nextStartedActivityForResult
        // The chooser wraps the pick intent in EXTRA_INTENT; its type must accept any video.
        assertEquals("video/*", (chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.type)
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))

        // the clip, copied and "compressed" by the upload service, is the account's new video story
        assertTrue(AppDriver.waitUntil { servers.apiData().stories.count { it["owner_id"].asInt == 100 } == 2 })
        val story = servers.apiData().stories.last()
        assertEquals("video", story["type"].asString)
        // The stored upload, read as text, is the clip the VideoGallery provider serves.
        assertEquals("a clip of 1", String(servers.apiData().uploads.values.last().bytes))
        // The story's mp4_360 file name carries the _comp suffix.
        assertTrue(story["video"].asJsonObject["files"].asJsonObject["mp4_360"].asString.endsWith("/tempimg_comp.mp4"))
    }

    @Test
    fun aFileTheStoryServerRefusesMakesNoStoryAndAToastSaysSo() {
        Robolectric.setupContentProvider(PhotoUploadTest.Gallery::class.java, MediaStore.AUTHORITY)
        val main = AppStart.launchAndSignIn(servers)
        // a gallery entry whose file is no picture
        val picked = main.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "notes.png") })!!
        main.contentResolver.openOutputStream(picked)!!.use { it.write("not a picture".toByteArray()) }
        // Counted before sending, so the last check shows that no upload was stored.
        val uploads = servers.apiData().uploads.size
        send(main, previewFromGallery(main, picked))

        // a toast tells of the failed upload, and the upload's progress dialog is gone
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("UploadStoryService.uploadPhoto()") == true })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Owner 100 keeps just its one seeded story.
        assertEquals(1, servers.apiData().stories.count { it["owner_id"].asInt == 100 })
        assertEquals(uploads, servers.apiData().uploads.size)
    }

    @Test
    fun anOwnerHiddenFromStoriesIsShownAgainFromTheBanList() {
        val main = AppStart.launchAndSignIn(servers)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!.selectedItemId = R.id.navigation_profile
        AppDriver.waitUntil { true }
        // The profile is taken to be the first visible top-level fragment.
        val profile = (main as FragmentActivity).supportFragmentManager.fragments.first { it.isVisible }
        // Calls the fragment's option handler directly with a fake menu item instead of opening
        // its options menu.
        profile.onOptionsItemSelected(RoboMenuItem(R.id.more_menu_settings))
        val settings = AppStart.follow(main)
        click(settings, main.getString(R.string.settings_newsfeed))
        val newsfeedSettings = AppStart.follow(settings)
        click(newsfeedSettings, main.getString(R.string.stories_banned))
        val banList = AppStart.follow(newsfeedSettings)
        assertTrue(AppDriver.waitUntil { "Chloe Martin" in AppDriver.visibleTexts(banList) })

        var row: View? = viewWithText(banList.window.decorView, "Chloe Martin")
        // Climbs from the name's TextView through its parents until a view that holds an R.id.more
        // child, which is the row.
        while (row != null && row.findViewById<View>(R.id.more) == null) row = row.parent as? View
        row!!.findViewById<View>(R.id.more)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // For a banned owner the menu hides disable and offers enable.
        assertFalse(menu.menu.findItem(R.id.disable).isVisible)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.enable))

        assertTrue(AppDriver.waitUntil { "Chloe Martin" !in AppDriver.visibleTexts(banList) })
        // The server's storiesBanned list must be empty afterwards.
        assertTrue(servers.apiData().storiesBanned.isEmpty())
    }

    /**
     * Depth-first search for a shown TextView whose text equals the given text exactly, returning
     * the first match in child order, or null. A view that is not shown stops the search of its
     * whole subtree, since isShown is false for it and for everything under it.
     */
    private fun viewWithText(root: View, text: String): View? {
        if (!root.isShown) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Asserts that the text appears, using the text as the failure message, then taps the nearest
     * view at or above it that has a click listener; v!! throws if none has one.
     */
    private fun click(screen: Activity, text: String) {
        assertTrue(text, AppDriver.waitUntil { viewWithText(screen.window.decorView, text) != null })
        var v: View? = viewWithText(screen.window.decorView, text)
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }
}
