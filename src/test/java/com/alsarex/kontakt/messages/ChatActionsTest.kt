/*
 * Drives the signed-in app against stub servers, working the chat screen as a user would and then
 * checking both the chat's message list and the stub server's stored data. Each test starts fresh
 * servers, signs in through `openChat` or `openAboutChat`, acts on views, and waits with
 * `AppDriver.waitUntil` for the outcome. Helpers share one pattern: find a row or view, act on it,
 * then let the app catch up with a wait before asserting. Two test-only content providers stand in
 * for the device's media store and a keyboard app. A shadow recorder writes bytes on stop, so a
 * voice recording has a file to upload.
 */
package com.alsarex.kontakt.messages

import android.Manifest
import android.app.Activity
import android.media.MediaRecorder
import android.os.SystemClock
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.view.inputmethod.EditorInfo
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.google.android.material.tabs.TabLayout
import com.vanniktech.emoji.EmojiTextView
import com.alsarex.kontakt.ui.view.StickerView
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatFragment
import app.chat.holder.MessageAdapter
import app.ui.ClickableColorSpan
import app.dialogs.StickersPackDialog
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.DeletedMessage
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.ui.view.PinnedMessageView
import java.io.File
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.SettingsMethods
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog

/** The chat screen's message actions: edit, restore, pin and unpin, and the voice message upload; About chat's new invite link and mute dialog. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatActionsTest {

    private lateinit var servers: StubServers

    /**
     * Runs before each test, so the app never sees data a previous test changed. It snapshots the
     * upload keys before the app starts, so `uploads()` can tell seeded files from sent ones.
     */
    @Before
    fun startServers() { servers = AppDriver.startServers(); seededFiles = servers.apiData().uploads.keys.toSet() }

    // the files that the seed stores as uploads at start (a video's file); what a test sends comes after them
    private lateinit var seededFiles: Set<String>
    /**
     * Only the uploads a test caused: all keys minus those in `seededFiles`. An empty map
     * therefore means nothing was uploaded. A single key means exactly one file went up, as the
     * voice, keyboard and photo tests assert with `single()`.
     */
    private fun uploads() = servers.apiData().uploads.filterKeys { it !in seededFiles }

    /**
     * Stops the app after each test, whatever the result, so the next test's sign-in starts from a
     * fresh launch.
     */
    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun anEditedMessageChangesOnTheServerAndInTheChat() {
        val chat = openChat("Boris Ivanov")
        // The history is newest first, so index 1 is the second newest message. This one is the
        // account's own message, which can be edited.
        assertTrue(AppDriver.waitUntil { history(chat).getOrNull(1) == "Boris, did you get the tickets?" })

        // The long press opens the message's action bar, where `R.id.edit` sits. It is the row at
        // adapter position 1, the message checked above.
        longPress(chat, 1)
        chat.findViewById<View>(R.id.edit).performClick()
        val input = chat.findViewById<EditText>(R.id.input_edit_text)
        assertEquals("Boris, did you get the tickets?", input.text.toString())
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.edit_layout).visibility)
        input.setText("Boris, did you get the train tickets?")
        chat.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { history(chat).getOrNull(1) == "Boris, did you get the train tickets?" })
        // The stub server keeps this message under id 5; its stored text must now be the edited
        // one.
        assertEquals("Boris, did you get the train tickets?", serverMessage(5).get("text").asString)
        // Still two messages: the edit replaced the text in place rather than adding a new
        // message.
        assertEquals(2, history(chat).size)
        // After a successful send, edit mode ends: the edit bar hides and the input is emptied.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.edit_layout).visibility)
        assertEquals("", input.text.toString())
    }

    @Test
    fun anEditTheServerRefusesLeavesTheMessageAsItWasAndTheInputInEditMode() {
        val chat = openChat("Boris Ivanov")
        // The newest message here is Boris's, not the account's, so the server is expected to
        // refuse the edit.
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })

        // Boris's own message: only the account's messages can be edited
        longPress(chat, 0)
        chat.findViewById<View>(R.id.edit).performClick()
        chat.findViewById<EditText>(R.id.input_edit_text).setText("Yes, three of them.")
        chat.findViewById<View>(R.id.send_button).performClick()

        // Any toast counts as the sign of the refusal; its text is not checked.
        assertTrue(AppDriver.waitUntil { ShadowToast.getLatestToast() != null })
        // Neither the server nor the chat changes, and the input keeps the new text in edit mode,
        // so the user can retry or cancel.
        assertEquals("Yes, two of them.", serverMessage(6).get("text").asString)
        assertEquals("Yes, two of them.", history(chat).first())
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.edit_layout).visibility)
        assertEquals("Yes, three of them.", chat.findViewById<EditText>(R.id.input_edit_text).text.toString())
    }

    @Test
    fun aDeletedMessageIsRestoredFromItsNoticeInTheChat() {
        val chat = openChat("Anna Smirnova")
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "At ten?" })

        longPress(chat, 0)
        // Deleting turns the row into a `DeletedMessage` notice, and the server drops message id 4
        // at once.
        chat.findViewById<View>(R.id.delete).performClick()
        assertTrue(AppDriver.waitUntil { items(chat).firstOrNull() is DeletedMessage })
        assertTrue(servers.apiData().messages.none { it.get("id").asLong == 4L })
        val notice = row(chat, 0).findViewById<TextView>(R.id.text)
        assertEquals("Message deleted. Restore", notice.text.toString())

        // The "Restore" part of the notice is a `ClickableColorSpan`; `single()` also asserts
        // there is exactly one. Its `onClick` is called directly with the notice view.
        val text = notice.text as Spanned
        text.getSpans(0, text.length, ClickableColorSpan::class.java).single().onClick(notice)

        // Restoring brings the same text back both in the chat's list and on the server under id
        // 4.
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "At ten?" })
        assertEquals("At ten?", serverMessage(4).get("text").asString)
        assertEquals("Message restored", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aMessagePinnedInAGroupChatShowsAboveItAndIsUnpinnedFromThere() {
        val chat = openChat("Weekend trip")
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "I'll bring the tent." })
        val pinned = chat.findViewById<PinnedMessageView>(R.id.pinned_message)
        // With nothing pinned at the start, the pinned bar is hidden.
        assertEquals(View.GONE, pinned.visibility)

        longPress(chat, 0)
        chat.findViewById<View>(R.id.pin).performClick()

        assertTrue(AppDriver.waitUntil { pinned.visibility == View.VISIBLE })
        assertEquals("I'll bring the tent.", pinned.findViewById<TextView>(R.id.text).text.toString())
        assertEquals("Boris Ivanov", pinned.findViewById<TextView>(R.id.name).text.toString())
        // The server records the pin in the group chat's `chat_settings` as a `pinned_message`
        // object; id 9 is the message pinned above.
        assertEquals(9L, chatSettings().getAsJsonObject("pinned_message").get("id").asLong)

        // The bar's `more` button opens a popup menu; `clickPopupItem` picks "Unpin" from it.
        // Unpinning hides the bar and removes the key from `chat_settings`.
        pinned.findViewById<View>(R.id.more).performClick()
        clickPopupItem("Unpin")
        assertTrue(AppDriver.waitUntil { pinned.visibility == View.GONE })
        assertFalse(chatSettings().has("pinned_message"))
    }

    @Test
    fun tappingThePinnedMessageGoesToItInTheHistory() {
        // Pins message 9 on the server before the app opens. `deepCopy` keeps the pinned object
        // separate from the entry in the message list.
        chatSettings().add("pinned_message", serverMessage(9).deepCopy())
        // Forty newer messages from user 101 arrive in the group chat. They push the pinned
        // message out of the loaded history, which the assertion after the chat opens confirms.
        repeat(40) { servers.apiData().receiveMessage(2000000001L, 101L, "Tent news $it") }
        val chat = openChat("Weekend trip")
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Tent news 39" })
        val pinned = chat.findViewById<PinnedMessageView>(R.id.pinned_message)
        assertTrue(AppDriver.waitUntil { pinned.visibility == View.VISIBLE })
        assertFalse(history(chat).contains("I'll bring the tent."))

        pinned.performClick()

        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // Passes once the pinned message has been loaded into the adapter and its row is laid out.
        // Part of the row must lie inside the list: its bottom is below the list's top and its top
        // is above the list's bottom.
        assertTrue(AppDriver.waitUntil {
            val at = items(chat).indexOfFirst { it is Message && it.text == "I'll bring the tent." }
            at >= 0 && list.findViewHolderForAdapterPosition(at)?.itemView?.let { it.isShown && it.bottom > 0 && it.top < list.height } == true
        })
    }

    @Test
    @Config(shadows = [RecordingMediaRecorder::class])
    fun aRecordedVoiceMessageIsUploadedAndSent() {
        // Recording needs the microphone permission; granting it up front keeps a permission
        // request from stopping the press.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = openChat("Boris Ivanov")
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })

        // held for longer than the shortest recording kept
        val mic = chat.findViewById<View>(R.id.mic_button)
        // DOWN starts the recording and UP stops it after about 700 ms, longer than the shortest
        // kept. `RecordingMediaRecorder.stop` then leaves bytes at the output path. The
        // `record_button` click follows.
        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The condition is never true, so this call only lets time pass; its result is ignored.
        AppDriver.waitUntil(700) { false }
        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
        chat.findViewById<View>(R.id.record_button).performClick()

        // One audio message shows as the newest message once it is sent.
        assertTrue(AppDriver.waitUntil { messages(chat).firstOrNull()?.audioMsgs?.size == 1 })
        val sent = servers.apiData().messages.last()
        // 102 is the peer id the stub server gives the chat with Boris; the same check appears in
        // the sticker test.
        assertEquals(102L, sent.get("peer_id").asLong)
        val attachment = sent.getAsJsonArray("attachments").single().asJsonObject
        assertEquals("audio_message", attachment.get("type").asString)
        // Exactly one new upload, and the message's `link_mp3` points at that upload's URL. This
        // ties the sent attachment to the recorded file.
        val key = uploads().keys.single()
        assertEquals(attachment.getAsJsonObject("audio_message").get("link_mp3").asString, uploads().getValue(key).url)
    }

    @Test
    @Config(shadows = [RecordingMediaRecorder::class])
    fun aRecordingShorterThanHalfASecondIsDroppedUnsent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = openChat("Boris Ivanov")
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })
        val sentBefore = servers.apiData().messages.size

        val mic = chat.findViewById<View>(R.id.mic_button)
        // DOWN and UP come back to back, so the recording is shorter than the app's minimum.
        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
        // A full second's pause gives the app time to upload or send, if it did; the checks below
        // expect that it did neither.
        AppDriver.waitUntil(1000) { false }

        // The app's own string resource is compared, not a literal, so the check holds whatever
        // the locale text is.
        assertEquals(chat.getString(R.string.flex_recording_too_short), ShadowToast.getTextOfLatestToast())
        assertTrue(uploads().isEmpty())
        assertEquals(sentBefore, servers.apiData().messages.size)
        assertEquals("Yes, two of them.", history(chat).first())
    }

    @Test
    fun anEmojiPickedInTheInputsPanelGoesOutInTheMessage() {
        val chat = openChat("Boris Ivanov")
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })

        // `toggle_button` opens the inputs panel that holds the emoji and sticker tabs.
        chat.findViewById<View>(R.id.toggle_button).performClick()
        lateinit var emoji: EmojiTextView
        // Takes the first emoji on screen in `add_content_panel`; `shown` skips hidden pages, so
        // it comes from the visible tab.
        assertTrue(AppDriver.waitUntil { shown(chat.findViewById(R.id.add_content_panel), EmojiTextView::class.java).firstOrNull()?.also { emoji = it } != null })
        val picked = emoji.text.toString()
        emoji.performClick()
        val input = chat.findViewById<EditText>(R.id.input_edit_text)
        // Picking the emoji puts its text, and nothing else, into the empty input.
        assertEquals(picked, input.text.toString())
        chat.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == picked })
        assertEquals(picked, servers.apiData().messages.last().get("text").asString)
    }

    @Test
    fun aStickerPickedInTheInputsPanelGoesOutAsAStickerMessage() {
        // The sign-in screen is kept so the chat can be opened a second time later without signing
        // in again.
        val screen = AppStart.launchAndSignIn(servers)
        val chat = openChat("Boris Ivanov", screen)
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })

        chat.findViewById<View>(R.id.toggle_button).performClick()
        // the account's first sticker pack, after the templates, emoji and recent stickers tabs
        lateinit var tabs: TabLayout
        // The tab at index 4 exists only once the packs have loaded, hence the wait for more than
        // four tabs.
        assertTrue(AppDriver.waitUntil { tabs = chat.findViewById(R.id.keyboard_page_tabs); tabs.tabCount > 4 })
        tabs.getTabAt(4)!!.select()
        lateinit var sticker: StickerView
        assertTrue(AppDriver.waitUntil { shown(chat.findViewById(R.id.add_content_panel), StickerView::class.java).firstOrNull()?.also { sticker = it } != null })
        sticker.performClick()

        assertTrue(AppDriver.waitUntil { messages(chat).firstOrNull()?.stickers?.size == 1 })
        val sent = servers.apiData().messages.last()
        assertEquals(102L, sent.get("peer_id").asLong)
        val attachment = sent.getAsJsonArray("attachments").single().asJsonObject
        // The server records the sticker's id from the account's pack as `sticker_id`.
        assertEquals(8101L, attachment.getAsJsonObject("sticker").get("sticker_id").asLong)

        // opened again, the chat shows the sticker as the server keeps it, with its own images
        chat.finish()
        val again = openChat("Boris Ivanov", screen)
        assertTrue(AppDriver.waitUntil { messages(again).firstOrNull()?.stickers?.firstOrNull()?.imagesWithBackground?.isNotEmpty() == true })
        assertTrue(AppDriver.waitUntil { shown(again.findViewById(R.id.recyclerView), StickerView::class.java).isNotEmpty() })
    }

    @Test
    fun aStickerOfTheAppsOwnPackThatIsNotBoughtShowsItsPackInsteadOfGoingOut() {
        val chat = openChat("Boris Ivanov")
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })
        val sentBefore = servers.apiData().messages.size

        chat.findViewById<View>(R.id.toggle_button).performClick()
        // the app's first pack, after the account's two packs
        lateinit var tabs: TabLayout
        // Tab 6 is the app's own first pack; the wait covers the packs loading.
        assertTrue(AppDriver.waitUntil { tabs = chat.findViewById(R.id.keyboard_page_tabs); tabs.tabCount > 6 })
        tabs.getTabAt(6)!!.select()
        lateinit var sticker: StickerView
        assertTrue(AppDriver.waitUntil { shown(chat.findViewById(R.id.add_content_panel), StickerView::class.java).firstOrNull()?.also { sticker = it } != null })
        sticker.performClick()

        // A sticker from a pack that is not bought opens `StickersPackDialog` as a child fragment
        // of the `ChatFragment`, not a message.
        val chatFragment = (chat as FragmentActivity).supportFragmentManager.fragments.first { it is ChatFragment }
        assertTrue(AppDriver.waitUntil { chatFragment.childFragmentManager.fragments.any { it is StickersPackDialog } })
        // A half-second pause, result ignored, gives a wrongful send time to show before the
        // counts are compared.
        AppDriver.waitUntil(500) { false }
        assertEquals(sentBefore, servers.apiData().messages.size)
        assertTrue(uploads().isEmpty())
    }

    @Test
    fun anImageFromTheKeyboardIsUploadedAsADocumentAndSent() {
        val chat = openChat("Boris Ivanov")
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })
        // Registers `KeyboardFiles` under the authority used in the URI below. It serves the
        // 128-byte file written next from the chat's cache directory.
        Robolectric.setupContentProvider(KeyboardFiles::class.java, "kontakt.test.keyboard")
        File(chat.cacheDir, "keyboard").mkdirs()
        File(chat.cacheDir, "keyboard/map.png").writeBytes(ByteArray(128) { it.toByte() })

        // the keyboard commits the image into the input
        val input = chat.findViewById<EditText>(R.id.input_edit_text)
        val editorInfo = EditorInfo()
        // The input's own `InputConnection`, as a keyboard would get it; `editorInfo` is filled in
        // by the call.
        val connection = input.onCreateInputConnection(editorInfo)!!
        assertTrue(InputConnectionCompat.commitContent(connection, editorInfo,
            InputContentInfoCompat(Uri.parse("content://kontakt.test.keyboard/map.png"), ClipDescription("map", arrayOf("image/png")), null), 0, null))
        // Called only to let the app handle the committed content before sending; the result is
        // ignored.
        AppDriver.waitUntil { true }
        chat.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { messages(chat).firstOrNull()?.docs?.size == 1 })
        val sent = servers.apiData().messages.last()
        val doc = sent.getAsJsonArray("attachments").single().asJsonObject.getAsJsonObject("doc")
        // The document keeps the file's name as its title, and the upload holds the file's 128
        // bytes.
        assertEquals("map.png", doc.get("title").asString)
        assertEquals(128, uploads().values.single().bytes.size)
    }

    @Test
    fun aPhotoPickedFromTheDeviceIsUploadedAndSentWithTheTextTyped() {
        // Registers `DeviceMedia` under the `media` authority, so the app's media-store queries
        // get its single photo row.
        Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
        val chat = openChat("Boris Ivanov")
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "Yes, two of them." })
        File(chat.cacheDir, "device").mkdirs()
        File(chat.cacheDir, "device/lake.png").writeBytes(ByteArray(200) { it.toByte() })

        // the attachment picker's page of the device's photos
        chat.findViewById<View>(R.id.attach_button).performClick()
        lateinit var picker: android.app.Dialog
        // The picker is the latest dialog once it shows its five tabs; `picker` keeps a reference
        // for the steps below.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.also { picker = it }?.findViewById<TabLayout>(R.id.add_content_tabs)?.tabCount == 5 })
        val tabs = picker.findViewById<TabLayout>(R.id.add_content_tabs)
        // Tab labels are read from `contentDescription`, in their order from 0 to 4; index 3 is
        // "Gallery".
        assertEquals(listOf("Photos", "Documents", "Videos", "Gallery", "Camera"), (0 until 5).map { tabs.getTabAt(it)!!.contentDescription.toString() })
        tabs.getTabAt(3)!!.select()
        lateinit var photo: View
        assertTrue(AppDriver.waitUntil {
            // The gallery page is the list with exactly one item and one laid-out child, matching
            // the provider's single row. That child is the photo to tap.
            shown(picker.window!!.decorView, RecyclerView::class.java).firstOrNull { it.adapter?.itemCount == 1 && it.childCount == 1 }?.also { photo = it.getChildAt(0) } != null
        })
        photo.performClick()
        // Closing the picker keeps the selected photo attached to the input, so the typed text and
        // the photo go out together.
        picker.dismiss()
        AppDriver.waitUntil { true }
        chat.findViewById<EditText>(R.id.input_edit_text).setText("The lake at dawn")
        chat.findViewById<View>(R.id.send_button).performClick()

        assertTrue(AppDriver.waitUntil { messages(chat).firstOrNull()?.photos?.size == 1 })
        val sent = servers.apiData().messages.last()
        assertEquals("The lake at dawn", sent.get("text").asString)
        assertEquals("The lake at dawn", messages(chat).first().text)
        val uploaded = sent.getAsJsonArray("attachments").single().asJsonObject.getAsJsonObject("photo")
        // The photo's first size links to the upload, and the upload holds the file's 200 bytes.
        assertEquals(uploads().values.single().url, uploaded.getAsJsonArray("sizes")[0].asJsonObject.get("url").asString)
        assertEquals(200, uploads().values.single().bytes.size)
    }

    @Test
    fun aNewInviteLinkTickedInAboutChatIsTheLinkCopiedThere() {
        val about = openAboutChat()
        lateinit var box: TextView
        // The checkbox is found by its label among shown views and tapped by a real touch, so its
        // own touch handling runs.
        assertTrue(AppDriver.waitUntil { shown(about.window.decorView, TextView::class.java).firstOrNull { it.text.toString() == "Generate a new invite link" }?.also { box = it } != null })
        tap(box)
        tap(shown(about.window.decorView, TextView::class.java).first { it.text.toString() == "Get invite link" })

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Copied to clipboard" })
        // The server now holds a link for the group chat other than the seeded one, and that new
        // link is what went to the clipboard.
        val link = servers.apiData().inviteLinks[2000000001L]
        assertFalse(link == "https://vk.me/join/weekendtrip")
        assertEquals(link, (about.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun theMuteDialogOnASmallScreenScrollsToForever() {
        val about = openAboutChat()
        lateinit var notifications: TextView
        assertTrue(AppDriver.waitUntil { shown(about.window.decorView, TextView::class.java).firstOrNull { it.text.toString() == "Notifications" }?.also { notifications = it } != null })
        tap(notifications)
        val forever = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.forever)
        // Asks the dialog's scrolling parents to bring the whole "forever" view on screen.
        forever.requestRectangleOnScreen(Rect(0, 0, forever.width, forever.height), true)
        AppDriver.waitUntil { true }
        val seen = Rect()
        // The visible part must be as tall as the view, so the whole of it is on screen, not only
        // a slice.
        assertTrue(forever.getGlobalVisibleRect(seen) && seen.height() == forever.height)
        tap(forever)

        assertTrue(AppDriver.waitUntil {
            // The server's data is read under its lock and copied there, so the check does not
            // read it while the server is writing.
            val muted = synchronized(servers.apiData()) { SettingsMethods.pushSettings(servers.apiData()).deepCopy() }
            // Muted forever shows as `disabled_until` of -1 for the group chat's peer id in the
            // push settings.
            muted.getAsJsonObject("conversations").getAsJsonArray("items").any { it.asJsonObject["peer_id"].asLong == 2000000001L && it.asJsonObject["disabled_until"].asLong == -1L }
        })
    }

    /** A finger's tap on the middle of [view], brought on screen first, through its window as the screen hands it on. */
    private fun tap(view: View) {
        // Scrolls the view fully on screen first; an off-screen point would not land on it.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        AppDriver.waitUntil { true }
        // The view's top-left corner in window coordinates, where the root view reads touch
        // points.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Dispatching through the root view makes the touch pass hit-testing down the tree, as
            // a finger's would. Both events share one down time and hit the view's centre.
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        AppDriver.waitUntil { true }
    }

    /** The device's media store, holding one photo. */
    class DeviceMedia : ContentProvider() {
        /**
         * With no projection, only `_id` is returned. Every requested column gets the one row's
         * value, and unknown columns get null. `_data` points at the file the photo test writes
         * under the cache directory.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf("_id")
            return MatrixCursor(columns).apply {
                addRow(columns.map {
                    when (it) {
                        "_id" -> 1L
                        "media_type" -> 1
                        "_display_name" -> "lake.png"
                        "_data" -> File(context!!.cacheDir, "device/lake.png").path
                        else -> null
                    }
                })
            }
        }

        /**
         * Every URI is reported as a PNG image.
         */
        override fun getType(uri: Uri) = "image/png"

        /**
         * Nothing to set up; returning true marks the provider as loaded.
         */
        override fun onCreate() = true

        /**
         * Read-only store: inserts return no URI, and deletes and updates change zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** The keyboard app's files, which it hands out with their paths as it commits them into the input. */
    class KeyboardFiles : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, "keyboard/" + uri.lastPathSegment)

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf("_data")
            // `_data` gets the file's path, and any other requested column gets the file name.
            // With no projection, only `_data` is returned.
            return MatrixCursor(columns).apply { addRow(columns.map { if (it == "_data") file(uri).path else uri.lastPathSegment }) }
        }

        /**
         * Opens the mapped file read-only, whatever `mode` asks for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

        /**
         * Every URI is reported as a PNG image.
         */
        override fun getType(uri: Uri) = "image/png"

        /**
         * Nothing to set up; returning true marks the provider as loaded.
         */
        override fun onCreate() = true

        /**
         * Read-only: inserts return no URI, and deletes and updates change zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** The microphone: Robolectric's recorder writes nothing, so this one leaves a short recording at its output path. */
    @Implements(MediaRecorder::class)
    class RecordingMediaRecorder : ShadowMediaRecorder() {
        /**
         * Runs in place of `MediaRecorder.stop` while the shadow is configured for a test.
         */
        @Implementation
        override fun stop() {
            super.stop()
            // Writes 256 bytes after the base stop, so the file exists and has content when the
            // app reads it to upload.
            File(outputPath).writeBytes(ByteArray(256) { it.toByte() })
        }
    }

    /** Clicks the item titled [title] in the popup menu that shows. */
    private fun clickPopupItem(title: String) {
        // The latest popup window's content; the menu's list sits somewhere inside it.
        val content = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // Depth-first search for the first `ListView`; views that are neither a list nor a group
        // end that branch with null.
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val list = find(content)!!
        // The first item whose `toString()` equals the title. `first` throws if the menu has no
        // such item.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        // Performs the click through the list with no item view, which is enough to run the
        // item-click listener.
        list.performItemClick(null, position, list.adapter.getItemId(position))
    }

    /** The views of [type] that show on the screen under [root]. */
    private fun <T : View> shown(root: View, type: Class<T>): List<T> {
        // Depth-first, parents before children, so `firstOrNull()` on the result is the first
        // match in tree order.
        val found = ArrayList<T>()
        fun walk(v: View) {
            // `isShown` is false if this view or any ancestor is hidden, so a hidden subtree is
            // skipped whole.
            if (!v.isShown) return
            if (type.isInstance(v)) found.add(type.cast(v))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    /**
     * Throws `NoSuchElementException` when the server holds no message with this id, as after a
     * delete.
     */
    private fun serverMessage(id: Long) = servers.apiData().messages.first { it.get("id").asLong == id }

    /**
     * The group chat's settings object on the server, read and changed in place by the pin tests.
     */
    private fun chatSettings() = servers.apiData().conversations[2000000001L]!!.getAsJsonObject("chat_settings")

    /**
     * Needs the row to be laid out; a position not yet bound fails the `!!`.
     */
    private fun row(chat: Activity, position: Int): View =
        chat.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Long-clicks the row, then waits once so the action bar it opens is in place.
     */
    private fun longPress(chat: Activity, position: Int) {
        row(chat, position).performLongClick()
        AppDriver.waitUntil { true }
    }

    /**
     * All the adapter's items, including `DeletedMessage` notices; `messages` and `history` narrow
     * it.
     */
    private fun items(chat: Activity): List<Any> = (chat.findViewById<RecyclerView>(R.id.recyclerView).adapter as MessageAdapter).items

    /**
     * Leaves out anything that is not a `Message`, such as a deleted-message notice.
     */
    private fun messages(chat: Activity): List<Message> = items(chat).filterIsInstance<Message>()

    /** The texts of the messages that the chat's list holds, newest first. */
    private fun history(chat: Activity): List<String> = messages(chat).map { it.text.orEmpty() }

    /** The group chat's About chat, opened from the title in the chat's toolbar. */
    private fun openAboutChat(): Activity {
        val chat = openChat("Weekend trip")
        // The group chat's newest message must show before the toolbar title is clicked to open
        // About chat.
        assertTrue(AppDriver.waitUntil { history(chat).firstOrNull() == "I'll bring the tent." })
        chat.findViewById<View>(R.id.conversation_container).performClick()
        return AppStart.follow(chat)
    }

    /** Signs in (unless [screen] is given), opens the Messages tab and clicks the conversation titled [title]. */
    private fun openChat(title: String, screen: Activity = AppStart.launchAndSignIn(servers)): Activity {
        val list = MessagesTest.openConversations(screen)
        lateinit var row: View
        // Polls the conversations list until a row with this exact title is laid out, and keeps
        // that row.
        assertTrue(AppDriver.waitUntil {
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == title }?.also { row = it } != null
        })
        row.findViewById<ViewGroup>(R.id.dialog).performClick()
        val chat = AppStart.follow(screen)
        // The new activity counts as open once a visible `ChatFragment` is in it.
        assertTrue(AppDriver.waitUntil { (chat as FragmentActivity).supportFragmentManager.fragments.any { it is ChatFragment && it.isVisible } })
        return chat
    }
}
