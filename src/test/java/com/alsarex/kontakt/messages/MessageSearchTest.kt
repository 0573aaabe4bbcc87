package com.alsarex.kontakt.messages

import android.app.Activity
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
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

/** Searching the messages: across all conversations from the Messages tab's menu. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MessageSearchTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theMessagesPageOfTheSearchListsTheMessagesHoldingTheText() {
        val screen = AppStart.launchAndSignIn(servers)
        MessagesTest.openConversations(screen)
        shadowOf(screen).clickMenuItem(R.id.action_search)
        assertTrue(AppDriver.waitUntil { screen.findViewById<ViewPager>(R.id.viewpager) != null })

        screen.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        screen.findViewById<EditText>(R.id.search_view).setText("the")

        // the three messages holding "the", in any case
        assertTrue(shown(screen).toString(), AppDriver.waitUntil { shown(screen).containsAll(listOf("The lake!", "I'll bring the tent.", "Boris, did you get the tickets?")) })
        assertFalse(shown(screen).contains("At ten?"))
    }

    private fun shown(screen: Activity) = AppDriver.visibleTexts(screen)
}
