package com.alsarex.kontakt.messages

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.chat.attachments.ChatPhotosTabFragment
import app.settings.AttachmentsFragment
import com.google.android.material.tabs.TabLayout
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonAdapter
import com.google.gson.JsonObject
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The chat's attachments screen, opened from About chat's Show attachments. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatAttachmentsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun showAttachmentsListsTheChatsPhotosAndDocuments() {
        // Anna sent a photo and Boris a document in the group chat
        attach(8, "photo", servers.apiData().photos.first { it.get("owner_id").asLong == 101L && it.get("id").asLong == 10L })
        attach(9, "doc", servers.apiData().docs.first { it.get("title").asString == "Annual plan.pdf" })
        val screen = AppStart.launchAndSignIn(servers)
        val list = MessagesTest.openConversations(screen)
        list.getChildAt(0).findViewById<ViewGroup>(R.id.dialog).performClick()
        val chat = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(chat).contains("Weekend trip") })
        chat.findViewById<View>(R.id.conversation_container).performClick()
        val about = AppStart.follow(chat)
        val rows = about.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(AppDriver.waitUntil {
            rows.scrollToPosition((rows.adapter?.itemCount ?: 1) - 1)
            AppDriver.visibleTexts(about).contains("Show attachments")
        })
        clickText(about, "Show attachments")
        val attachments = AppStart.follow(about)

        // the photos page first, with Anna's photo
        assertTrue(AppDriver.waitUntil { items(attachments, ChatPhotosTabFragment::class.java) == 1 })
        attachments.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(attachments).contains("Annual plan.pdf") })
    }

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
