/*
 * Drives the signed-in app through its conversations list under Robolectric, against the stub
 * servers, and checks what the list shows and what reaches the server data or the local store.
 * Each test signs in and selects the Messages tab through openConversations. It then acts on rows
 * through small helpers: menuItem long-presses a row and clicks a menu entry by its label,
 * hideBehindPin uses it to hide a chat behind the PIN 1234, and rows, titles and text read what
 * each row shows. Lifecycle steps the platform would take are replayed by hand through
 * Instrumentation, and showAgain brings a stopped screen back. Hidden ids and offline mode stay in
 * the app's memory between tests, so the @After methods reset them.
 */
package com.alsarex.kontakt.messages

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alsarex.kontakt.R
import com.alsarex.kontakt.fragment.MessagesControlFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.data.MessageShareManager
import app.data.UnreadCounters
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.junit.Test
import app.chat.ChatFragment
import androidx.test.platform.app.InstrumentationRegistry
import com.alsarex.kontakt.fragment.MessagesFragment
import com.alsarex.kontakt.fragment.SearchMessagesFragment
import org.robolectric.util.ReflectionHelpers
import kontakt.stubs.server.SettingsMethods
import org.robolectric.shadows.ShadowToast
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import app.kontakt.extensions.findConversation
import app.kontakt.extensions.findMessageById
import app.kontakt.extensions.openDefaultRealm
import com.alsarex.kontakt.longpoll.LongPollTest
import com.alsarex.kontakt.services.LongPollService

