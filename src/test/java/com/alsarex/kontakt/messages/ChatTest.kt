/*
 * Robolectric tests that drive the signed-in app against stub servers, and check that each action
 * on the chat screen or its About chat screen shows on the screen and in the server's data. Each
 * test signs in, reaches a conversation through openChat, acts on views, then polls with
 * AppDriver.waitUntil until the view or the stub data matches. openChat turns a row index into the
 * conversation's title through serverTitles, which orders peers by their highest message id, so
 * adding messages to a peer changes which conversation a row index opens. history and messages
 * read the chat's MessageAdapter items, where index 0 is the newest message. The About chat tests
 * read and change the group chat through chatSettings.
 */
package com.alsarex.kontakt.messages

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alsarex.kontakt.activity.ChatActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatFragment
import app.chat.holder.MessageAdapter
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.R
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.SettingsMethods
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.alsarex.kontakt.longpoll.LongPollTest
import com.alsarex.kontakt.services.LongPollService
import org.robolectric.android.controller.ServiceController

/** The chat screen, opened from the conversations list, its about-chat screen, and a chat's invite link. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatTest {

    /**
     * Set before each test, so helpers that read apiData must not run before startServers.
     */
    private lateinit var servers: StubServers
    /**
     * Stays null unless openGroupChatWithLongPoll ran, which is why stopLongPoll uses a safe call.
     */
    private var longPoll: ServiceController<LongPollService>? = null

    /**
     * A fresh set of stub servers per test, so one test's sent, deleted or renamed data never
     * reaches the next through the server.
     */
    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Destroys the service controller that openGroupChatWithLongPoll stored; other tests leave it
     * null.
     */
    @After
    fun stopLongPoll() { longPoll?.destroy() }

    @Test
    fun openingAConversationShowsItsHistory() {
        // Row 2 is the third conversation when the server's peers are sorted by their newest
        // message id.
        val chat = openChat(2)

        // newest first, the newest at the bottom of the screen
        assertTrue(AppDriver.waitUntil { history(chat) == listOf("At ten?", "Fine, thanks. Coffee tomorrow?", "Hi Anna, how are you?", "Hi Ivan!") })
        // Polls visible texts, not adapter items, so it passes only once the title and the newest
        // row are drawn.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(chat).containsAll(listOf("Anna Smirnova", "At ten?")) })
        // above the oldest message, the history's end
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolls again on each poll, because the list may grow after the first scroll and its
        // last position then moves.
        assertTrue(AppDriver.waitUntil {
            // The last adapter position is the oldest end of the list, where the end-of-history
            // row shows.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            AppDriver.visibleTexts(chat).containsAll(listOf("Hi Ivan!", "Everything is loaded"))
        })
        // The empty-state text must not show alongside a loaded history.
        assertFalse(AppDriver.visibleTexts(chat).contains("Nothing here yet"))
        // reading the chat marks Anna's last message read
        assertTrue(AppDriver.waitUntil { servers.apiData().conversations[101L]!!.get("in_read").asLong == 4L })
    }

    @Test
    fun aSentTextReachesTheServerAndShowsInTheChat() {
        val chat = openChat(1)
        // Waits for the loaded history first, so the later firstOrNull check can only match the
        // new message.
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })

        val input = chat.findViewById<EditText>(R.id.input_edit_text)
        input.setText("See you at the gate.")
        chat.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "See you at the gate." })
        // Sending clears the input.
        assertEquals("", input.text.toString())
        // The stub appends each sent message, so last() is the one just sent; the test expects
        // peer 102 and out set to 1.
        val sent = servers.apiData().messages.last()
        assertEquals("See you at the gate.", sent.get("text").asString)
        assertEquals(102L, sent.get("peer_id").asLong)
        assertEquals(1, sent.get("out").asInt)
    }

    @Test
    fun aReplyGoesOutWithTheMessageItAnswers() {
        val chat = openChat(1)
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })

        // Opens the selection bar with the newest row selected; the reply, delete, star, copy,
        // forward and spam buttons below come from that bar.
        longPressNewest(chat)
        chat.findViewById<View>(R.id.reply).performClick()
        chat.findViewById<EditText>(R.id.input_edit_text).setText("Great, thanks!")
        chat.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Great, thanks!" })
        val sent = servers.apiData().messages.last()
        // The reply carries the answered message as reply_message, and the test expects its id, 6,
        // which is the newest message in this conversation.
        assertEquals(6L, sent.getAsJsonObject("reply_message").get("id").asLong)
    }

    @Test
    fun aDeletedMessageLeavesTheChatAndItsHistory() {
        val chat = openChat(2)
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "At ten?" })

        longPressNewest(chat)
        chat.findViewById<View>(R.id.delete).performClick()

        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Fine, thanks. Coffee tomorrow?" })
        // Deleting removes message id 4 from the server's list, not only from the screen.
        assertTrue(servers.apiData().messages.none { it.get("id").asLong == 4L })
    }

    @Test
    fun aMessageMarkedImportantIsMarkedOnTheServerAndInTheChat() {
        val chat = openChat(2)
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "At ten?" })

        longPressNewest(chat)
        chat.findViewById<View>(R.id.star).performClick()

        // first throws if id 4 is missing from the server's list.
        assertTrue(AppDriver.waitUntil { servers.apiData().messages.first { it.get("id").asLong == 4L }.get("important").asBoolean })
        assertTrue(AppDriver.waitUntil { messages(chat).first().important })
        // the row shows the important mark beside its date
        assertTrue(AppDriver.waitUntil { newestRow(chat).findViewById<View>(R.id.important).let { it.isShown && it.width > 0 } })
        // The latest toast confirms the mark.
        assertEquals("Marked as important", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyInTheSelectionBarPutsTheSelectedTextsOnTheClipboardAndClosesTheBar() {
        val chat = openChat(2)
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "At ten?" })

        longPressNewest(chat)
        // Searches the adapter's items, not messages(chat), so the index is an adapter position
        // even when the list holds items that are not Message.
        val older = (chat.findViewById<RecyclerView>(R.id.recyclerView).adapter as MessageAdapter).items
            .indexOfFirst { it is Message && it.text == "Fine, thanks. Coffee tomorrow?" }
        // A plain click on a second row while the bar is open adds it to the selection.
        chat.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(older)!!.itemView.performClick()
        chat.findViewById<View>(R.id.copy).performClick()

        val clipboard = chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The two texts are joined with a newline, oldest first, even though the list runs newest
        // first.
        assertEquals("Fine, thanks. Coffee tomorrow?\nAt ten?", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Copying closes the selection bar.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.selection_layout).visibility)
    }

    /** On a 320 dp screen: the bars show only when used and fit it, a group chat's rows show their sender's avatar and footer whole. */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    fun aGroupChatOnASmallScreenShowsItsRowsAndBarsWithinIt() {
        // Row 0 is the conversation whose newest message has the highest id, here the group chat.
        val chat = openChat(0)
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "I'll bring the tent." })
        // Both bars are GONE until a row is selected or a message is edited.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.selection_layout).visibility)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.edit_layout).visibility)
        val row = chat.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        // The sender's avatar takes less than a quarter of the row's width on this narrow screen.
        assertTrue(row.findViewById<View>(R.id.photo).width < row.width / 4)
        // the footer's line: the read mark, then the sender and time, whole
        val footer = (row.findViewById<ViewGroup>(R.id.message_layout)).let { it.getChildAt(it.childCount - 1) }
        // The footer is the last child of message_layout.
        val date = footer.findViewById<TextView>(R.id.date)
        val status = footer.findViewById<View>(R.id.status)
        assertTrue(date.text.startsWith("Boris Ivanov, "))
        // A width at least as large as the measured text means the sender and time are not cut
        // short.
        assertTrue(date.width >= date.paint.measureText(date.text.toString()))
        // The date's left edge must lie at or right of the status mark's right edge, so the two do
        // not overlap.
        assertTrue(IntArray(2).also { date.getLocationInWindow(it) }[0] >= IntArray(2).also { status.getLocationInWindow(it) }[0] + status.width)

        longPressNewest(chat)
        val delete = chat.findViewById<View>(R.id.delete)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.selection_layout).visibility)
        val at = IntArray(2).also { delete.getLocationInWindow(it) }
        // The delete button has a width and its right edge is inside the window's width.
        assertTrue(delete.width > 0 && at[0] + delete.width <= chat.window.decorView.width)
    }

    @Test
    fun aDraftLeftInTheInputIsThereWhenTheChatOpensAgain() {
        // Both openings use this one screen, so the draft must survive within the running app
        // rather than through a new sign-in.
        val screen = AppStart.launchAndSignIn(servers)
        val chat = openChat(1, screen)
        chat.findViewById<EditText>(R.id.input_edit_text).setText("Half-written")
        // leaving the chat stops its screen
        chat.onBackPressed()
        // onBackPressed alone does not move the activity through its lifecycle here, so the stop
        // callback is run directly.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(chat)
        // The condition is never true, so this just waits out the 1000 timeout and its result is
        // ignored.
        AppDriver.waitUntil(1000) { false }

        // Opens the same conversation again from the same screen.
        val again = openChat(1, screen)
        assertEquals("Half-written", again.findViewById<EditText>(R.id.input_edit_text).text.toString())
    }

    @Test
    fun scrollingUpToTheOldestShownMessageLoadsTheOlderPage() {
        // 35 incoming messages for peer 102 give it the highest message ids, so it becomes row 0
        // in serverTitles for the openChat below.
        repeat(35) { servers.apiData().receiveMessage(102, "Ticket news $it") }
        val chat = openChat(0)
        // The first page holds 30 of the 37 messages.
        assertTrue(AppDriver.waitUntil { history(chat).size == 30 })

        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolling to the oldest shown message triggers loading of the next page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)

        // 37 is the 35 added messages plus the conversation's 2 earlier ones.
        assertTrue(AppDriver.waitUntil { history(chat).size == 37 })
        // The two oldest are the conversation's earlier messages, oldest last.
        assertEquals(listOf("Yes, two of them.", "Boris, did you get the tickets?"), history(chat).takeLast(2))
        // No message appears twice after the second page is merged.
        assertEquals(37, history(chat).distinct().size)
    }

    @Test
    fun aForwardedMessageGoesOutWithTheNextMessageInTheConversationPickedForIt() {
        val chat = openChat(1)
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })

        longPressNewest(chat)
        chat.findViewById<View>(R.id.forward).performClick()
        // The forward button starts a conversation picker, which follow returns.
        val picker = AppStart.follow(chat)
        lateinit var rows: RecyclerView
        // rows is set inside the lambda, so each poll looks at the picker's current list.
        assertTrue(AppDriver.waitUntil { rows = picker.findViewById(R.id.recyclerView); AppDriver.visibleTexts(picker).contains("Anna Smirnova") })
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title)?.text?.toString() == "Anna Smirnova" }
            .findViewById<View>(R.id.dialog).performClick()
        // Picking a conversation starts its chat, the screen where the forwarded message waits for
        // the next send.
        val anna = AppStart.follow(picker)
        assertTrue(AppDriver.waitUntil { history(anna).firstOrNull() == "At ten?" })
        anna.findViewById<EditText>(R.id.input_edit_text).setText("From Boris")
        anna.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { servers.apiData().messages.last().get("text").asString == "From Boris" })
        val sent = servers.apiData().messages.last()
        // The forward goes out to peer 101 as fwd_messages holding only message 6.
        assertEquals(101L, sent.get("peer_id").asLong)
        assertEquals(listOf(6L), sent.getAsJsonArray("fwd_messages").map { it.asJsonObject.get("id").asLong })
    }

    @Test
    fun aMessageMarkedAsSpamLeavesTheChatAndIsReportedToTheServer() {
        val chat = openChat(1)
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })

        longPressNewest(chat)
        chat.findViewById<View>(R.id.spam).performClick()

        // The newest message leaves the list, so the one before it becomes first.
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Boris, did you get the tickets?" })
        // The server records exactly one spam report, for id 6.
        assertEquals(listOf(6L), servers.apiData().spam.map { it.get("id").asLong })
        assertEquals("Marked as spam", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGroupChatsTitleOpensAboutChatWithItsMembersWhereItIsRenamed() {
        // Uses the long-poll variant because the open chat learns of the rename only through the
        // service message that the long poll delivers.
        val chat = openGroupChatWithLongPoll()
        val about = openAboutChat(chat)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).contains("Weekend trip") })
        val title = about.findViewById<EditText>(R.id.title)
        assertEquals("Weekend trip", title.text.toString())
        // the members' card under the chat's own
        about.findViewById<RecyclerView>(R.id.recycler).scrollToPosition(1)
        // The members' card is the second item of About chat's list.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).containsAll(listOf("3 members", "Anna Smirnova", "Boris Ivanov")) })

        title.setText("Lake weekend")
        // The toolbar's done item sends the edited title.
        shadowOf(about).clickMenuItem(R.id.action_done)

        // The server's chat_settings title changes before the toast and the open chat are checked.
        assertTrue(AppDriver.waitUntil { chatSettings().get("title").asString == "Lake weekend" })
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Chat title changed" })
        // the open chat takes the new title with the service message that the long poll brings
        assertTrue(AppDriver.waitUntil(15_000) { AppDriver.visibleTexts(chat).contains("Lake weekend") })
    }

    @Test
    fun leavingAGroupChatFromAboutChatTakesTheAccountOutOfIt() {
        // With no chat given, openAboutChat opens the group chat from a fresh sign-in.
        val about = openAboutChat()
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).contains("Weekend trip") })
        // Leave chat sits on the third card of the list.
        about.findViewById<RecyclerView>(R.id.recycler).scrollToPosition(2)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).contains("Leave chat") })

        clickText(about, "Leave chat")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Confirming sets the chat's state to left on the server.
        assertTrue(AppDriver.waitUntil { chatSettings().get("state").asString == "left" })
        // 101 and 102 remain; 100, which is in the list that the add-member test starts from, is
        // gone.
        assertEquals(listOf(101L, 102L), chatSettings().getAsJsonArray("active_ids").map { it.asLong })
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "You left the chat" })
    }

    @Test
    fun aGroupChatMutedInAboutChatShowsItsNotificationsOffThere() {
        val about = openAboutChat()
        // muteForAnHour already checks that the row now offers to turn notifications on.
        muteForAnHour(about)
        assertFalse(AppDriver.visibleTexts(about).contains("Notifications on"))
    }

    @Test
    fun aGroupChatMutedInAboutChatIsTurnedBackOnThere() {
        val about = openAboutChat()
        muteForAnHour(about)

        // Clicking the notifications row of a muted chat turns it back on.
        clickText(about, "Notifications")
        assertTrue(AppDriver.waitUntil {
            // Reads the push settings under a lock on apiData and deep-copies them, so the check
            // below works on a snapshot.
            val push = synchronized(servers.apiData()) { SettingsMethods.pushSettings(servers.apiData()).deepCopy() }
            // Waits for the group chat's entry, under the same peer id that chatSettings uses, to
            // have disabled_until 0.
            push.getAsJsonObject("conversations").getAsJsonArray("items").any { it.asJsonObject["peer_id"].asLong == 2000000001L && it.asJsonObject["disabled_until"].asLong == 0L }
        })
        assertTrue(AppDriver.waitUntil { "Notifications on" in AppDriver.visibleTexts(about) })
    }

    @Test
    fun theInviteLinkFromAboutChatIsCopied() {
        val about = openAboutChat()
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).contains("Get invite link") })
        // Getting the link puts it on the clipboard.
        clickText(about, "Get invite link")

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Copied to clipboard" })
        val clip = (about.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clipboard must hold the server's invite link for the group chat.
        assertEquals(servers.apiData().inviteLinks[2000000001L], clip.getItemAt(0).text.toString())
    }

    @Test
    fun aFriendPickedInAboutChatJoinsTheChat() {
        val chat = openGroupChatWithLongPoll()
        val about = openAboutChat(chat)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).contains("Weekend trip") })
        // Scrolls on each poll, since the list may rebind before the Add member row is drawn.
        assertTrue(AppDriver.waitUntil { about.findViewById<RecyclerView>(R.id.recycler).scrollToPosition(1); AppDriver.visibleTexts(about).contains("Add member") })
        // Clears earlier launches, so the peek below sees the request that Add member starts.
        shadowOf(about).clearNextStartedActivities()
        clickText(about, "Add member")
        // Peeks without removing, so follow can still take the same started activity.
        val request = shadowOf(about).peekNextStartedActivityForResult()
        val select = AppStart.follow(about)
        assertTrue(AppDriver.waitUntil { "Chloe Martin" in AppDriver.visibleTexts(select) })
        clickText(select, "Chloe Martin")
        // Picking a friend finishes the selection screen at once.
        assertTrue(select.isFinishing)
        // Delivers the selection's result code and intent to About chat against the original
        // request, as the system would.
        shadowOf(about).receiveResult(request.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)

        // 103 joins the three members that were there before.
        assertTrue(AppDriver.waitUntil { chatSettings().getAsJsonArray("active_ids").map { it.asLong } == listOf(100L, 101L, 102L, 103L) })
        // the chat loaded again, its members' card
        assertTrue(AppDriver.waitUntil { about.findViewById<RecyclerView>(R.id.recycler).scrollToPosition(1); AppDriver.visibleTexts(about).contains("4 members") })
        // and the open chat
        assertTrue(AppDriver.waitUntil(15_000) { AppDriver.visibleTexts(chat).contains("4 members") })
    }

    @Test
    fun aPictureFromTheDeviceBecomesTheChatsPhoto() {
        val about = openAboutChat()
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).contains("Change photo") })
        clickText(about, "Change photo")
        // Takes the chooser request that Change photo started.
        val chooser = shadowOf(about).nextStartedActivityForResult
        // Writes a real 8 by 8 PNG into the cache dir, so the upload has a readable file.
        val picture = File(about.cacheDir, "lake.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Answers the chooser with RESULT_OK and the file's Uri.
        shadowOf(about).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        // The server's photo_200 must end with the uploaded file's name.
        assertTrue(AppDriver.waitUntil { chatSettings().getAsJsonObject("photo")?.get("photo_200")?.asString?.endsWith("/lake.png") == true })
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Chat photo uploaded" })
    }

    @Test
    fun theChatsPhotoIsDeletedFromAboutChat() {
        val about = openAboutChat()
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).contains("Delete photo") })
        clickText(about, "Delete photo")

        // Deleting removes the photo key from chat_settings altogether.
        assertTrue(AppDriver.waitUntil { !chatSettings().has("photo") })
        assertTrue(AppDriver.waitUntil { "Delete photo" !in AppDriver.visibleTexts(about) })
    }

    @Test
    fun anotherAccountOpeningTheChatsInviteLinkJoinsTheChat() {
        // Signs in as another account and passes the group chat's invite link to the app at
        // launch.
        val main = AppStart.launchAndSignIn(servers, "dmitry@example.com", "secret-104", link = Uri.parse("https://vk.me/join/weekendtrip"))
        // A lambda, so each call looks again for the latest shown AlertDialog whose message reads
        // Join.
        val join = { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Join" } }
        // On failure the message lists the messages of all shown dialogs.
        assertTrue(ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(android.R.id.message)?.text }.toString(), AppDriver.waitUntil { join() != null })
        join()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The joining account's id enters the chat's active_ids.
        assertTrue(AppDriver.waitUntil { 104L in chatSettings().getAsJsonArray("active_ids").map { it.asLong } })
        // the joined chat opens
        assertTrue(AppDriver.waitUntil {
            // Peeks without consuming, so a matching activity stays queued.
            val next = shadowOf(main).peekNextStartedActivity()
            // Removes a started activity that is not ChatActivity, so the next poll peeks at the
            // one after it.
            if (next != null && next.component?.className != ChatActivity::class.java.name) shadowOf(main).nextStartedActivity
            next?.component?.className == ChatActivity::class.java.name
        })
    }

    /**
     * The group chat's chat_settings; the !! throws if the server has no conversation under that
     * peer id.
     */
    private fun chatSettings() = servers.apiData().conversations[2000000001L]!!.getAsJsonObject("chat_settings")

    /** Signs in, runs the long-poll service that the sign-in started, as Android would, and opens the group chat. */
    private fun openGroupChatWithLongPoll(): Activity {
        // Keeps the sign-in screen, because the long-poll service is started from it.
        val screen = AppStart.launchAndSignIn(servers)
        // Stored in longPoll so stopLongPoll destroys it after the test.
        longPoll = LongPollTest.startLongPoll(screen)
        return openChat(0, screen)
    }

    /** Opens the group chat (unless open in [chat]) and taps its title in the toolbar. */
    private fun openAboutChat(chat: Activity = openChat(0)): Activity {
        // Waits for the group chat's newest message, so the chat has loaded before its title is
        // tapped.
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "I'll bring the tent." })
        // The toolbar's conversation container is the title that opens About chat.
        chat.findViewById<View>(R.id.conversation_container).performClick()
        // Returns the About chat activity that the tap started.
        return AppStart.follow(chat)
    }

    /** The conversations' titles, newest first, as the server lists them. */
    private fun serverTitles(): List<String> {
        // Works only on the stub's data, so its order depends on messages added earlier in the
        // test.
        val data = servers.apiData()
        // Maps each peer to its highest message id; for example, peers with highest ids 6 and 4
        // sort as the first, then the second.
        val last = data.messages.groupBy { it.get("peer_id").asLong }.mapValues { (_, ms) -> ms.maxOf { it.get("id").asLong } }
        // Sorts peers by that id, highest first, then takes each peer's title.
        return last.keys.sortedByDescending { last.getValue(it) }.map { peer ->
            data.conversations[peer]?.getAsJsonObject("chat_settings")?.get("title")?.asString
                ?: data.users.getValue(peer).let { it.get("first_name").asString + " " + it.get("last_name").asString }
        }
    }

    /** Clicks the view that shows [text], or the nearest clickable view around it. */
    /** Mutes the chat for an hour from About chat's notifications row. */
    private fun muteForAnHour(about: Activity) {
        // Both the row and its current state must show before the row is clicked.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).containsAll(listOf("Notifications", "Notifications on")) })
        clickText(about, "Notifications")
        // The hour option of the mute dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.hour).performClick()
        // Muted, the row offers to turn notifications on.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(about).any { it.startsWith("Turn on notifications ") } })
    }

    private fun clickText(activity: Activity, text: String) {
        // Searches depth first and returns the first TextView whose whole text equals text.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Throws if no view shows text.
        var view: View = find(activity.window.decorView)!!
        // Climbs the parents until it reaches a clickable view, so text inside a clickable row
        // clicks the row.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        // The condition is true from the first check, so this returns without waiting for any
        // state.
        AppDriver.waitUntil { true }
    }

    /**
     * Adapter position 0 is the newest message; the !! throws if that row is not laid out.
     */
    private fun newestRow(chat: Activity): View = chat.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView

    private fun longPressNewest(chat: Activity) {
        newestRow(chat).performLongClick()
        // The condition is true from the first check, so this returns without waiting for the
        // selection bar.
        AppDriver.waitUntil { true }
    }

    /** The texts of the messages that the chat's list holds, newest first. */
    private fun history(chat: Activity): List<String> = messages(chat).map { it.text.orEmpty() }

    /**
     * filterIsInstance drops every adapter item that is not a Message, so list indices here may
     * differ from adapter positions.
     */
    private fun messages(chat: Activity): List<Message> =
        (chat.findViewById<RecyclerView>(R.id.recyclerView).adapter as MessageAdapter).items.filterIsInstance<Message>()

    /**
     * Opens the Messages tab of [screen] (a fresh sign-in by default) and clicks the conversation row
     * at [row] once the list shows the server's conversations (the stored ones of an earlier test
     * may show first, in their order).
     */
    private fun openChat(row: Int, screen: Activity = AppStart.launchAndSignIn(servers)): Activity {
        // Opens the Messages tab and returns its conversation list.
        val list = MessagesTest.openConversations(screen)
        val title = serverTitles()[row]
        // Waits for the row's title to equal the server's title for that index, so the click below
        // lands on the intended conversation.
        assertTrue(AppDriver.waitUntil { list.getChildAt(row)?.findViewById<TextView>(R.id.title)?.text?.toString() == title })
        // The row's dialog view is the clickable part that opens the chat.
        list.getChildAt(row).findViewById<ViewGroup>(R.id.dialog).performClick()
        // Returns the chat activity that the click started.
        val chat = AppStart.follow(screen)
        // Waits for a visible ChatFragment, so callers can look up its views.
        assertTrue(AppDriver.waitUntil { (chat as FragmentActivity).supportFragmentManager.fragments.any { it is ChatFragment && it.isVisible } })
        return chat
    }
}
