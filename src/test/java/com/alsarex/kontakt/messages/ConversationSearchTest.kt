package com.alsarex.kontakt.messages

import android.app.Activity
import android.widget.EditText
import android.view.ViewGroup
import com.alsarex.kontakt.R
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** Searching the messages of one conversation from the chat's menu. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ConversationSearchTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun searchInConversationFromTheChatsMenuListsOnlyThatConversationsMessages() {
        val screen = AppStart.launchAndSignIn(servers)
        val list = MessagesTest.openConversations(screen)
        list.getChildAt(2).findViewById<ViewGroup>(R.id.dialog).performClick()
        val chat = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { shown(chat).contains("Anna Smirnova") })
        shadowOf(chat).clickMenuItem(R.id.action_search_by_dialog)
        val search = AppStart.follow(chat)

        search.findViewById<EditText>(R.id.search_view).setText("ten")

        // "I'll bring the tent." of the group chat holds it too
        assertTrue(AppDriver.waitUntil { shown(search).contains("At ten?") })
        assertFalse(shown(search).contains("I'll bring the tent."))
    }

    private fun shown(screen: Activity) = AppDriver.visibleTexts(screen)
}
