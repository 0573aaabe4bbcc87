package com.alsarex.kontakt.media

import android.Manifest
import android.app.Activity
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
import com.alsarex.kontakt.model.Story
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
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

/** The camera where the app opens it: a story's photo taken with the device's camera app, kept in the gallery, previewed and uploaded. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CameraTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    private fun fragments(activity: Activity): List<Fragment> {
        fun all(fs: List<Fragment>): List<Fragment> = fs.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all((activity as FragmentActivity).supportFragmentManager.fragments)
    }

    @Test
    fun aPhotoTakenWithTheCameraIsSavedToTheGalleryAndUploadedAsAStory() {
        Robolectric.setupContentProvider(PhotoUploadTest.Gallery::class.java, MediaStore.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        // the device's camera app, and the camera permission the user allows
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "com.example.camera.Capture"; applicationInfo = app.applicationInfo }
        })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // the file provider keeps its roots for the process; each test here has new app directories
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

        val main = AppStart.launchAndSignIn(servers)
        val news = fragments(main).first { it.javaClass.name == "app.settings.NewsFragment" }
        AppDriver.waitUntil { news.view != null }
        news.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        val grid = fragments(main).first { it.javaClass.name == "app.feed.StoriesTabFragment" }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(AppDriver.waitUntil { (grid.adapter as? StoryAdapter)?.items?.any { it is Story && it.owner_id == 102 } == true })
        MediaScreens.clickRow(grid, 1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.photo_text).performClick()

        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val taken = PhotoUploadTest.Gallery.png(20)
        app.contentResolver.openOutputStream(output)!!.use { it.write(taken) }
        val written = app.contentResolver.openInputStream(output)!!.use { it.readBytes().size }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)

        val preview = AppStart.follow(main)
        val saved = preview.intent.getParcelableExtra<Uri>("photo_uri")!!
        assertEquals(MediaStore.AUTHORITY, saved.authority)
        assertEquals("camera file $written", taken.size, app.contentResolver.openInputStream(saved)!!.use { it.readBytes().size })
        preview.findViewById<View>(R.id.send_button).performClick()
        shadowOf(main).receiveResult(preview.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        assertTrue(AppDriver.waitUntil { servers.apiData().stories.count { it["owner_id"].asInt == 100 } == 2 })
        assertEquals(taken.size, servers.apiData().uploads.values.last().bytes.size)
    }
}
