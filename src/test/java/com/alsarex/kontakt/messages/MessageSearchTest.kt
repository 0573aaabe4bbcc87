package com.alsarex.kontakt.messages

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.data.MessageShareManager
import app.search2.SearchMessagesTabFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.MessagesControlFragment
import com.alsarex.kontakt.fragment.SearchMessagesFragment
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** Searching the messages of all conversations: the Messages page of the search that the Messages tab's menu opens. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MessageSearchTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theMessagesPageListsTheMessagesHoldingTheTextNewestFirst() {
        val screen = AppStart.launchAndSignIn(servers)
        MessagesTest.openConversations(screen)

        val page = searchMessages(screen, "ten")

        // "At ten?" of Anna's conversation and "I'll bring the tent." of the group chat
        assertTrue(AppDriver.waitUntil { texts(page) == listOf("I'll bring the tent.", "At ten?") })
    }

    @Test
    fun messagesOfAChatHiddenBehindAPinStayOutOfTheResults() {
        val screen = AppStart.launchAndSignIn(servers)
        val list = MessagesTest.openConversations(screen)
        // Boris's conversation is hidden from its menu
        list.getChildAt(1).findViewById<View>(R.id.dialog).performLongClick()
        AppDriver.waitUntil { ShadowDialog.getLatestDialog() != null }
        val menu = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.menuList)
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name).text == "Hide" }.performClick()
        AppDriver.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val pin = ShadowDialog.getLatestDialog() as AlertDialog
        pin.findViewById<EditText>(R.id.input_dialog)!!.setText("1234")
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.waitUntil { list.childCount == 2 })

        val page = searchMessages(screen, "the")

        // "Yes, two of them." and "Boris, did you get the tickets?" are Boris's
        assertTrue(AppDriver.waitUntil { texts(page) == listOf("I'll bring the tent.", "The lake!") })
        servers.awaitQuiet(500, 5000)
        AppDriver.waitUntil { true }
        assertEquals(listOf("I'll bring the tent.", "The lake!"), texts(page))
    }

    // The hidden ids stay in the app's memory from one test to the next
    @After
    fun showHiddenChats() {
        MessageShareManager.getHiddenConversationIds().toList().forEach { MessageShareManager.unhideConversation(it, RuntimeEnvironment.getApplication()) }
    }

    /** Opens the search from the menu, selects its Messages tab and types [query]; returns that tab's list. */
    private fun searchMessages(screen: Activity, query: String): RecyclerView {
        shadowOf(screen).clickMenuItem(R.id.action_search)
        lateinit var search: SearchMessagesFragment
        assertTrue(AppDriver.waitUntil {
            val control = (screen as FragmentActivity).supportFragmentManager.fragments.first { it is MessagesControlFragment }
            search = control.childFragmentManager.fragments.firstOrNull { it is SearchMessagesFragment && it.view != null } as SearchMessagesFragment? ?: return@waitUntil false
            true
        })
        search.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        search.requireView().findViewById<EditText>(R.id.search_view).setText(query)
        return search.childFragmentManager.fragments.first { it is SearchMessagesTabFragment }.requireView().findViewById(R.id.recyclerView)
    }

    /** The message texts of the rows shown, top first. */
    private fun texts(list: RecyclerView) =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<ViewGroup>(R.id.dialog)?.getChildAt(0)?.findViewById<TextView>(R.id.message_text)?.text?.toString() }
}
