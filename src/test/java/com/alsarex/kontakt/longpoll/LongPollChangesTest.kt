/*
 * Drives the app through sign-in, the long-poll service and the Messages tab, then changes the
 * stub API server's data and waits for the conversations list or the stored Realm data to catch
 * up. Each test gets fresh stub servers from its @Before. openConversationsWithLongPoll fixes the
 * order of steps: sign in, run the long-poll service until it has its key, then open the list.
 * Assertions read either the laid-out row views or the adapter's conversations. They poll with
 * AppDriver.waitUntil because the updates arrive asynchronously.
 */
package com.alsarex.kontakt.longpoll

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DialogAdapter
import app.kontakt.extensions.findMessageById
import app.kontakt.extensions.openDefaultRealm
import com.alsarex.kontakt.R
import com.alsarex.kontakt.messages.MessagesTest
import com.alsarex.kontakt.services.LongPollService
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode

/** Changes to messages and people that the long poll brings to the open conversations list and the stored data. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LongPollChangesTest {

    private lateinit var servers: StubServers
    private var longPoll: ServiceController<LongPollService>? = null

    companion object {
        /**
         * Runs once for the class, before any test and any sign-in, so the app's HTTP client
         * accepts the stub servers from the first request.
         */
        @BeforeClass @JvmStatic
        fun trustStubServers() { StubServers.trustStubCertificate() }
    }

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @After
    fun stopLongPoll() { longPoll?.destroy() }

    @Test
    fun anEditedMessageShowsItsNewTextInItsRowAndIsStored() {
        // The long poll is already polling when this returns, so a change made next on the server
        // reaches the app through it.
        val list = openConversationsWithLongPoll()
        servers.apiData().editMessage(4, "At eleven?")

        // the row keeps its place: the list goes by the dates of the last messages
        assertTrue(AppDriver.waitUntil(15_000) { shownLastMessages(list) == listOf("I'll bring the tent.", "Yes, two of them.", "At eleven?") })
        // The lookup yields a nullable Boolean that stays null while the message is absent, so
        // comparing with true also waits for the message to be stored.
        assertTrue(AppDriver.waitUntil { openDefaultRealm().use { it.findMessageById(4, servers.userId())?.jsonData?.contains("At eleven?") } == true })
    }

    @Test
    fun aMessageFromANewConversationPutsItsRowOnTopOfTheOthers() {
        val list = openConversationsWithLongPoll()
        servers.apiData().receiveMessage(103, "Bonjour!")

        // The new conversation takes the top row, and the three seeded rows keep their relative
        // order below it.
        assertTrue(AppDriver.waitUntil(15_000) { titles(list) == listOf("Chloe Martin", "Weekend trip", "Boris Ivanov", "Anna Smirnova") })
        assertTrue(AppDriver.waitUntil { shownLastMessages(list) == listOf("Bonjour!", "I'll bring the tent.", "Yes, two of them.", "At ten?") })
    }

    @Test
    fun aMessageDeletedForAllLeavesTheListForTheOneBeforeIt() {
        val list = openConversationsWithLongPoll()
        servers.apiData().deleteForAll(4)

        // Reads the adapter's data rather than the rows. getOrNull keeps the check false instead
        // of throwing while the list holds fewer than three conversations.
        assertTrue(AppDriver.waitUntil(15_000) { lastMessages(list).getOrNull(2) == "Fine, thanks. Coffee tomorrow?" })
        // The deleted message must also leave the stored data, not only the list.
        assertTrue(AppDriver.waitUntil { openDefaultRealm().use { it.findMessageById(4, servers.userId()) } == null })
    }

    @Test
    fun messagesReadOnAnotherDeviceLoseTheirUnreadMark() {
        val list = openConversationsWithLongPoll()
        servers.apiData().readByAccount(101)

        // After the read on the server, only the top row keeps a ColorDrawable background.
        assertTrue(AppDriver.waitUntil(15_000) { rows(list).map { it.background is ColorDrawable } == listOf(true, false, false) })
    }

    @Test
    fun aFriendComingOnlineIsMarkedOnlineInTheList() {
        val list = openConversationsWithLongPoll()
        // Checked once before the change, so the later wait proves that the long poll made the
        // indicator visible.
        assertTrue(rows(list)[1].findViewById<View>(R.id.online).visibility != View.VISIBLE)
        servers.apiData().setOnline(102, true)

        assertTrue(AppDriver.waitUntil(15_000) { rows(list)[1].findViewById<View>(R.id.online).visibility == View.VISIBLE })
    }

    /**
     * Only the RecyclerView's attached children count, so rows scrolled out of view are left out.
     * Each child wraps its content in the R.id.dialog group, and that group's first child is what
     * the other helpers search.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it).findViewById<ViewGroup>(R.id.dialog)).getChildAt(0) }

    private fun titles(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.title).text.toString() }

    /** The last messages that the rows show, top first. */
    private fun shownLastMessages(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.message_text).text.toString() }

    /** The texts of the last messages of the conversations that the list shows, top first. */
    private fun lastMessages(list: RecyclerView) = (list.adapter as DialogAdapter).activeConversations.map { it.last_message?.text }

    /** Signs in, runs the long-poll service that the sign-in started, as Android would, and opens the Messages tab. */
    private fun openConversationsWithLongPoll(): RecyclerView {
        // Sign-in starts the long-poll service, and startLongPoll then runs it and waits until the
        // "lp_key" preference is stored. Only after that is the Messages tab opened.
        val screen: Activity = AppStart.launchAndSignIn(servers)
        longPoll = LongPollTest.startLongPoll(screen)
        return MessagesTest.openConversations(screen)
    }
}