/** The Messages tab: the conversations list, as the app shows it after sign-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MessagesTest {

    /**
     * Set before every test from AppDriver.startServers; every server-data check and seeded
     * message in the tests goes through it.
     */
    private lateinit var servers: StubServers
    private var longPoll: ServiceController<LongPollService>? = null

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @After
    fun stopLongPoll() { longPoll?.destroy() }

    @Test
    fun theMessagesTabListsTheSeededConversationsNewestFirstWithUnreadOnesMarked() {
        val screen = AppStart.launchAndSignIn(servers)
        val list = openConversations(screen)

        // Titles are read from the rows as laid out, top to bottom, so this list is the sort order
        // the screen shows.
        assertEquals(listOf("Weekend trip", "Boris Ivanov", "Anna Smirnova"), titles(list))
        // Previews come from the same rows in the same order. The unread mark checked next is the
        // row's background being a ColorDrawable, which only the first and third rows have.
        assertEquals(listOf("I'll bring the tent.", "Yes, two of them.", "At ten?"), rows(list).map { text(it, R.id.message_text) })
        // the chat and Anna's conversation end with an incoming message past their read mark
        assertEquals(listOf(true, false, true), rows(list).map { it.background is ColorDrawable })
    }

    @Test
    fun aChatHiddenFromItsMenuBehindANewPinLeavesTheList() {
        val screen = AppStart.launchAndSignIn(servers)
        val list = openConversations(screen)

        // Row 1 is the second conversation from the top. The list reloads without it some time
        // after the PIN dialog closes, so the titles are polled rather than checked once.
        hideBehindPin(list, 1)

        assertTrue(AppDriver.waitUntil { titles(list) == listOf("Weekend trip", "Anna Smirnova") })
    }

    @Test
    fun hiddenChatsShowAgainWithThePinTypedInTheSearchAndOneComesBackFromItsMenu() {
        val screen = AppStart.launchAndSignIn(servers)
        val list = typeThePinInTheSearch(hideAChatAndOpenTheSearch(screen))
        // The search's list holds all three conversations again, the hidden one back at row 1, and
        // its menu now offers Show.
        menuItem(list, 1, "Show")
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Chat shown again" })
        // Nothing stays hidden once the only hidden chat is shown again.
        assertTrue(MessageShareManager.getHiddenConversationIds().isEmpty())
    }

    @Test
    fun hiddenChatsShowAgainWithThePinTypedInTheSearchAfterTheScreenTurned() {
        val screen = AppStart.launchAndSignIn(servers)
        hideAChatAndOpenTheSearch(screen)

        // the screen turned: the activity is made again, the search keeps its retained instance
        @Suppress("UNCHECKED_CAST")
        val controllers = AppStart::class.java.getDeclaredField("activities").apply { isAccessible = true }.get(null) as List<ActivityController<Activity>>
        // Reads AppStart's private static activities list by reflection to reach the controller
        // that launched screen. The qualifiers switch to landscape first, so configurationChange
        // delivers an orientation change.
        RuntimeEnvironment.setQualifiers("+land")
        // last picks the newest controller holding this activity. configurationChange returns the
        // controller of the rebuilt activity, and the search is then looked up in that activity's
        // restored MessagesControlFragment.
        val turned = controllers.last { it.get() === screen }.configurationChange().visible().get() as FragmentActivity
        typeThePinInTheSearch(turned.supportFragmentManager.fragments.first { it is MessagesControlFragment })
    }

    /** A chat hidden behind the PIN, then the messages' search opened. */
    private fun hideAChatAndOpenTheSearch(screen: Activity): Fragment {
        hideBehindPin(openConversations(screen), 1)
        // Waits for the hidden id to be stored before the search opens, so the search starts with
        // a chat already hidden.
        assertTrue(AppDriver.waitUntil { MessageShareManager.getHiddenConversationIds().isNotEmpty() })
        shadowOf(screen).clickMenuItem(R.id.action_search)
        val control = (screen as FragmentActivity).supportFragmentManager.fragments.first { it is MessagesControlFragment }
        // The search counts as open once its fragment has a view. typeThePinInTheSearch repeats
        // this check, because it may be given a rebuilt control fragment.
        assertTrue(AppDriver.waitUntil { control.childFragmentManager.fragments.any { it is SearchMessagesFragment && it.view != null } })
        return control
    }

    /** The PIN typed in the search brings the list back with the hidden chat in it. */
    private fun typeThePinInTheSearch(control: Fragment): RecyclerView {
        assertTrue(AppDriver.waitUntil { control.childFragmentManager.fragments.any { it is SearchMessagesFragment && it.view != null } })
        // The PIN goes into the search field as plain text; no submit action is sent.
        control.childFragmentManager.fragments.first { it is SearchMessagesFragment }.requireView().findViewById<EditText>(R.id.search_view).setText("1234")
        lateinit var list: RecyclerView
        assertTrue(AppDriver.waitUntil {
            // The list comes from the single MessagesFragment child. singleOrNull gives null while
            // there is none or more than one, and the early false makes waitUntil poll again. list
            // is reassigned on every poll, so the one returned comes from the poll that matched.
            list = control.childFragmentManager.fragments.singleOrNull { it is MessagesFragment }?.view?.findViewById(R.id.recyclerView) ?: return@waitUntil false
            titles(list) == listOf("Weekend trip", "Boris Ivanov", "Anna Smirnova")
        })
        return list
    }

    @Test
    fun aChatMutedForAnHourFromItsMenuIsMutedOnTheServer() {
        val list = openConversations(AppStart.launchAndSignIn(servers))

        menuItem(list, 1, "Disable notifications")
        // The duration picker is a dialog. Its one-hour entry, the view with id hour, has its
        // label checked before the click.
        AppDriver.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val hour = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.hour)
        assertEquals("For 1 hour", hour.text.toString())
        hour.performClick()

        assertTrue(AppDriver.waitUntil {
            // Reads the push settings while holding the apiData monitor and deep-copies them, so
            // the JSON walked afterwards is a snapshot taken under the lock. Peer 102 is the
            // conversation at row 1, the one muted.
            val muted = synchronized(servers.apiData()) { SettingsMethods.pushSettings(servers.apiData()).deepCopy() }
                .getAsJsonObject("conversations").getAsJsonArray("items").map { it.asJsonObject }.firstOrNull { it.get("peer_id").asLong == 102L }
            // disabled_until is in seconds. With the clock at 1,000,000 s the check needs more
            // than 1,003,000; an hour's mute gives 1,003,600 and passes with ten minutes of
            // margin.
            muted != null && muted.get("disabled_until").asLong > System.currentTimeMillis() / 1000 + 3000
        })
        // The row's push_off icon turning visible shows that the list reflects the mute as well.
        assertTrue(AppDriver.waitUntil { rows(list)[1].findViewById<View>(R.id.push_off).visibility == View.VISIBLE })
    }

    @Test
    fun aDraftLeftInAChatWithUnreadMessagesShowsInItsRow() {
        val screen = AppStart.launchAndSignIn(servers)
        // The long poll runs so that the read state the server records reaches the app while the
        // chat is open.
        longPoll = LongPollTest.startLongPoll(screen)
        val list = openConversations(screen)
        // Row 2 is the third conversation, which has unread messages. Clicking its dialog view
        // opens the chat screen that follow returns.
        list.getChildAt(2).findViewById<View>(R.id.dialog).performClick()
        val chat = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { (chat as FragmentActivity).supportFragmentManager.fragments.any { it is ChatFragment && it.isVisible } })
        // Anna's messages read, as the long poll tells
        assertTrue(AppDriver.waitUntil { servers.apiData().conversations[101L]!!.get("in_read").asLong == 4L && servers.quietFor(300) })
        chat.findViewById<EditText>(R.id.input_edit_text).setText("Half-written")
        // the chat covers the list's screen
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Only pause and stop are replayed on screen, so it later needs restart, start and resume
        // from showAgain.
        instrumentation.runOnMainSync { instrumentation.callActivityOnPause(screen); instrumentation.callActivityOnStop(screen) }
        // back closes the chat in Android's order: the chat pauses, the list's screen shows again, then the chat stops
        chat.onBackPressed()
        assertTrue(chat.isFinishing)
        instrumentation.runOnMainSync { instrumentation.callActivityOnPause(chat) }
        AppDriver.waitUntil { true }
        showAgain(screen)
        instrumentation.runOnMainSync { instrumentation.callActivityOnStop(chat) }

        // The draft replaces the latest message in the row's preview, prefixed with "Draft: ".
        assertTrue(AppDriver.waitUntil { text(rows(list)[2], R.id.message_text) == "Draft: Half-written" })
    }

    @Test
    fun withAChatHiddenANewMessageMovesItsRowUpAndItsHistoryDeletedFromItsMenuLeavesTheServerAndTheList() {
        val list = openListWithAChatHidden()

        // Conversation 101 is the third row. A message arriving there through the long poll moves
        // it to the top, which may take up to the 15-second wait.
        servers.apiData().receiveMessage(101, "Running late")
        assertTrue(AppDriver.waitUntil(15_000) { titles(list) == listOf("Anna Smirnova", "Weekend trip") })

        // Row 0 is now that conversation. The confirmation dialog's positive button carries out
        // the deletion.
        menuItem(list, 0, "Delete history")
        AppDriver.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Every server message with peer 101 must be gone. The list then keeps one row, because
        // the other remaining conversation is still hidden.
        assertTrue(AppDriver.waitUntil { servers.apiData().messages.none { it.get("peer_id").asLong == 101L } })
        assertTrue(AppDriver.waitUntil { titles(list) == listOf("Weekend trip") })
        // nor is her conversation kept in the store, to come back with the list's next reload from it
        assertTrue(AppDriver.waitUntil { openDefaultRealm().use { it.findConversation(101, servers.userId()) } == null })
    }

    @Test
    fun aNewMessageInAChatHiddenBehindAPinLeavesItOutOfTheList() {
        val list = openListWithAChatHidden()

        // receiveMessage returns the new message as JSON. Its id is used to find the message in
        // the local store once the app has fetched it.
        val id = servers.apiData().receiveMessage(102, "Still there?").get("id").asInt
        assertTrue(AppDriver.waitUntil(15_000) { openDefaultRealm().use { it.findMessageById(id, servers.userId()) } != null })
        // The server is allowed to go quiet before the single check, so any reload the message
        // caused has already shown. The hidden conversation must still be missing.
        servers.awaitQuiet(500, 5000)
        AppDriver.waitUntil { true }
        assertEquals(listOf("Weekend trip", "Anna Smirnova"), titles(list))
    }

    @Test
    fun messagesFromNewPeersWhileTheAppIsInTheBackgroundShowUnderTheirNamesOnReturn() {
        val screen = AppStart.launchAndSignIn(servers)
        longPoll = LongPollTest.startLongPoll(screen)
        val list = openConversations(screen)
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // The list's screen is paused and stopped before two new peers, 104 and 105, send
        // messages.
        instrumentation.runOnMainSync { instrumentation.callActivityOnPause(screen); instrumentation.callActivityOnStop(screen) }
        val ids = listOf(servers.apiData().receiveMessage(104, "Dmitry here"), servers.apiData().receiveMessage(105, "Elena here")).map { it.get("id").asInt }
        // Both messages must reach the local store while the screen is stopped, so the list only
        // meets them on return.
        assertTrue(AppDriver.waitUntil(15_000) { openDefaultRealm().use { realm -> ids.all { realm.findMessageById(it, servers.userId()) != null } } })

        showAgain(screen)

        assertTrue(AppDriver.waitUntil {
            // Only the top two rows are checked, as a set of title and preview pairs, since the
            // two new conversations may come in either order.
            rows(list).take(2).map { text(it, R.id.title) to text(it, R.id.message_text) }.toSet() ==
                setOf("Dmitry Orlov" to "Dmitry here", "Elena Kuznetsova" to "Elena here")
        })
    }

    /** Marks message 3 (Anna Smirnova's "Fine, thanks.") important and opens the important messages from the menu. */
    private fun openImportantWithMessage3Marked(): Activity {
        // The seeded message is marked in the server data before sign-in, so the important list's
        // first load already includes it.
        servers.apiData().messages.first { it.get("id").asLong == 3L }.addProperty("important", true)
        val screen = AppStart.launchAndSignIn(servers)
        openConversations(screen)
        shadowOf(screen).clickMenuItem(R.id.action_important)
        return AppStart.follow(screen)
    }

    @Test
    fun theImportantMessagesScreenFromTheMenuListsTheMessagesMarkedImportant() {
        val important = openImportantWithMessage3Marked()

        // the marked message once (the list shows the start of its text), and no other
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(important).any { it.startsWith("Fine, thanks.") } })
        servers.awaitQuiet(500, 5000)
        AppDriver.waitUntil { true }
        // Keeping only the texts that end in the seeded peers' surnames counts sender lines.
        // Exactly one must show, so no unmarked message from another peer is listed.
        assertEquals(listOf("Anna Smirnova"), AppDriver.visibleTexts(important).filter { it.endsWith("Smirnova") || it.endsWith("Ivanov") })
    }

    @Test
    fun anImportantMessageFoundAgainAfterARefreshIsListedOnce() {
        val important = openImportantWithMessage3Marked()
        // Counts rows by prefix, so a second copy of the marked message would raise the count to
        // 2.
        fun found() = AppDriver.visibleTexts(important).count { it.startsWith("Fine, thanks.") }
        assertTrue(AppDriver.waitUntil { found() == 1 && servers.quietFor(300) })
        val search = important.findViewById<EditText>(R.id.search_view)
        // With the search filter set, the marked message must still be listed exactly once before
        // the filter is cleared.
        search.setText("coffee")
        assertTrue(AppDriver.waitUntil { found() == 1 })
        search.setText("")

        // pulled down, as the swipe gesture does
        val refresh = important.findViewById<SwipeRefreshLayout>(R.id.refreshContainer)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Calling the listener starts a reload. The server is allowed to go quiet so that the
        // reload finishes before the filter is set again.
        servers.awaitQuiet(500, 5000)
        AppDriver.waitUntil { true }
        search.setText("coffee")

        assertTrue(AppDriver.waitUntil { found() > 0 })
        servers.awaitQuiet(500, 5000)
        AppDriver.waitUntil { true }
        // The wait above only needs the message shown. This check, after the server falls quiet,
        // requires exactly one, so a copy added from the refresh's results fails it.
        assertEquals(1, found())
    }

    @Test
    fun withOfflineModeTurnedOnFromTheDrawerTheListLoadedFromTheServerKeepsTheAccountOffline() {
        val screen = AppStart.launchAndSignIn(servers)
        // Clicking the drawer's invis view turns offline mode on before the list is opened.
        screen.findViewById<View>(R.id.invis).performClick()
        servers.awaitQuiet(500, 5000)
        // the account was seen online since; the list's load sets it offline again
        servers.apiData().setOnline(100L, true)
        openConversations(screen)

        // online is a number in the stub's user record, with 0 meaning offline.
        assertTrue(AppDriver.waitUntil { servers.apiData().users[100L]!!["online"].asInt == 0 })
    }

    // Offline mode is cached in the app's memory from one test to the next, as sign-out puts it back
    @After
    fun forgetOfflineMode() = UnreadCounters.resetAll()

    // The hidden ids stay in the app's memory from one test to the next
    @After
    fun showHiddenChats() {
        // Iterates a copy made by toList, so unhiding cannot change the collection being walked.
        // Each id is unhidden through the app's own call, with the application as context.
        MessageShareManager.getHiddenConversationIds().toList().forEach { MessageShareManager.unhideConversation(it, RuntimeEnvironment.getApplication()) }
        // isSending is set back to false so that no test inherits a true value from an earlier
        // one.
        MessageShareManager.isSending = false
    }

    /** Signs in with the long poll running and hides the list's second chat (Boris Ivanov) behind a new PIN. */
    private fun openListWithAChatHidden(): RecyclerView {
        val screen = AppStart.launchAndSignIn(servers)
        // The long poll runs for the rest of the test so that later server messages reach the app;
        // the @After destroys it.
        longPoll = LongPollTest.startLongPoll(screen)
        val list = openConversations(screen)
        hideBehindPin(list, 1)
        // Returns only after the hidden row has left the list, so callers start from two rows.
        assertTrue(AppDriver.waitUntil { titles(list) == listOf("Weekend trip", "Anna Smirnova") })
        return list
    }

    /** Hides the chat at [row] from its menu behind the PIN 1234, set on the way. */
    private fun hideBehindPin(list: RecyclerView, row: Int) {
        menuItem(list, row, "Hide")
        AppDriver.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val pin = ShadowDialog.getLatestDialog() as AlertDialog
        // The !! fails the test at once if the dialog has no input_dialog view.
        pin.findViewById<EditText>(R.id.input_dialog)!!.setText("1234")
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Long-presses the row at [row] and clicks [name] in the menu that opens. */
    private fun menuItem(list: RecyclerView, row: Int, name: String) {
        // The long press goes to the row's dialog view, the same view rows() reads content from.
        list.getChildAt(row).findViewById<View>(R.id.dialog).performLongClick()
        // Looks in the latest dialog's menuList for the child whose name text equals the label.
        // Only children the menu's RecyclerView has laid out are searched, and a dialog without
        // menuList gives null.
        fun item() = ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.menuList)?.let { menu ->
            (0 until menu.childCount).map { menu.getChildAt(it) }.firstOrNull { text(it, R.id.name) == name }
        }
        assertTrue(AppDriver.waitUntil { item() != null })
        // item() runs again after the wait and finds the entry anew before the click.
        item()!!.performClick()
    }

    /** The stopped [screen] shows again, as Android brings it back. */
    private fun showAgain(screen: Activity) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.runOnMainSync {
            // Replays restart, start and resume in the order the platform uses for an activity
            // coming back from stopped.
            instrumentation.callActivityOnRestart(screen)
            instrumentation.callActivityOnStart(screen)
            instrumentation.callActivityOnResume(screen)
            // onPostResume is protected on Activity and Instrumentation has no call for it, so it
            // is invoked by reflection to finish the resume as the platform does.
            ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, screen, "onPostResume")
        }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun titles(list: RecyclerView) = rows(list).map { text(it, R.id.title) }

    /**
     * Each list child wraps its content in the dialog ViewGroup, whose first child is the row view
     * the tests read. Only laid-out children are included.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it).findViewById<ViewGroup>(R.id.dialog)).getChildAt(0) }

    /**
     * Kept in a companion object so NewConversationTest can open the list the same way.
     */
    companion object {
        /** Selects the Messages tab and waits until its list holds the seeded conversations. */
        fun openConversations(screen: Activity): RecyclerView {
            // Setting selectedItemId runs the bottom bar's selection listener as a tap would.
            screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_messages
            lateinit var list: RecyclerView
            assertTrue(AppDriver.waitUntil {
                val control = (screen as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is MessagesControlFragment }
                // The list lives in the first child fragment of MessagesControlFragment. Until
                // that fragment has a view, the poll returns false and waits.
                val view = control?.childFragmentManager?.fragments?.firstOrNull()?.view ?: return@waitUntil false
                list = view.findViewById(R.id.recyclerView)
                // Three rows are the seeded conversations; waiting for that count makes every
                // caller start from a fully loaded list.
                list.childCount == 3
            })
            return list
        }
    }
}
