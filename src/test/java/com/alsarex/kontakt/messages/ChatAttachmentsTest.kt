/*
 * Opens the app against stub servers and checks two things. One is the group chat's attachments
 * screen, reached through About chat. The other is the attachment picker's photo, document and
 * video pages, and what the stub server receives when picked items are sent. `openTheGroupChat`,
 * `openPicker` and `pickFirst` chain into one path: sign in, open the first conversation, open the
 * picker, select a tab and click its first item. Items are located through the fragment tree
 * (`fragments`, `items`), while `clickText` and `clickable` climb or search the view tree for
 * something that takes a click.
 */
package com.alsarex.kontakt.messages

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.chat.attachments.ChatPhotosTabFragment
import app.emoji.DocsTabFragment
import app.emoji.PhotosTabFragment
import app.emoji.VideosTabFragment
import app.settings.AttachmentsFragment
import com.google.android.material.tabs.TabLayout
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonAdapter
import com.google.gson.JsonObject
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** The chat's attachments screen, opened from About chat's Show attachments; the attachment picker's pages of the account's photos, documents and videos. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatAttachmentsTest {

    private lateinit var servers: StubServers

    /**
     * Fresh stub servers before each test; `attach` changes their messages before the app starts.
     */
    @Before
    fun startServers() { servers = AppDriver.startServers() }

    /**
     * Stops the app after each test, whatever the result.
     */
    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun showAttachmentsListsTheChatsPhotosAndDocuments() {
        // Anna sent a photo and Boris a document in the group chat
        attach(8, "photo", servers.apiData().photos.first { it.get("owner_id").asLong == 101L && it.get("id").asLong == 10L })
        attach(9, "doc", servers.apiData().docs.first { it.get("title").asString == "Annual plan.pdf" })
        val screen = AppStart.launchAndSignIn(servers)
        val list = MessagesTest.openConversations(screen)
        // The first conversation is the group chat, as the wait for its title confirms.
        list.getChildAt(0).findViewById<ViewGroup>(R.id.dialog).performClick()
        val chat = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(chat).contains("Weekend trip") })
        chat.findViewById<View>(R.id.conversation_container).performClick()
        val about = AppStart.follow(chat)
        val rows = about.findViewById<RecyclerView>(R.id.recycler)
        // Each poll scrolls to the last row, where "Show attachments" sits. With no adapter yet,
        // this scrolls to position 0.
        assertTrue(AppDriver.waitUntil {
            rows.scrollToPosition((rows.adapter?.itemCount ?: 1) - 1)
            AppDriver.visibleTexts(about).contains("Show attachments")
        })
        clickText(about, "Show attachments")
        val attachments = AppStart.follow(about)

        // the photos page first, with Anna's photo
        assertTrue(AppDriver.waitUntil { items(attachments, ChatPhotosTabFragment::class.java) == 1 })
        // The tab at index 3 is the one that lists the document.
        attachments.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(attachments).contains("Annual plan.pdf") })
    }

    @Test
    fun anAlbumPhotoADocumentAndAVideoPickedOnThePickersTabsGoOutWithTheMessage() {
        val chat = openTheGroupChat()
        val picker = openPicker(chat)
        // each tab says what it picks
        val tabs = picker.findViewById<TabLayout>(R.id.add_content_tabs)
        // Here the tab labels are read from their text; the same five names, in order.
        assertEquals(listOf("Photos", "Documents", "Videos", "Gallery", "Camera"), (0 until 5).map { tabs.getTabAt(it)!!.text.toString() })

        // the first item of the account's photos, documents and videos, each on its tab
        for ((tab, page) in listOf(PhotosTabFragment::class.java, DocsTabFragment::class.java, VideosTabFragment::class.java).withIndex()) {
            pickFirst(chat, picker, tab, page)
        }
        picker.dismiss()
        chat.findViewById<EditText>(R.id.input_edit_text).setText("For the trip")
        chat.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { servers.apiData().messages.last().get("text").asString == "For the trip" })
        val sent = servers.apiData().messages.last().getAsJsonArray("attachments").map { it.asJsonObject }
        assertEquals(setOf("photo", "doc", "video"), sent.map { it.get("type").asString }.toSet())
        // Every attachment is owned by 100, so each came from the account's own items.
        assertTrue(sent.all { it.getAsJsonObject(it.get("type").asString).get("owner_id").asLong == 100L })
    }

    @Test
    fun aDocumentPickedBesideAForwardedMessageGoesOutWithIt() {
        val chat = openTheGroupChat()
        // the group chat's newest message, forwarded to Anna
        chat.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        AppDriver.waitUntil { true }
        chat.findViewById<View>(R.id.forward).performClick()
        val conversations = AppStart.follow(chat)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(conversations).contains("Anna Smirnova") })
        clickText(conversations, "Anna Smirnova")
        val anna = AppStart.follow(conversations)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(anna).contains("At ten?") })
        val picker = openPicker(anna)
        pickFirst(anna, picker, 1, DocsTabFragment::class.java)
        picker.dismiss()
        anna.findViewById<EditText>(R.id.input_edit_text).setText("From the trip chat")
        anna.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { servers.apiData().messages.last().get("text").asString == "From the trip chat" })
        val sent = servers.apiData().messages.last()
        assertEquals(101L, sent.get("peer_id").asLong)
        assertEquals(listOf("doc"), sent.getAsJsonArray("attachments").map { it.asJsonObject.get("type").asString })
        // The forwarded group-chat message travels with the document in `fwd_messages`.
        assertEquals(listOf(9L), sent.getAsJsonArray("fwd_messages")?.map { it.asJsonObject.get("id").asLong })
    }

    /** Signs in and opens the group chat, the first conversation, once its newest message shows. */
    private fun openTheGroupChat(): Activity {
        val screen = AppStart.launchAndSignIn(servers)
        MessagesTest.openConversations(screen).getChildAt(0).findViewById<ViewGroup>(R.id.dialog).performClick()
        val chat = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(chat).contains("I'll bring the tent.") })
        return chat
    }

    /** Opens [chat]'s attachment picker. */
    private fun openPicker(chat: Activity): Dialog {
        chat.findViewById<View>(R.id.attach_button).performClick()
        lateinit var picker: Dialog
        // Waits until the latest dialog is the picker with its five tabs.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.also { picker = it }?.findViewById<TabLayout>(R.id.add_content_tabs)?.tabCount == 5 })
        return picker
    }

    /** Clicks the first item on [picker]'s tab [tab], the page [page] of [chat]. */
    private fun pickFirst(chat: Activity, picker: Dialog, tab: Int, page: Class<out Fragment>) {
        picker.findViewById<TabLayout>(R.id.add_content_tabs).getTabAt(tab)!!.select()
        lateinit var item: View
        // Reports the page's class name if the wait fails. The list must hold more than one item
        // and have a first row with something clickable.
        assertTrue(page.simpleName, AppDriver.waitUntil {
            val list = fragments(chat).firstOrNull { page.isInstance(it) }?.view?.findViewById<RecyclerView>(R.id.recyclerView)
            (list?.adapter?.itemCount ?: 0) > 1 && list?.getChildAt(0)?.let { clickable(it) }?.also { item = it } != null
        })
        item.performClick()
    }

    private fun fragments(activity: Activity): List<Fragment> {
        // Each fragment followed by all its nested child fragments, depth-first, so pages inside
        // dialogs or panels are found too.
        fun all(fs: List<Fragment>): List<Fragment> = fs.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all((activity as FragmentActivity).supportFragmentManager.fragments)
    }

    /** [row] or the first view in it that takes a click. */
    private fun clickable(row: View): View? = if (row.hasOnClickListeners()) row
        else (row as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }

    /**
     * Appends `{type, <type>: copy}` to the message's attachments. The copy keeps the message from
     * sharing the object with the photos or docs list.
     */
    private fun attach(messageId: Long, type: String, item: JsonObject) {
        val attachment = JsonObject()
        attachment.addProperty("type", type)
        attachment.add(type, item.deepCopy())
        servers.apiData().messages.first { it.get("id").asLong == messageId }.getAsJsonArray("attachments").add(attachment)
    }

    /** The number of items that the list of the attachments page [page] holds. */
    private fun items(activity: Activity, page: Class<out Fragment>): Int {
        val pages = (activity as FragmentActivity).supportFragmentManager.fragments.first { it is AttachmentsFragment }.childFragmentManager.fragments
        val list = pages.firstOrNull { page.isInstance(it) }?.view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return -1
        return (list.adapter as? CommonAdapter<*>)?.items?.size ?: -1
    }

    /**
     * Finds the first `TextView` with exactly this text, then climbs to the nearest clickable
     * ancestor, since a row's label often does not take the click itself.
     */
    private fun clickText(activity: Activity, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view: View = find(activity.window.decorView)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        AppDriver.waitUntil { true }
    }
}
