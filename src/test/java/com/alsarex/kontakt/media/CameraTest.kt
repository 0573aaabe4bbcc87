/*
 * Drives two camera flows end to end under Robolectric, each against a StubServers instance
 * started before the test and stopped with the app after it. deviceCamera prepares the device: a
 * MediaStore provider backed by PhotoUploadTest.Gallery, an activity that resolves
 * ACTION_IMAGE_CAPTURE, a granted CAMERA permission and an emptied FileProvider root cache. Each
 * test signs in, clicks through to the camera, and lets takePicture answer the capture request by
 * writing PNG bytes to the URI the app passed in EXTRA_OUTPUT. The test then compares those bytes
 * with what the servers recorded.
 */
package com.alsarex.kontakt.media

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.StoryAdapter
import com.alsarex.kontakt.messages.MessagesTest
import com.alsarex.kontakt.model.Story
import com.google.android.material.tabs.TabLayout
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** The camera where the app opens it: a story's photo taken with the device's camera app, kept in the gallery, previewed and uploaded; a photo taken on the attachment picker's camera tab, sent with a message. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CameraTest {

    /**
     * Set anew by startServers before each test; the tests read its apiData to see what the app
     * sent.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Collects fragments depth first, each fragment followed by its child fragments, so a tab
     * fragment nested inside another fragment can still be found by class name. A
     * non-FragmentActivity fails the cast with ClassCastException.
     */
    private fun fragments(activity: Activity): List<Fragment> {
        fun all(fs: List<Fragment>): List<Fragment> = fs.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all((activity as FragmentActivity).supportFragmentManager.fragments)
    }

    /** The device's gallery and camera app, and the camera permission the user allows. */
    private fun deviceCamera(): Application {
        // Registers PhotoUploadTest.Gallery under MediaStore.AUTHORITY, so MediaStore reads and
        // inserts made by the app reach that provider's DCIM folder, where the saved picture is
        // checked later.
        Robolectric.setupContentProvider(PhotoUploadTest.Gallery::class.java, MediaStore.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        // With this ResolveInfo, a package manager query for ACTION_IMAGE_CAPTURE finds a camera
        // activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "com.example.camera.Capture"; applicationInfo = app.applicationInfo }
        })
        // Grants CAMERA beforehand, so a CAMERA permission check made by the app passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // the file provider keeps its roots for the process; each test here has new app directories
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return app
    }

    /** Answers the camera app's start from [screen] with a picture written where it was asked to, as the camera app does; returns its bytes. */
    private fun takePicture(screen: Activity): ByteArray {
        // Takes the screen's latest start-for-result; if it is not the capture intent, the
        // assertion fails before anything is written.
        val capture = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The app picks where the picture goes through EXTRA_OUTPUT; if that extra is missing, the
        // !! throws here.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // A 20 by 20 pixel PNG. The gallery's own entries are 8 and 16 pixels square.
        val taken = PhotoUploadTest.Gallery.png(20)
        screen.contentResolver.openOutputStream(output)!!.use { it.write(taken) }
        // The result carries no data intent, so the picture exists only at the output URI the app
        // chose.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null)
        return taken
    }

    @Test
    fun aPhotoTakenWithTheCameraIsSavedToTheGalleryAndUploadedAsAStory() {
        val app = deviceCamera()
        val main = AppStart.launchAndSignIn(servers)
        val news = fragments(main).first { it.javaClass.name == "app.settings.NewsFragment" }
        AppDriver.waitUntil { news.view != null }
        // Switches the news pager to its second page, where the stories tab's grid lives.
        news.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        val grid = fragments(main).first { it.javaClass.name == "app.feed.StoriesTabFragment" }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the adapter holds a story of owner 102, so the grid is filled before row 1
        // is clicked.
        assertTrue(AppDriver.waitUntil { (grid.adapter as? StoryAdapter)?.items?.any { it is Story && it.owner_id == 102 } == true })
        MediaScreens.clickRow(grid, 1)
        // The dialog opened from the row offers photo_text; takePicture then asserts that this
        // click started the capture.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.photo_text).performClick()

        val taken = takePicture(main)
        // The screen started after the capture result carries, in photo_uri, the gallery entry of
        // the saved picture.
        val preview = AppStart.follow(main)
        val saved = preview.intent.getParcelableExtra<Uri>("photo_uri")!!
        // The picture was stored through MediaStore rather than left only at the capture URI: same
        // authority, same byte count as the one taken.
        assertEquals(MediaStore.AUTHORITY, saved.authority)
        assertEquals(taken.size, app.contentResolver.openInputStream(saved)!!.use { it.readBytes().size })
        preview.findViewById<View>(R.id.send_button).performClick()
        // Passes the preview's recorded result code and intent back to main by hand.
        shadowOf(main).receiveResult(preview.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        // Waits until the server holds two stories of owner 100, the id that PhotoUploadTest reads
        // as the signed-in user's.
        assertTrue(AppDriver.waitUntil { servers.apiData().stories.count { it["owner_id"].asInt == 100 } == 2 })
        // Only the size of the last upload is compared here; the message test below compares every
        // byte.
        assertEquals(taken.size, servers.apiData().uploads.values.last().bytes.size)
    }

    @Test
    fun aPhotoTakenOnTheAttachmentPickersCameraTabGoesOutWithTheMessage() {
        // The gallery provider, camera activity and permission are needed again; the returned
        // application is not used.
        deviceCamera()
        val main = AppStart.launchAndSignIn(servers)
        val conversations = MessagesTest.openConversations(main)
        conversations.getChildAt(0).findViewById<View>(R.id.dialog).performClick()
        val chat = AppStart.follow(main)
        // A line of the opened conversation must be visible before attaching, so the chat has
        // loaded.
        assertTrue(AppDriver.waitUntil { "I'll bring the tent." in AppDriver.visibleTexts(chat) })
        chat.findViewById<View>(R.id.attach_button).performClick()
        lateinit var picker: Dialog
        // Polls until the latest dialog has add_content_tabs with five tabs and keeps that dialog
        // in picker. A dialog with any other tab count keeps the wait going.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.also { picker = it }?.findViewById<TabLayout>(R.id.add_content_tabs)?.tabCount == 5 })
        // Index 4, the last of the five tabs, holds take_photo.
        picker.findViewById<TabLayout>(R.id.add_content_tabs).getTabAt(4)!!.select()
        assertTrue(AppDriver.waitUntil { picker.findViewById<View>(R.id.take_photo)?.isShown == true })
        picker.findViewById<View>(R.id.take_photo).performClick()
        // In this flow the capture is started from the chat activity, not from main.
        val taken = takePicture(chat)
        picker.dismiss()
        chat.findViewById<View>(R.id.send_button).performClick()

        // the group chat's new message holds the photo made from the taken picture
        assertTrue(AppDriver.waitUntil { servers.apiData().messages.last().let { it["from_id"].asInt == 100 && it.has("attachments") && it["attachments"].asJsonArray.size() == 1 } })
        // The last message is read only after the wait has seen one from 100 with exactly one
        // attachment.
        val sent = servers.apiData().messages.last()
        assertEquals(2000000001L, sent["peer_id"].asLong)
        val photo = sent["attachments"].asJsonArray[0].asJsonObject.getAsJsonObject("photo")
        val upload = servers.apiData().uploads.values.last()
        // The photo's first size URL must equal the last upload's URL, which ties the attachment
        // to those bytes.
        assertEquals(upload.url, photo.getAsJsonArray("sizes")[0].asJsonObject["url"].asString)
        // Every byte must match, so the uploaded file is the picture exactly as taken.
        assertArrayEquals(taken, upload.bytes)
    }
}
