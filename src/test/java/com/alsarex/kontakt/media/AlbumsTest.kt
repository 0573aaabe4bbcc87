/*
 * Walks the user objects screen's Albums tab down to an album, its photo grid and the photo
 * viewer. It then drives the viewer's buttons and options menu, checking both the screen and the
 * stub API server's albums, photos, comments and reports. openAlbums reaches the tab either from
 * the drawer's Photos, for the account, or through annasObjects, from another user's photos
 * counter. openViewer then opens one album and its first photo, and photoMenu fires a single item
 * of the viewer's popup menu. AppStart.follow picks up each new activity a click opens, and
 * AppDriver.waitUntil waits for anything loaded or sent in the background.
 */
package com.alsarex.kontakt.media

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.settings.PhotoViewerFragment
import app.tabs.AlbumsTabFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast

/** The account's albums from the drawer's Photos, an album's photos and the photo viewer; another user's photos in the viewer. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AlbumsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /** Drawer, Photos (or [objects], another's), the Albums tab: the user objects screen on its albums list. */
    private fun openAlbums(objects: Activity = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Photos")): Pair<Activity, RecyclerView> {
        // The Albums tab is the third tab, and selecting it loads the list, whose first entry
        // reads "All photos".
        objects.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        assertTrue(AppDriver.waitUntil { "All photos" in AppDriver.visibleTexts(objects) })
        // The tab's fragment sits among the child fragments of the activity's first fragment;
        // first throws if it is not there.
        val tab = (objects as FragmentActivity).supportFragmentManager.fragments[0]
            .childFragmentManager.fragments.first { it is AlbumsTabFragment }
        return objects to tab.requireView().findViewById(R.id.recyclerView)
    }

    /** The seeded album "Summer trip" (after all photos, profile and wall photos; or the album at [row]) and its newest photo in the viewer. */
    private fun openViewer(objects: Activity, albums: RecyclerView, row: Int = 3): Pair<Activity, PhotoViewerFragment> {
        // Row 3 skips the three fixed entries that come before the seeded album. Another user's
        // screen passes 0 to open their all-photos entry instead.
        MediaScreens.clickRow(albums, row)
        val album = AppStart.follow(objects)
        val photos = album.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the grid's adapter holds more than one item before clicking into it.
        assertTrue(AppDriver.waitUntil { (photos.adapter?.itemCount ?: 0) > 1 })
        MediaScreens.clickRow(photos, 0)
        // The photos sit inside the first item's R.id.layout group, and clicking that group's
        // first child, the newest photo, opens the viewer.
        photos.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ViewGroup>(R.id.layout).getChildAt(0).performClick()
        lateinit var viewer: PhotoViewerFragment
        // The viewer is a fragment found among the child fragments of the album screen's first
        // fragment. viewer is assigned inside the wait and read only after the wait succeeds.
        assertTrue(AppDriver.waitUntil {
            (album as FragmentActivity).supportFragmentManager.fragments[0].childFragmentManager.fragments
                .filterIsInstance<PhotoViewerFragment>().firstOrNull()?.also { viewer = it } != null
        })
        return album to viewer
    }

    private fun photoMenu(viewer: PhotoViewerFragment, item: Int) {
        // Opens the options popup from the viewer's dialog, then calls the shadow's click listener
        // with the item directly, as a tap on that item would.
        viewer.dialog!!.findViewById<android.view.View>(R.id.options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    @Test
    fun theAccountsAlbumsLeadToAnAlbumsPhotosAndTheViewerLikesAndSaves() {
        val (objects, albums) = openAlbums()
        // all photos (4), profile photos (1), wall photos (1), the seeded album with its 2 photos
        val texts = AppDriver.visibleTexts(objects)
        // The albums follow the profile counters, so the list is read from just after "Followers".
        // Each count is shown with a space on either side, followed by its album's title.
        assertEquals(listOf(" 4 ", "All photos", " 1 ", "Profile photos"), texts.subList(texts.indexOf("Followers") + 1, texts.size).take(4))

        val (album, viewer) = openViewer(objects, albums)
        assertTrue("Summer trip" in AppDriver.visibleTexts(album))
        // The viewer shows the album title, the photo's position among the album's 2 photos and
        // the photo's description.
        assertEquals(listOf("Summer trip", "1 of 2", "Pine forest"), dialogTexts(viewer))

        viewer.dialog!!.findViewById<android.view.View>(R.id.like_button).performClick()
        assertTrue(AppDriver.waitUntil { "1" in dialogTexts(viewer) })
        // The like must be recorded on the server for photo 4, the photo shown.
        assertEquals(1, servers.apiData().photos.first { it["id"].asInt == 4 }["likes"].asJsonObject["user_likes"].asInt)

        photoMenu(viewer, R.id.action_save)

        // Saving reports the saved file's name in a toast.
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast()?.endsWith("p100_4.png") == true })
    }

    /** Friends tab, Anna's profile, her photos counter: the user objects screen of Anna. */
    private fun annasObjects(): Activity {
        val main = AppStart.launchAndSignIn(servers)
        // Switching the bottom navigation to Friends loads the friends list.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_friends
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(main) })
        tap(main, "Anna Smirnova")
        val profile = AppStart.follow(main)
        // Waits for the profile's photos counter, whose tap opens that user's objects screen.
        assertTrue(AppDriver.waitUntil { "2 PHOTOS" in AppDriver.visibleTexts(profile) })
        tap(profile, "2 PHOTOS")
        return AppStart.follow(profile)
    }

    private fun tap(screen: Activity, text: String) {
        val found = ArrayList<View>()
        // Collects the views whose text contains the given text, ignoring case, as
        // View.FIND_VIEWS_WITH_TEXT matches.
        screen.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // Takes the first visible match; first throws if none is shown.
        var v: View? = found.first { it.isShown }
        // The text view itself may not be clickable, so this climbs to the nearest ancestor with a
        // click listener. The !! below fails if no ancestor has one.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    @Test
    fun aPhotosCommentsOpenFromTheViewerAndTakeANewOne() {
        // Seeds a comment on photo 4 before sign-in, so the post screen has one to show when it
        // loads.
        servers.apiData().photoComments.add(JsonObject().apply {
            addProperty("id", 1); addProperty("owner_id", 100); addProperty("photo_id", 4)
            addProperty("from_id", 101); addProperty("date", 1700005000); addProperty("text", "Such tall pines!")
        })
        val (objects, albums) = openAlbums()
        val (album, viewer) = openViewer(objects, albums)
        viewer.dialog!!.findViewById<View>(R.id.comments_button).performClick()
        val post = AppStart.follow(album)
        assertTrue(post is PostActivity)
        val list = post.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolls to the last item first, because the comments checked here sit at the end of the
        // list and only laid-out views count as visible.
        val shows = { text: String -> list.scrollToPosition(list.adapter!!.itemCount - 1); text in AppDriver.visibleTexts(post) }
        assertTrue(AppDriver.waitUntil { shows("Such tall pines!") })

        post.findViewById<EditText>(R.id.input_edit_text).setText("Taken at dawn")
        post.findViewById<View>(R.id.send_button).performClick()
        // Sending is asynchronous, so the server is polled until the comment appears.
        assertTrue(AppDriver.waitUntil { servers.apiData().photoComments.any { it["text"].asString == "Taken at dawn" } })
        val sent = servers.apiData().photoComments.last()
        // The new comment belongs to photo 4 of owner 100 and comes from the signed-in account.
        assertEquals(listOf(100L, 4L, servers.userId().toLong()), listOf("owner_id", "photo_id", "from_id").map { sent[it].asLong })
        assertTrue(AppDriver.waitUntil { shows("Taken at dawn") })
    }

    @Test
    fun theViewerMakesTheAccountsPhotoItsAlbumsCover() {
        val (objects, albums) = openAlbums()
        val (_, viewer) = openViewer(objects, albums)
        photoMenu(viewer, R.id.action_make_cover)

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Album cover changed" })
        // The server's album with id 1 now has photo 4 as its cover.
        assertEquals(4, servers.apiData().albums.first { it["id"].asInt == 1 }["cover_id"].asInt)
    }

    @Test
    fun anotherUsersPhotoIsSavedAmongTheAccountsSavedPhotos() {
        // The same tab as before, reached through the other user's photos counter instead of the
        // drawer.
        val (objects, albums) = openAlbums(annasObjects())
        // Anna's all photos, the newest in the viewer
        val (_, viewer) = openViewer(objects, albums, 0)
        photoMenu(viewer, R.id.action_save_to_album)

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Photo saved" })
        val saved = servers.apiData().photos.last()
        // The copy is the last photo added on the server, stored under owner 100 in album -15.
        assertEquals(listOf(100, -15), listOf(saved["owner_id"].asInt, saved["album_id"].asInt))
    }

    @Test
    fun anotherUsersPhotoIsReportedFromTheViewer() {
        val (objects, albums) = openAlbums(annasObjects())
        val (_, viewer) = openViewer(objects, albums, 0)
        photoMenu(viewer, R.id.action_complain_spam)

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Report" })
        val report = servers.apiData().reports.single()
        // The report names the item by type, owner and id, all as strings.
        assertEquals(listOf("photo", "101", "11"), listOf(report["type"].asString, report["owner_id"].asString, report["item_id"].asString))
    }

    @Test
    fun theViewerDeletesTheAccountsPhotoAfterConfirmation() {
        val (objects, albums) = openAlbums()
        val (_, viewer) = openViewer(objects, albums)
        photoMenu(viewer, R.id.action_photo_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The confirmation dialog's positive button sends the delete request, after which photo 4
        // is gone from the server.
        assertTrue(AppDriver.waitUntil { servers.apiData().photos.none { it["id"].asInt == 4 } })
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Photo deleted" })
    }

    @Test
    fun aNewAlbumFromTheAlbumsMenuIsCreatedAndOpenedThenRenamed() {
        val (objects, _) = openAlbums()
        // The Albums menu's add item opens the new-album form as a new activity.
        shadowOf(objects).clickMenuItem(R.id.action_add)
        val form = AppStart.follow(objects)
        form.findViewById<EditText>(R.id.album_name_edit).setText("Winter")
        shadowOf(form).clickMenuItem(R.id.action_save)

        // The form closes once the album has been created.
        assertTrue(AppDriver.waitUntil { form.isFinishing })
        assertEquals("Winter", servers.apiData().albums.last()["title"].asString)
        // Closing the form opens the new album.
        val album = AppStart.follow(form)
        assertTrue(AppDriver.waitUntil { "Winter" in AppDriver.visibleTexts(album) })

        shadowOf(album).clickMenuItem(R.id.action_edit_album)
        val edit = AppStart.follow(album)
        // The edit form is prefilled with the current name.
        assertEquals("Winter", edit.findViewById<EditText>(R.id.album_name_edit).text.toString())
        edit.findViewById<EditText>(R.id.album_name_edit).setText("Winter walks")
        shadowOf(edit).clickMenuItem(R.id.action_save)
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Album renamed" })
        // The rename changes the same last album instead of adding a new one.
        assertEquals("Winter walks", servers.apiData().albums.last()["title"].asString)
    }

    @Test
    fun aOneLetterAlbumNameIsRefusedWithoutARequest() {
        val (objects, _) = openAlbums()
        shadowOf(objects).clickMenuItem(R.id.action_add)
        val form = AppStart.follow(objects)
        form.findViewById<EditText>(R.id.album_name_edit).setText("W")
        shadowOf(form).clickMenuItem(R.id.action_save)

        // Read at once, without waiting, because the too-short name is refused on the spot.
        assertEquals("The album name is too short", ShadowToast.getTextOfLatestToast())
        // Only the seeded album remains, so no create request reached the server.
        assertEquals(1, servers.apiData().albums.size)
    }
}
