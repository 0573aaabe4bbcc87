package com.alsarex.kontakt.media

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import android.widget.EditText
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.google.android.material.tabs.TabLayout
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowPopupMenu

/** The drawer's Documents: the account's documents by type, their search, opening one. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DocsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theDocumentsScreenListsTheAccountsDocumentsByType() {
        val docs = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Documents")
        assertTrue(AppDriver.waitUntil { "Annual report.pdf" in AppDriver.visibleTexts(docs) })
        assertTrue("Holiday photos.zip" in AppDriver.visibleTexts(docs))
        assertFalse("Annual plan.pdf" in AppDriver.visibleTexts(docs))

        docs.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select() // archives
        val pager = docs.findViewById<ViewPager>(R.id.viewpager)
        val archives = (pager.adapter as FragmentPagerAdapter).getItem(2).requireView()
        assertTrue(AppDriver.waitUntil { "Holiday photos.zip" in MediaScreens.texts(archives) })
        assertFalse("Annual report.pdf" in MediaScreens.texts(archives))
    }

    @Test
    fun aSearchFindsOwnAndOthersDocumentsAndOpensOne() {
        val docs = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Documents")
        shadowOf(docs).clickMenuItem(R.id.action_search)
        val search = AppStart.follow(docs)
        search.findViewById<EditText>(R.id.search_view).setText("annual")
        assertTrue(AppDriver.waitUntil { "Annual plan.pdf" in AppDriver.visibleTexts(search) })
        assertTrue("Annual report.pdf" in AppDriver.visibleTexts(search))
        assertFalse("Holiday photos.zip" in AppDriver.visibleTexts(search))

        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        MediaScreens.clickRow(list, 0, R.id.doc)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.more_menu_open_browser))
        val opened = shadowOf(search).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://docs.example/d100_1/Annual%20report.pdf", opened.dataString)
    }

    @Test
    fun aFilePickedFromTheDocumentsMenuIsUploadedThroughTheServiceAndListed() {
        val docs = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Documents")
        assertTrue(AppDriver.waitUntil { "Annual report.pdf" in AppDriver.visibleTexts(docs) })
        shadowOf(docs).clickMenuItem(R.id.action_add)
        val picker = shadowOf(docs).nextStartedActivityForResult
        // the device's document picker hands back a content URI, here the app's own file provider's
        val file = File(docs.filesDir, "notes.txt").apply { writeText("Shopping list") }
        val picked = FileProvider.getUriForFile(docs, "com.alsarex.kontakt.fileprovider", file)
        shadowOf(docs).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))

        assertTrue(AppDriver.waitUntil { servers.apiData().docs.any { it["title"].asString == "notes.txt" } })
        val saved = servers.apiData().docs.last()
        assertEquals(13, saved["size"].asInt)
        assertEquals(1, saved["type"].asInt)
        assertTrue(AppDriver.waitUntil { "notes.txt" in AppDriver.visibleTexts(docs) })
    }
}
