/*
 * Covers the Documents screen opened from the drawer: listing by type, search across accounts,
 * opening in a browser, uploading, renaming and copying. Each result is checked against what
 * StubServers recorded and what the screen shows. Each test signs in, opens the screen with
 * MediaScreens.fromDrawer and, in most tests, waits for a known title before acting. Row actions
 * open a popup menu whose click listener is called directly, through pickFromMenu or inline.
 * pickFile answers the app's file request with a FileProvider URI to a file written into the app's
 * files folder.
 */
package com.alsarex.kontakt.media

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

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
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(docs).containsAll(listOf("Annual report.pdf", "Holiday photos.zip")) })
        // Annual plan.pdf is the document that another test finds through search and copies to the
        // account, so the account's own list must not show it.
        assertFalse("Annual plan.pdf" in AppDriver.visibleTexts(docs))

        docs.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select() // archives
        val pager = docs.findViewById<ViewPager>(R.id.viewpager)
        val archives = (pager.adapter as FragmentPagerAdapter).getItem(2).requireView()
        assertTrue(AppDriver.waitUntil { "Holiday photos.zip" in MediaScreens.texts(archives) })
        // The archives page is filtered by type, so the PDF must be absent there.
        assertFalse("Annual report.pdf" in MediaScreens.texts(archives))
    }

    @Test
    fun aSearchFindsOwnAndOthersDocumentsAndOpensOne() {
        val docs = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Documents")
        shadowOf(docs).clickMenuItem(R.id.action_search)
        val search = AppStart.follow(docs)
        // The lowercase query must still find titles that start with "Annual", so the search
        // ignores case.
        search.findViewById<EditText>(R.id.search_view).setText("annual")
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(search).containsAll(listOf("Annual plan.pdf", "Annual report.pdf")) })
        assertFalse("Holiday photos.zip" in AppDriver.visibleTexts(search))

        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Clicks the row's doc view, not the whole row; that click opens the popup menu read next.
        MediaScreens.clickRow(list, 0, R.id.doc)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.more_menu_open_browser))
        val opened = shadowOf(search).nextStartedActivity
        // Opening in the browser starts ACTION_VIEW with the document's URL, with the space in its
        // title percent-encoded.
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://docs.example/d100_1/Annual%20report.pdf", opened.dataString)
    }

    @Test
    fun aFilePickedFromTheDocumentsMenuIsUploadedThroughTheServiceAndListed() {
        val docs = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Documents")
        assertTrue(AppDriver.waitUntil { "Annual report.pdf" in AppDriver.visibleTexts(docs) })
        // "Shopping list" is 13 bytes in UTF-8 (8 + 1 + 4), which the server must record as the
        // size.
        pickFile(docs, "notes.txt", "Shopping list")

        assertTrue(AppDriver.waitUntil { servers.apiData().docs.any { it["title"].asString == "notes.txt" } })
        val saved = servers.apiData().docs.last()
        assertEquals(13, saved["size"].asInt)
        assertEquals(1, saved["type"].asInt)
        assertTrue(AppDriver.waitUntil { "notes.txt" in AppDriver.visibleTexts(docs) })
    }

    @Test
    fun anEmptyFileTheDocumentsServerRefusesIsNotListedAndAToastSaysSo() {
        val docs = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Documents")
        assertTrue(AppDriver.waitUntil { "Annual report.pdf" in AppDriver.visibleTexts(docs) })
        // The count is taken before the pick, so the refusal can be shown to have added nothing.
        val count = servers.apiData().docs.size
        // An empty text gives a zero-byte file.
        pickFile(docs, "empty.txt", "")

        // The toast must carry the app's error_cant_select_file string.
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == docs.getString(R.string.error_cant_select_file) })
        assertEquals(count, servers.apiData().docs.size)
        assertFalse("empty.txt" in AppDriver.visibleTexts(docs))
    }

    /** The documents menu's Add, and the device's document picker handing back the file [name] holding [text]. */
    private fun pickFile(docs: Activity, name: String, text: String) {
        // Add starts the picker for a result; that request is answered below.
        shadowOf(docs).clickMenuItem(R.id.action_add)
        val picker = shadowOf(docs).nextStartedActivityForResult
        // the picker hands back a content URI, here the app's own file provider's (its roots kept from earlier tests cleared)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The file must sit under a root configured for the authority
        // com.alsarex.kontakt.fileprovider, otherwise getUriForFile throws
        // IllegalArgumentException.
        val file = File(docs.filesDir, name).apply { writeText(text) }
        val picked = FileProvider.getUriForFile(docs, "com.alsarex.kontakt.fileprovider", file)
        // RESULT_OK with the URI as data, the shape of a document picker's answer.
        shadowOf(docs).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    /** The position of the shown row of [list] that holds [title]. */
    private fun rowOf(list: RecyclerView, title: String): Int =
        (0 until list.adapter!!.itemCount).first { list.findViewHolderForAdapterPosition(it)?.let { h -> title in MediaScreens.texts(h.itemView) } == true }

    /**
     * Calls the latest popup menu's listener with the item found by id, instead of clicking a view
     * of the menu.
     */
    private fun pickFromMenu(item: Int) {
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // findItem returns null for an id the menu lacks, and the listener then receives null.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    @Test
    fun aDocumentRenamedFromItsMenuIsRenamedOnTheServer() {
        val docs = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Documents")
        assertTrue(AppDriver.waitUntil { "Annual report.pdf" in AppDriver.visibleTexts(docs) })
        val pager = docs.findViewById<ViewPager>(R.id.viewpager)
        // The list on pager page 0, which holds Annual report.pdf.
        val list = (pager.adapter as FragmentPagerAdapter).getItem(0).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // rowOf checks only bound rows and throws NoSuchElementException when none of them shows
        // the title.
        MediaScreens.clickRow(list, rowOf(list, "Annual report.pdf"), R.id.doc)
        pickFromMenu(R.id.more_menu_edit)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input_dialog)!!.setText("Annual report 2023.pdf")
        // The positive button submits the name typed into input_dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == docs.getString(R.string.docs_edited_successfully) })
        // The server's document with id 1 must now carry the new title.
        assertEquals("Annual report 2023.pdf", servers.apiData().docs.first { it["id"].asInt == 1 }["title"].asString)
        assertTrue(AppDriver.waitUntil { "Annual report 2023.pdf" in AppDriver.visibleTexts(docs) })
    }

    @Test
    fun anotherUsersDocumentFoundBySearchIsCopiedToTheAccount() {
        val docs = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Documents")
        shadowOf(docs).clickMenuItem(R.id.action_search)
        val search = AppStart.follow(docs)
        search.findViewById<EditText>(R.id.search_view).setText("plan")
        assertTrue(AppDriver.waitUntil { "Annual plan.pdf" in AppDriver.visibleTexts(search) })
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Picks the row by title, so other search hits do not change which row is clicked.
        MediaScreens.clickRow(list, rowOf(list, "Annual plan.pdf"), R.id.doc)
        pickFromMenu(R.id.more_menu_copy)

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == search.getString(R.string.docs_copied_successfully) })
        val copy = servers.apiData().docs.last()
        // The copy belongs to 100, the signed-in account, and keeps the original title.
        assertEquals(100, copy["owner_id"].asInt)
        assertEquals("Annual plan.pdf", copy["title"].asString)
    }
}
