/*
 * Covers conversations begun outside an open chat: a group chat built through the member picker
 * and a naming sheet, and text handed to the app at sign-in and then sent to a picked
 * conversation. openTheNewChatSheetWithAnnaAndChloe drives the picker, delivers its result back to
 * the main screen by hand, and returns the sheet dialog. The tests then create the chat, in some
 * cases after recreating or backgrounding the screen, and check the stub server's conversation
 * data. theNewChatOpens waits for the chat screen among the started activities, and tap clicks a
 * view found by its shown text.
 */
package com.alsarex.kontakt.messages

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry
import app.chat.ChatFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ChatActivity
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.android.controller.ServiceController
import com.alsarex.kontakt.longpoll.LongPollTest
import com.alsarex.kontakt.services.LongPollService
import org.robolectric.shadows.ShadowDialog

/** Conversations started from outside a chat: a new group chat, and text shared from another app. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NewConversationTest {

    private lateinit var servers: StubServers
    /**
     * Null unless the test starts the long poll. JUnit's fresh instance per test method keeps it
     * from carrying over.
     */
    private var longPoll: ServiceController<LongPollService>? = null

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @After
    fun stopLongPoll() { longPoll?.destroy() }

    @Test
    fun aGroupChatCreatedFromTheMenuWithTwoFriendsOpensAndIsOnTheServer() {
        val screen = AppStart.launchAndSignIn(servers)
        longPoll = LongPollTest.startLongPoll(screen)
        val sheet = openTheNewChatSheetWithAnnaAndChloe(screen)
        sheet.findViewById<EditText>(R.id.chat_title).setText("Book club")
        sheet.findViewById<Button>(R.id.create_button).performClick()

        assertTrue(theNewChatOpens(screen))
        val chat = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { (chat as FragmentActivity).supportFragmentManager.fragments.any { it is ChatFragment && it.isVisible } })
        // The new chat is read from the server's conversation map under the key 2000000002L.
        val settings = servers.apiData().conversations[2000000002L]!!.getAsJsonObject("chat_settings")
        assertEquals("Book club", settings.get("title").asString)
        // Members in order: 100, then the two picked peers, 101 and 103. The removal test below
        // drops 103 and expects just 100 and 101.
        assertEquals(listOf(100L, 101L, 103L), settings.getAsJsonArray("active_ids").map { it.asLong })
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(chat).contains("Book club") })
        // its whole history, the service message of its creation (the long poll brings it too), with nothing more to load above it
        assertTrue(AppDriver.waitUntil { "Ivan Petrov created the chat \"Book club\"" in AppDriver.visibleTexts(chat) && servers.quietFor(500) })
        assertEquals("Everything is loaded", AppDriver.visibleTexts(chat).last())
    }

    @Test
    fun aMemberRemovedBeforeTheScreenTurnsStaysOutOfTheNewChat() {
        val screen = AppStart.launchAndSignIn(servers)
        val sheet = openTheNewChatSheetWithAnnaAndChloe(screen)
        // The picked member's close button, found by the row's title, removes that member from the
        // sheet's list before the screen is rebuilt.
        val recycler = sheet.findViewById<ViewGroup>(R.id.recycler)
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title).text == "Chloe Martin" }.findViewById<View>(R.id.close).performClick()
        AppDriver.waitUntil { true }

        screen.recreate() // the screen turns: the activity and its sheet are built again
        // The rebuilt sheet is a different dialog. Waiting until the latest dialog is not sheet
        // and has a create button finds the restored one.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog().let { it != sheet && it?.findViewById<View>(R.id.create_button) != null } })
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.create_button).performClick()

        assertTrue(AppDriver.waitUntil { servers.apiData().conversations[2000000002L] != null })
        val settings = servers.apiData().conversations[2000000002L]!!.getAsJsonObject("chat_settings")
        // Only 100 and 101 remain, because the removal made before the recreate carried into the
        // new sheet.
        assertEquals(listOf(100L, 101L), settings.getAsJsonArray("active_ids").map { it.asLong })
    }

    @Test
    fun aChatCreatedWhileTheAppIsInTheBackgroundOpensOnceTheServerAnswers() {
        val screen = AppStart.launchAndSignIn(servers)
        val sheet = openTheNewChatSheetWithAnnaAndChloe(screen)
        sheet.findViewById<Button>(R.id.create_button).performClick()
        // the user leaves the app before the server answers
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.runOnMainSync {
            instrumentation.callActivityOnPause(screen)
            instrumentation.callActivityOnStop(screen)
            // Saving the instance state after stop leaves the activity in the state where AndroidX
            // refuses plain fragment commits, as after the user has really left.
            instrumentation.callActivityOnSaveInstanceState(screen, Bundle())
        }

        assertTrue(theNewChatOpens(screen))
        // Once the chat opens, the old sheet must be dismissed as well.
        assertFalse(sheet.isShowing)
    }

    /** Whether [screen] starts the chat screen (the activities it starts before it are passed over). */
    private fun theNewChatOpens(screen: Activity): Boolean = AppDriver.waitUntil {
        // peek leaves the intent queued. An intent for another screen is consumed with
        // nextStartedActivity, so the next poll sees the one after it.
        val next = shadowOf(screen).peekNextStartedActivity()
        if (next != null && next.component?.className != ChatActivity::class.java.name) shadowOf(screen).nextStartedActivity
        // True only when the queued intent targets ChatActivity; waitUntil turns that into the
        // Boolean result.
        next?.component?.className == ChatActivity::class.java.name
    }

    /** From the conversations' menu: Anna and Chloe picked as members, then the sheet that names the chat. */
    private fun openTheNewChatSheetWithAnnaAndChloe(screen: Activity): Dialog {
        MessagesTest.openConversations(screen)
        shadowOf(screen).clickMenuItem(R.id.action_create_chat)
        // The picker's request is peeked before follow, so its intent can be handed back with the
        // result below.
        val request = shadowOf(screen).peekNextStartedActivityForResult()
        val select = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(select).containsAll(listOf("Anna Smirnova", "Chloe Martin")) })
        tap(select.window.decorView, "Anna Smirnova")
        tap(select.window.decorView, "Chloe Martin")
        shadowOf(select).clickMenuItem(R.id.action_ok)
        assertTrue(select.isFinishing)
        // receiveResult delivers to screen the picker's result code and intent, matched to the
        // original request.
        shadowOf(screen).receiveResult(request.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.create_button) != null })
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun textSharedFromAnotherAppGoesToTheConversationPickedForIt() {
        // sharedText starts the app with text to share. The dialog with message_button is searched
        // for among all shown dialogs, not only the latest.
        val screen = AppStart.launchAndSignIn(servers, sharedText = "https://example.org/tickets")
        assertTrue(AppDriver.waitUntil { ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.message_button) != null } })
        ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.message_button) != null }.findViewById<View>(R.id.message_button).performClick()
        val picker = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(picker).contains("Boris Ivanov") })
        // The conversation tapped here is peer 102, as the last assertion checks.
        tap(picker.window.decorView, "Boris Ivanov")
        val chat = AppStart.follow(picker)
        assertTrue(AppDriver.waitUntil { (chat as FragmentActivity).supportFragmentManager.fragments.any { it is ChatFragment && it.isVisible } })

        val input = chat.findViewById<EditText>(R.id.input_edit_text)
        // The shared text is already in the chat's input when the chat opens.
        assertEquals("https://example.org/tickets", input.text.toString())
        chat.findViewById<View>(R.id.send_button).performClick()
        assertTrue(AppDriver.waitUntil { servers.apiData().messages.last().get("text").asString == "https://example.org/tickets" })
        assertEquals(102L, servers.apiData().messages.last().get("peer_id").asLong)
    }

    /** Clicks the view that shows [text], or the nearest view around it that listens to clicks. */
    private fun tap(root: View, text: String) {
        fun find(v: View): View? = when {
            // Depth-first search that visits children in order; the first TextView whose text
            // matches exactly is returned.
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view: View? = find(root)
        // Climbs the parents until one has a click listener. The !! then fails the test if no text
        // matched or no ancestor listens.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        AppDriver.waitUntil { true }
    }
}
