/*
 * Exercises photo uploads against StubServers through its own MediaStore provider, Gallery,
 * registered under MediaStore.AUTHORITY. Gallery serves its names as ids 1 to n, writes each file
 * into a DCIM folder the first time it is read, and adds new entries through insert; VideoGallery
 * changes only the names. Tests open the seeded album through the drawer (openAlbum) or the
 * profile cover (chooseProfilePhoto), answer the app's picker or chooser, and pass results back to
 * the calling activity by hand. They then check the photos, users and uploads the servers
 * recorded, and the toasts or dialogs shown. CameraTest reuses Gallery and its png helper.
 */
package com.alsarex.kontakt.media

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.settings.PhotoViewerFragment
import app.tabs.AlbumsTabFragment
import com.alsarex.kontakt.dialogs.RecyclerBottomSheetDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.alsarex.kontakt.R
import com.quavito.flexinput.model.Attachment
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Photos from the device's gallery uploaded into an album, a photo moved to another album, a new profile photo. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PhotoUploadTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /** The device's gallery as MediaStore serves it: two pictures, newest first; a new one is added by insert and written through openFile.
     *  Its files stand in a folder of their own, as on a device (the app copies picked files into its cache folder under their names). */
    open class Gallery : ContentProvider() {
        // Index i holds id i + 1, so id 1 is beach.png. Subclasses replace the list, and insert
        // appends to it.
        protected open val names = mutableListOf("beach.png", "harbour.png")
        // Whether an entry is a video is decided only by the .mp4 ending of its name.
        private fun video(id: Long) = names[id.toInt() - 1].endsWith(".mp4")
        // Creates DCIM under the provider context's filesDir on each call, so the gallery's files
        // sit in a folder of their own.
        private fun path(name: String) = File(File(context!!.filesDir, "DCIM").apply { mkdirs() }, name)
        // Writes each file once, lazily. A video gets a short text; a picture gets a PNG that is 8
        // times its id pixels square (id 2 gives 16 by 16). A file that already exists, such as an
        // empty one made by insert, is never rewritten. An id past the list's end throws
        // IndexOutOfBoundsException.
        private fun file(id: Long) = path(names[id.toInt() - 1]).apply { if (!exists()) writeBytes(if (video(id)) "a clip of $id".toByteArray() else png(8 * id.toInt())) }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // With no projection, only _ID and DISPLAY_NAME are returned.
            val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
            val cursor = MatrixCursor(columns)
            // A URI that ends in a number asks for that one id, for example .../2 gives only row
            // 2, and an unknown id gives an empty cursor. Any other URI lists ids 1 to n in order.
            val only = uri.lastPathSegment?.toLongOrNull()
            // Each row is built column by column in the projection's order; a column not handled
            // below gets null.
            for (id in (1L..names.size).filter { only == null || it == only }) cursor.addRow(columns.map { c ->
                when (c) {
                    MediaStore.MediaColumns._ID -> id
                    MediaStore.Files.FileColumns.MEDIA_TYPE -> if (video(id)) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    MediaStore.MediaColumns.DISPLAY_NAME -> names[id.toInt() - 1]
                    // Reading SIZE calls file, which creates the file if it is missing.
                    MediaStore.MediaColumns.SIZE -> file(id).length()
                    MediaStore.MediaColumns.MIME_TYPE -> if (video(id)) "video/mp4" else "image/png"
                    else -> null
                }
            })
            return cursor
        }
        override fun getType(uri: Uri) = "image/png"
        // Robolectric's legacy graphics have no ImageDecoder for a file descriptor on SDK 35 (nCreate(fd, length, ...)
        // is unshadowed: ImageView.setImageURI throws), so this gallery offers no typed (image/*) stream; the
        // decoder then reads the plain stream, as reads and uploads do.
        override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: android.os.Bundle?): AssetFileDescriptor =
            if (mimeTypeFilter.startsWith("image/")) throw java.io.FileNotFoundException("no preview stream")
            else super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        // Wraps openFile with an unknown length, so asset reads and writes reach the same DCIM
        // file.
        override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor =
            AssetFileDescriptor(openFile(uri, mode), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
        // The id is the URI's last segment, and a non-numeric one throws NumberFormatException.
        // The mode string is parsed, so a write mode opens the file for writing; notAPicture fills
        // its entry this way.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri.lastPathSegment!!.toLong()), ParcelFileDescriptor.parseMode(mode))
        // Appends the display name and creates an empty file, then returns the collection URI with
        // the new 1-based id: a third entry gives .../3. A null values argument throws.
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            path(names.last()).writeBytes(ByteArray(0))
            return Uri.withAppendedPath(uri, names.size.toString())
        }
        // Delete and update change nothing and report 0 rows.
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /** A picture of [size] by [size] pixels, as a PNG file holds it. */
            fun png(size: Int): ByteArray = java.io.ByteArrayOutputStream().also {
                // Compresses a blank ARGB_8888 bitmap; PNG is lossless, so the quality of 100 has
                // no effect.
                android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
        }
    }

    /** The gallery with a video, newest of all, and a picture. */
    class VideoGallery : Gallery() { override val names = mutableListOf("clip.mp4", "harbour.png") }

    /** A gallery entry whose file is no picture. */
    private fun notAPicture(context: android.content.Context): Uri =
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "notes.png") })!!
            .also { uri -> context.contentResolver.openOutputStream(uri)!!.use { it.write("not a picture".toByteArray()) } }

    /** Drawer, Photos, Albums, the seeded album "Summer trip". */
    private fun openAlbum(): Activity {
        // Photos opens from the drawer; its third tab (index 2) lists the albums.
        val objects = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Photos")
        objects.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        assertTrue(AppDriver.waitUntil { "All photos" in AppDriver.visibleTexts(objects) })
        // The albums tab is looked up among the child fragments of the activity's first fragment.
        val tab = (objects as FragmentActivity).supportFragmentManager.fragments[0]
            .childFragmentManager.fragments.first { it is AlbumsTabFragment }
        // Row 3 of the albums list is the album that the server checks call album_id 1.
        MediaScreens.clickRow(tab.requireView().findViewById(R.id.recyclerView), 3)
        val album = AppStart.follow(objects)
        // Returns only once the album's list holds more than one item.
        assertTrue(AppDriver.waitUntil { (album.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) > 1 })
        return album
    }

    @Test
    fun photosChosenFromTheDevicesGalleryAreUploadedIntoTheAlbum() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val album = openAlbum()
        shadowOf(album).clickMenuItem(R.id.action_add_photo)
        MediaScreens.clickPopupItem("Add from device")

        val picker = AppStart.follow(album)
        val grid = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // The grid shows the gallery's two pictures.
        assertTrue(AppDriver.waitUntil { grid.adapter?.itemCount == 2 })
        MediaScreens.clickRow(grid, 0)
        // Both rows are selected before OK.
        MediaScreens.clickRow(grid, 1)
        shadowOf(picker).clickMenuItem(R.id.action_ok)
        // OK finishes the picker at once; its result is then passed to the album by hand.
        assertTrue(picker.isFinishing)
        shadowOf(album).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // Album 1 reaches four photos: the two it already had (the refusal test below checks 2)
        // plus the two uploaded.
        assertTrue(AppDriver.waitUntil { servers.apiData().photos.count { it["album_id"].asInt == 1 } == 4 })
        val uploaded = servers.apiData().photos.takeLast(2)
        assertEquals(listOf(100, 100), uploaded.map { it["owner_id"].asInt })
        // The file names in the URLs are sorted before comparing, so the order in which the two
        // uploads arrive does not matter.
        assertEquals(listOf("beach.png", "harbour.png"), uploaded.map { it["sizes"].asJsonArray[0].asJsonObject["url"].asString.substringAfterLast('/') }.sorted())
        // the album shows its four photos again
        assertTrue(AppDriver.waitUntil { (album.findViewById<RecyclerView>(R.id.recyclerView).adapter as PhotosAdapter).items.size == 4 })
    }

    @Test
    fun aFileTheAlbumsServerRefusesAddsNoPhotoAndAToastSaysSo() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val album = openAlbum()
        // Inserted after the two seeded entries, it becomes id 3, and the wait below expects three
        // grid items.
        val picked = notAPicture(album)
        shadowOf(album).clickMenuItem(R.id.action_add_photo)
        MediaScreens.clickPopupItem("Add from device")
        val picker = AppStart.follow(album)
        val grid = picker.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(AppDriver.waitUntil { grid.adapter?.itemCount == 3 })
        // Reads the adapter's private items field by reflection and picks the row whose Attachment
        // URI is the inserted one, instead of assuming its position.
        val items = grid.adapter!!.javaClass.getDeclaredField("items").apply { isAccessible = true }.get(grid.adapter) as List<*>
        MediaScreens.clickRow(grid, items.indexOfFirst { (it as Attachment<*>).uri == picked })
        shadowOf(picker).clickMenuItem(R.id.action_ok)
        shadowOf(album).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // the upload's progress dialog closes on a toast with the error (the SDK's: it reads the server's "error" as an object)
        assertTrue(AppDriver.waitUntil { ShadowToast.getLatestToast() != null })
        // The progress dialog must be closed once the toast appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Album 1 still holds its two photos.
        assertEquals(2, servers.apiData().photos.count { it["album_id"].asInt == 1 })
    }

    @Test
    fun theViewerMovesAPhotoToAnotherAlbum() {
        val album = openAlbum()
        // an album the account made on another device
        servers.apiData().albums.add(JsonObject().apply {
            addProperty("id", 2); addProperty("owner_id", 100); addProperty("title", "Forests")
            addProperty("description", ""); addProperty("created", 1697000000); addProperty("updated", 1697000000)
        })
        val photos = album.findViewById<RecyclerView>(R.id.recyclerView)
        MediaScreens.clickRow(photos, 0)
        // The first click selects row 0; the click on the first child of the row's layout opens
        // the PhotoViewerFragment waited for next.
        photos.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ViewGroup>(R.id.layout).getChildAt(0).performClick()
        lateinit var viewer: PhotoViewerFragment
        assertTrue(AppDriver.waitUntil {
            (album as FragmentActivity).supportFragmentManager.fragments[0].childFragmentManager.fragments
                .filterIsInstance<PhotoViewerFragment>().firstOrNull()?.also { viewer = it } != null
        })
        // The viewer draws in its own dialog, so options is looked up there.
        viewer.dialog!!.findViewById<android.view.View>(R.id.options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_move_to_another_album))

        val choose = AppStart.follow(album)
        assertTrue(AppDriver.waitUntil { "Forests" in AppDriver.visibleTexts(choose) })
        val albums = choose.findViewById<RecyclerView>(R.id.recyclerView)
        (0 until albums.childCount).map { albums.getChildAt(it) }.first { "Forests" in MediaScreens.texts(it) }.performClick()
        // Choosing an album finishes the chooser; its result is passed back to the album by hand.
        assertTrue(AppDriver.waitUntil { choose.isFinishing })
        shadowOf(album).receiveResult(choose.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)

        // Photo 4, the one the viewer showed, must now be in album 2.
        assertTrue(AppDriver.waitUntil { servers.apiData().photos.first { it["id"].asInt == 4 }["album_id"].asInt == 2 })
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Photos moved" })
    }

    /** The profile tab's cover, the sheet's first row (a new photo), the chooser answered with [picked]. */
    private fun chooseProfilePhoto(main: Activity, picked: Uri) {
        // Selecting the profile item shows the profile, which must show "Writing stubs" before the
        // cover is clicked.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        assertTrue(AppDriver.waitUntil { "Writing stubs" in AppDriver.visibleTexts(main) })
        main.findViewById<android.view.View>(R.id.cover).performClick()
        lateinit var sheet: RecyclerBottomSheetDialog
        assertTrue(AppDriver.waitUntil {
            (main as FragmentActivity).supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<RecyclerBottomSheetDialog>().firstOrNull()?.also { sheet = it } != null
        })
        // Row 0 of the sheet's menuList asks for a new photo.
        MediaScreens.clickRow(sheet.dialog!!.findViewById(R.id.menuList), 0)
        val chooser = shadowOf(main).nextStartedActivityForResult
        // The request is wrapped in ACTION_CHOOSER; the answer's data is the picked URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    @Test
    fun aPictureChosenForTheProfilePhotoBecomesTheAccountsPhoto() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val main = AppStart.launchAndSignIn(servers)
        // Gallery id 2 is harbour.png, a 16 by 16 PNG.
        val picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")
        chooseProfilePhoto(main, picked)

        // The account starts with photo_id 100_1; the wait ends once that value changes.
        assertTrue(AppDriver.waitUntil { servers.apiData().users[100L]!!["photo_id"].asString != "100_1" })
        val photo = servers.apiData().photos.last()
        assertEquals(-6, photo["album_id"].asInt)
        // The new photo_id is the owner id and the new photo's id joined by an underscore.
        assertEquals("100_" + photo["id"].asInt, servers.apiData().users[100L]!!["photo_id"].asString)
        // The upload's byte count must equal that of the file read through the same URI.
        assertEquals(main.contentResolver.openInputStream(picked)!!.use { it.readBytes().size }, servers.apiData().uploads.values.last().bytes.size)
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Photo uploaded" })
    }

    @Test
    fun aFileTheProfilePhotoServerRefusesKeepsTheOldPhotoAndADialogSaysWhy() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val main = AppStart.launchAndSignIn(servers)
        val picked = notAPicture(main)
        // The photo count before the attempt, to show the refusal adds none.
        val photos = servers.apiData().photos.size
        chooseProfilePhoto(main, picked)

        // a dialog names the formats that the profile photo takes
        val formats = main.getString(R.string.avatar_supported_formats)
        // Waits for a visible dialog whose texts include the avatar_supported_formats string.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && formats in MediaScreens.texts(it.window!!.decorView) } == true })
        assertEquals("100_1", servers.apiData().users[100L]!!["photo_id"].asString)
        // The profile photo and the photo count are both unchanged.
        assertEquals(photos, servers.apiData().photos.size)
    }
}
