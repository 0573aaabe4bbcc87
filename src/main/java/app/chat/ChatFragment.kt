/*
 * Runs one conversation screen: it reads the peer and an optional user or group from its
 * arguments, fills a reverse-ordered message list from the history API page by page, and sets up a
 * child input fragment for text, stickers, emoji, voice and file sends. Server answers change the
 * adapter's items in place (deleted notices, restored messages, pending messages) or reload the
 * newest page through loadHistory. Attachments go out as a chain: photos upload one at a time with
 * a shared counter, then documents, then sendComposer sends the message. Many small classes wrap
 * Realm transactions with logging handlers. Event subscriptions last from onStart to onStop, and
 * the draft is stored on onPause.
 */
package app.chat

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.chat.holder.MessageAdapter
import app.data.RealmDatabaseManager
import app.kontakt.extensions.addMessageView
import app.kontakt.extensions.deleteMessage
import app.kontakt.extensions.deletePendingMessage
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.savePendingMessage
import app.kontakt.extensions.showMessagesNotification
import app.kontakt.extensions.updateReadState
import app.util.AppUtils
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.vk.api.model.VKApiIdsResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.realm.Realm
import java.lang.ref.WeakReference
import ui.callback.RefreshListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.kontakt.extensions.markInRead
import app.kontakt.extensions.markOutRead
import app.kontakt.extensions.saveConversationWithMessage
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import app.kontakt.extensions.updateLastMessage
import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.vk.api.sdk.VKApiProgressListener
import upload.UploadListener
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import app.data.PendingList
import app.kontakt.extensions.deleteDraft
import app.kontakt.extensions.resolveMessageAuthors
import app.kontakt.extensions.saveRecentEmoji
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.launch
import swipe.ReplyStarSwipeCallback
import app.kontakt.extensions.layoutPendingMessage
import app.kontakt.extensions.updateLastMessageIfNewer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tasks.AbstractTask
import app.vk.api.MessagesApi
import com.alsarex.kontakt.vk.api.model.VKApiSendMessageResponse
import com.quavito.flexinput.model.Attachment
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.ui.view.ToolbarConversationView
import kotlinx.coroutines.CoroutineDispatcher
import outgoing.OutgoingAttachments
import kotlin.coroutines.CoroutineContext
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.kontakt.extensions.getSelectedColor
import callbacks.InputListener
import com.alsarex.kontakt.model.User
import com.bumptech.glide.Glide
import com.quavito.flexinput.fragment.FlexInputFragment
import ui.callback.MessageListener
import app.kontakt.extensions.findDraft
import app.kontakt.extensions.openForwardConversationPicker
import com.quavito.flexinput.model.ForwardMessage
import app.kontakt.extensions.findHiddenPinnedMessage
import app.kontakt.extensions.setPinnedMessage
import com.alsarex.kontakt.model.DeletedMessage
import com.alsarex.kontakt.model.PinnedMessage
import com.alsarex.kontakt.ui.view.PinnedMessageView
import com.alsarex.kontakt.vk.api.model.VKApiPinnedMessage
import progress.LoadingDialog
import sending.AfterSendListener
import upload.Uploader
import app.emoji.EmojiStickerPagerFragment
import app.kontakt.extensions.getPaidStickerPacks
import app.kontakt.extensions.randomInRange
import app.kontakt.extensions.showStickersPack
import billing.FeatureFlags
import callbacks.MediaListener
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.KStickersPack
import input.EmojiSelectListener
import android.content.Context
import android.view.inputmethod.InputMethodManager
import app.util.AttachmentSorter
import app.listeners.UploadResultListener
import app.kontakt.extensions.copyToClipboard
import com.alsarex.kontakt.events.MessageCreatedByMeEvent
import com.alsarex.kontakt.events.MessageCreatedByOthersEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * peerId and the adapter are set in onViewCreated. Most methods below return early while adapter
 * is null, so calls made before the view exists change nothing.
 */
class ChatFragment : Fragment(), RefreshListener   {

    /**
     * Stays 0 until onViewCreated reads it, and also when the argument is absent; every request
     * then names peer 0.
     */
    internal var peerId: Long = 0

    /**
     * Null until onViewCreated. Many methods change its items in place and then notify only the
     * index they touched.
     */
    internal var adapter: MessageAdapter? = null

    internal lateinit var mToolbar: ToolbarConversationView

    /**
     * Main dispatcher, so coroutines started through getScope run on the UI thread and may touch
     * views and the adapter.
     */
    internal val dispatcher: CoroutineDispatcher = Dispatchers.Main

    /**
     * Realm writes and uploads switch to this context with withContext, then come back to the main
     * dispatcher.
     */
    internal fun getIoContext(): CoroutineContext = Dispatchers.IO

    /**
     * Each call builds a new scope on the main dispatcher; nothing here keeps or cancels it, so
     * launched work runs to its end.
     */
    internal fun getScope(): CoroutineScope = CoroutineScope(dispatcher)

    private lateinit var recyclerView: RecyclerView

    /**
     * Set by setupInputFragment on each onStart and null before the first one, so toolbar actions
     * that use it do nothing until then.
     */
    private var inputFragment: FlexInputFragment? = null

    private var pinnedView: PinnedMessageView? = null

    internal fun inputFragment(): FlexInputFragment? = inputFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The user and group, when passed, bind the toolbar at once; the history answer binds it
        // again later.
        peerId = arguments?.getLong("ChatActivity.peer_id", 0L) ?: 0L
        mToolbar = view.findViewById(R.id.toolbar)
        arguments?.getParcelable<User>("ChatActivity.user")?.let { mToolbar.bindUser(activity, it, Glide.with(this)) }
        arguments?.getParcelable<Group>("ChatActivity.group")?.let { mToolbar.bindGroup(activity, it, Glide.with(this)) }
        // emptyVisible stays false until the first history answer sets it from the items, so the
        // empty state is not shown while loading.
        val messages = MessageAdapter(0, Glide.with(this))
        messages.setChatId(peerId)
        messages.emptyVisible = false
        adapter = messages
        recyclerView = view.findViewById(R.id.recyclerView)
        // Newest first in the items, drawn from the bottom up
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        recyclerView.adapter = messages
        // The adapter gets weak references, so it does not keep these listener objects alive; the
        // fragment's own fields hold the strong references.
        messages.messageListener = WeakReference(messageListener)
        messages.toolbarListener = WeakReference(counterListener)
        messages.clickListener = WeakReference(loadMoreAction)
        recyclerView.addOnScrollListener(PagingScrollListener(this, recyclerView.layoutManager))
        pinnedView = view.findViewById(R.id.pinned_message)
        pinnedView?.onPinnedMessageActionListener = pinnedActions
        mToolbar.listener = toolbarActions
        // The first page is requested last, after the toolbar and pinned view exist, because its
        // answer binds both.
        loadHistory()
    }

    /** A long press starts selecting messages; while selecting, a click adds or drops one. */
    private val messageListener = object : MessageListener {
        override fun onMessageLongClick(view: View, message: Message) {
            adapter?.handleClick(view, message)
        }

        override fun onMessageClick(view: View, message: Message) {
            if (adapter?.selectionStarted == true) adapter?.toggleSelection(view, message)
        }

        /** The restore link of a deleted message's notice. */
        override fun onPendingMessageLongClick(view: View, message: Message) {
            // The dialog is shown before the request and passed, with the message and this
            // fragment, to RestoreMessageCallback; nothing in this method dismisses it.
            val loading = LoadingDialog(context)
            loading.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
            MessagesApi.restore(message.id, RestoreMessageCallback(loading, this@ChatFragment, message))
        }
    }

    /** The pinned message above the list: unpinned on the server, or hidden here until another is pinned. */
    private val pinnedActions = object : PinnedMessageView.OnPinnedMessageActionListener {
        // Goes through scrollToMessage, which loads older pages when the pinned message is not
        // listed yet.
        override fun openMessage(message: PinnedMessage) = scrollToMessage(message.id)

        override fun unpinMessage(message: PinnedMessage) {
            // The view is hidden only after the server confirms; a failure shows a toast and
            // leaves it visible.
            MessagesApi.unpin(peerId, object : APIManager.ActionCallback() {
                override fun onSuccess() {
                    pinnedView?.visibility = View.GONE
                    // Runs right away on the callback's thread with this peer, the account id and
                    // the fragment.
                    RemovePinnedCoroutine(peerId, APIManager.getUserId(), this@ChatFragment).run()
                }

                override fun onError(vk: VKApiExecutionException?) {
                    // activity ?: return skips the toast once the fragment is detached; a missing
                    // error text falls back to the general message.
                    Toast.makeText(activity ?: return, vk?.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            })
        }

        override fun hideMessage(message: PinnedMessage) {
            // No request goes out. bindPinnedMessage keeps it hidden on later loads as long as a
            // hidden record for its id, peer and account is found in Realm.
            pinnedView?.visibility = View.GONE
            onHide(message)
        }
    }

    /** Shows the conversation's pinned message unless it was hidden here. */
    private fun bindPinnedMessage(pinned: PinnedMessage?, result: VKApiMessagesHistoryResponse) {
        // Reads on the calling thread through a Realm that use closes. The record is keyed by
        // message id, so pinning a different message makes the view visible again.
        val hidden = pinned != null && openDefaultRealm().use { it.findHiddenPinnedMessage(pinned.id, peerId, APIManager.getUserId()) != null }
        pinnedView?.visibility = if (pinned == null || hidden) View.GONE else View.VISIBLE
        if (pinned == null || hidden) return
        // The author is looked up in the answer's profiles by from_id; an id missing there leaves
        // from as null.
        pinned.from = result.profiles[pinned.from_id]
        pinnedView?.bind(pinned, Glide.with(this))
    }

    /**
     * Answers the pin request: on success it clears the hidden mark for this peer, stores the new
     * pinned message once that delete succeeds, and reloads the history; on failure it shows the
     * error unless the fragment is detached.
     */
    private class PinCallback(private val chat: ChatFragment) : VKApiCallback<VKApiPinnedMessage> {
        override fun success(result: VKApiPinnedMessage) {
            val pinned = result.pinnedMessage
            // A newly pinned message shows again even where an earlier one was hidden
            deleteHiddenPinnedCoroutine(chat.peerId, APIManager.getUserId(), {
                // SavePinnedSuccessLogger then asks for a one-message history fetch to refresh the
                // chat state.
                RealmDatabaseManager.runTransaction({ it.setPinnedMessage(pinned, chat.peerId, APIManager.getUserId()) },
                    SavePinnedSuccessLogger(chat), SavePinnedErrorLogger)
            }, { })
            // Called right away, not after the Realm writes, so the pinned view is bound from the
            // server answer.
            chat.loadHistory()
        }

        override fun fail(error: VKApiExecutionException) {
            Toast.makeText(chat.activity ?: return, error.message ?: error.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The adapter reports its selection count here, and the toolbar shows it.
     */
    private val counterListener = ToolbarConversationView.CounterListener { count -> mToolbar.updateCounter(count) }

    private fun selectedMessages(): List<Message> {
        val adapter = adapter ?: return emptyList()
        // Keeps the adapter's order, which is newest first; a message is picked when its messageId
        // is in the selected set.
        return adapter.items.filterIsInstance<Message>().filter { adapter.selectedIds.contains(it.messageId) }
    }

    private val toolbarActions = object : ToolbarConversationView.ToolbarActionListener {
        override fun onCloseSelection() {
            this@ChatFragment.onCloseSelection()
        }

        override fun onReplyClick() {
            // Uses the first selected message in adapter order, that is the newest one; nothing
            // happens with an empty selection.
            val message = selectedMessages().firstOrNull() ?: return
            // A user gives its full name, a group its name; any other or missing author gives an
            // empty string.
            val author = message.from?.let { if (it is User) it.fullName() else (it as? Group)?.name } ?: ""
            inputFragment?.setReplyPreview(view, "", author, message.text ?: "", message.id, 0, "")
            this@ChatFragment.onCloseSelection()
            mToolbar.hideSelectionLayout()
        }

        override fun onDeleteClick() {
            // Both flags false. The list changes only in ClearMessagesCallback after the answer,
            // and only for ids the server reports as deleted.
            MessagesApi.deleteMessages(selectedMessages().map { it.id }, false, false, ClearMessagesCallback(this@ChatFragment))
        }

        override fun onForwardClick() {
            // The conversation picker opens the chosen chat, which takes the pending messages
            PendingList.pending.removeAll { it is Message }
            // The selection is copied before onCloseSelection clears it, since selectedMessages
            // reads the adapter's current selection.
            PendingList.pending.addAll(selectedMessages())
            this@ChatFragment.onCloseSelection()
            mToolbar.hideSelectionLayout()
            context?.openForwardConversationPicker()
        }

        /** The selected texts, oldest first, go to the clipboard. */
        override fun onCopyClick() {
            val context = context ?: return
            // Reversing turns the newest-first selection into oldest first; a message without text
            // adds an empty line.
            selectedMessages().reversed().joinToString("\n") { it.text.orEmpty() }.copyToClipboard(context)
            this@ChatFragment.onCloseSelection()
            mToolbar.hideSelectionLayout()
        }

        override fun onStarClick() {
            // The list is not changed here; MarkImportantCallback gets the fragment and true.
            MessagesApi.markAsImportant(selectedMessages().map { it.id }, true, MarkImportantCallback(this@ChatFragment, true))
        }

        override fun onSpamClick() {
            // Differs from onDeleteClick in the third flag being true and in closing the selection
            // at once, before the answer. MarkSpamCallback then removes only the first reported id
            // from the list.
            MessagesApi.deleteMessages(selectedMessages().map { it.id }, false, true, MarkSpamCallback(this@ChatFragment))
            this@ChatFragment.onCloseSelection()
            mToolbar.hideSelectionLayout()
        }
        override fun onCloseEditClick() {
            inputFragment?.exitRecordMode()
        }

        /** The input takes the message's text; the next send edits it. */
        override fun onEditClick() {
            val message = selectedMessages().firstOrNull() ?: return
            this@ChatFragment.onCloseSelection()
            // The toolbar stays in edit mode until afterSendListener's onCancelInput calls
            // hideEditLayout.
            mToolbar.showEditLayout(message.id)
            inputFragment?.enterRecordMode(message.id)
            inputFragment?.setInputText(message.text ?: "")
        }

        override fun onPinClick() {
            val message = selectedMessages().firstOrNull() ?: return
            this@ChatFragment.onCloseSelection()
            mToolbar.hideSelectionLayout()
            // The request carries the account id as well as the peer; the selection closes before
            // the answer.
            MessagesApi.pin(APIManager.getUserId(), peerId, message.id, PinCallback(this@ChatFragment))
        }
    }

    /**
     * A sticker picked in the input's panel: the social network's own go out by id, the app's as an
     * uploaded photo when their pack is bought; otherwise the pack is shown.
     */
    private val stickerListener = object : MediaListener {
        override fun onMediaClick(view: View, position: Int, item: Any?, extra: Any?, uploadListener: UploadListener?) {
            val sticker = item as? KSticker ?: return
            // Without a context no pack counts as bought.
            val packs = context?.getPaidStickerPacks() ?: emptyList()
            // Stickers with isVk set skip this check. An app sticker goes out only when
            // FeatureFlags is enabled or its pack id is among the bought packs; otherwise its pack
            // is shown and nothing is sent.
            if (!sticker.isVk && !FeatureFlags.isEnabled() && !packs.contains(sticker.packId)) {
                // When extra is not a KStickersPack, nothing happens at all.
                showStickersPack(extra as? KStickersPack ?: return, childFragmentManager)
                return
            }
            // Progress starts at 0 on both send paths.
            uploadListener?.onProgress(0F)
            if (!sticker.isVk) {
                // SendStickerAction gets the input's selected index, or 0 when there is no input.
                getScope().launch { with(SendStickerAction(sticker, uploadListener, inputFragment?.selectedIndex ?: 0, this@ChatFragment)) { execute() } }
                return
            }
            // (1..Int.MAX_VALUE).randomInRange() gives a new number for each send, so sending the
            // same sticker twice passes different values.
            MessagesApi.sendMessageSticker(APIManager.getUserId(), (1..Int.MAX_VALUE).randomInRange(), null, null, peerId, sticker.id, 0,
                object : VKApiCallback<VKApiSendMessageResponse> {
                    override fun success(result: VKApiSendMessageResponse) {
                        uploadListener?.onSuccess()
                        // sendSticker runs on IO in its own coroutine; loadHistory does not wait
                        // for it.
                        getScope().launch { withContext(getIoContext()) { sendSticker(sticker) } }
                        loadHistory()
                    }

                    override fun fail(error: VKApiExecutionException) {
                        uploadListener?.onError()
                        Toast.makeText(activity ?: return, error.message ?: error.toString(), Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }

    /** An emoji picked in the panel goes into the recent ones. */
    private val emojiListener = object : EmojiSelectListener {
        override fun onEmojiSelected(emoji: String) {
            // RecentEmojiUpdater gets the fragment and the emoji and is invoked inside a
            // main-dispatcher coroutine.
            getScope().launch { with(RecentEmojiUpdater(this@ChatFragment, emoji)) { invoke() } }
        }
    }

    /** A recorded voice message goes up as an audio_message document and out as a message. */
    private val voiceUploader = object : Uploader {
        override fun upload(file: File, selectedIndex: Int, resultListener: UploadResultListener, uploadListener: UploadListener) {
            // peerId narrows to Int here; the coroutine starts on the main dispatcher.
            getScope().launch { SendAudioMessageCoroutine(file, this@ChatFragment, resultListener, peerId.toInt(), uploadListener).run() }
        }
    }

    /**
     * Sends a message made of what an upload gathered (with [flag], edits message composerState.id
     * instead); the chat then shows it.
     */
    internal fun sendComposer(composerState: ComposerState, flag: Boolean, callback: VKApiCallback<Message>? = null, listener: UploadListener?) {
        // A nonzero peer in the state overrides this chat's peer. Example: peerId 42 in the state
        // sends to 42; 0 keeps the current chat.
        val target = if (composerState.peerId != 0) composerState.peerId.toLong() else peerId
        // composerState.id is the random number made in uploadAndSend for a new message, or the
        // edited message's id when flag is true.
        MessagesApi.sendOrEditMessage(APIManager.getUserId(), composerState.id, target, composerState.text, attachments = composerState.attachments,
            edit = flag, replyTo = composerState.replyId, forward = composerState.forward, callback = object : VKApiCallback<VKApiSendMessageResponse> {
                override fun success(result: VKApiSendMessageResponse) {
                    // callback only hears of success when the answer carries a message; the upload
                    // listener is told either way.
                    result.message?.let { callback?.success(it) }
                    listener?.onSuccess()
                    // Only success reloads; a failure leaves the list as it was.
                    loadHistory()
                }

                override fun fail(error: VKApiExecutionException) {
                    callback?.fail(error)
                    listener?.onError()
                }
            })
    }

    /** An edit sent or given up leaves the toolbar's edit mode. */
    private val afterSendListener = object : AfterSendListener {
        override fun onCancelInput() {
            mToolbar.hideEditLayout()
        }
    }

    override fun onStart() {
        super.onStart()
        // The input's own views exist once this fragment has started
        setupInputFragment()
        // Paired with the unregister in onStop; events posted while the fragment is stopped are
        // not delivered here.
        EventBus.getDefault().register(this)
    }

    /** A message that the long poll brings into this chat shows, and is marked read, as the history reloads. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageByOthersEvent(event: MessageCreatedByOthersEvent) {
        // A new message for this peer reloads the whole newest page rather than inserting one
        // item; messages for other peers are ignored.
        if (event.message.peerId == peerId) loadHistory()
    }

    /** So does one that the account wrote elsewhere: on another device, or a change to the chat made in About chat. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageByMeEvent(event: MessageCreatedByMeEvent) {
        if (event.message.peerId == peerId) loadHistory()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
        // What is left typed in the input stays as the chat's draft, kept before the screen under the chat resumes
        val draft = inputFragment?.text2 ?: return
        if (draft.isEmpty()) {
            deleteDraftCoroutine(this)
        } else {
            // Saving runs in a new coroutine that onPause does not wait for.
            getScope().launch { SaveDraftAction(this@ChatFragment, draft).execute() }
        }
    }

    private fun setupInputFragment() {
        val context = context ?: return
        // The input is looked up first, so after a restore or a second onStart the existing child
        // is reused instead of added again.
        var input = childFragmentManager.findFragmentById(R.id.message_input) as? FlexInputFragment
        if (input == null) {
            input = FlexInputFragment()
            // commitNow adds it synchronously, so the fragment is in place before the setters
            // below run.
            childFragmentManager.beginTransaction().add(R.id.message_input, input).commitNow()
        }
        input.setAccentColor(context.getSelectedColor())
        input.setMessageSender(messageSender)
        input.setAfterSendListener(afterSendListener)
        input.setUploader(voiceUploader)
        // KeyboardController gets the system input method service and this fragment.
        input.setInputController(KeyboardController(context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager, this))
        input.setMediaListener(stickerListener)
        input.setTextChangeListener(emojiListener)
        // The emoji and sticker panel
        if (input.isAddContentDialogHidden()) {
            val panel = EmojiStickerPagerFragment()
            panel.sendListener = WeakReference(stickerListener)
            panel.stickerListener = WeakReference(input.getUploadCallback())
            panel.flexInput = input
            input.setAddContentFragment(panel)
        }
        inputFragment = input
        // Messages picked for forwarding in another chat go out with the next message sent here
        if (arguments?.getBoolean("is_forward_message") == true) {
            // The flag is removed so a later onStart does not add the same messages again;
            // clearPending then empties the shared list.
            arguments?.remove("is_forward_message")
            PendingList.pending.filterIsInstance<Message>().forEach { input.addForwardMessage(it) }
            PendingList.clearPending()
        }
        // Text shared from another app comes in through the conversation picker
        arguments?.getString("text")?.let { arguments?.remove("text"); input.setInputText(it) }
        // A stored draft fills the input only when it is still empty, so shared text, or text kept
        // in the input across a stop, wins over the draft. The Realm read happens on the main
        // thread and use closes it.
        if (input.text2.isEmpty()) {
            openDefaultRealm().use { it.findDraft(peerId, APIManager.getUserId())?.getMessage() }?.let { input.setInputText(it) }
        }
    }

    /**
     * Loads the newest page of the history into the list, marks it read and binds the toolbar to
     * the peer that the answer names.
     */
    internal fun loadHistory() {
        // Always the 30 newest messages, from offset 0.
        MessagesApi.getHistory(context, APIManager.getUserId(), peerId, offset = 0, count = 30,
            callback = object : VKApiCallback<VKApiMessagesHistoryResponse> {
                override fun success(result: VKApiMessagesHistoryResponse) {
                    // Answers that arrive once the adapter is gone or the fragment is detached are
                    // dropped.
                    val adapter = adapter ?: return
                    if (!isAdded) return
                    val conversation = result.conversations.firstOrNull()
                    // The pinned message comes from the first conversation's chat settings;
                    // without them the pinned view is hidden.
                    bindPinnedMessage(conversation?.chat_settings?.pinned_message, result)
                    // With chat settings the toolbar shows the conversation; otherwise it binds
                    // the user found in profiles under this peer, and a peer missing there leaves
                    // the toolbar as it was.
                    if (conversation?.chat_settings != null) {
                        mToolbar.bindConversation(activity, conversation, Glide.with(this@ChatFragment))
                    } else {
                        result.profiles[peerId.toInt()]?.let { mToolbar.bindUser(activity, it, Glide.with(this@ChatFragment)) }
                    }
                    getScope().launch {
                        // The newest message is first, so its id marks everything up to it read;
                        // an empty page marks nothing.
                        result.items.firstOrNull()?.let { markReadUpTo(it.id) }
                        // pageCursor gets the loader's cursor for the next page and sets
                        // nextStartId from it.
                        onHistoryResponse(result, result.items, adapter, pageCursor)
                        // Set after loading, so the empty state shows only when the answer left no
                        // items.
                        adapter.emptyVisible = adapter.items.isEmpty()
                        adapter.notifyDataSetChanged()
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    Log.e("ChatFragment", error.message ?: error.toString())
                }
            })
    }

    /** The message id that the next, older page of the history starts from; 0 when none is left. */
    private var nextStartId = 0

    /** Takes the loaders' cursor of the next page; the history ends once the list holds as many messages as it counts, or with an empty page. */
    private val pageCursor = object : VKApiCallback<String> {
        override fun success(result: String) {
            val adapter = adapter
            // Example: with displayMode 30 and 30 messages listed, nextStartId becomes 0 whatever
            // the cursor; with 12 listed and cursor "812", it becomes 812. A cursor that is not a
            // number makes toInt throw.
            nextStartId = if (adapter != null && adapter.items.count { it is Message } >= adapter.displayMode) 0 else result.toInt()
            // This object only ever clears hasMore.
            if (nextStartId <= 0) adapter?.hasMore = false
        }

        override fun fail(error: VKApiExecutionException) {
            // A failed cursor ends paging and redraws the list with hasMore false.
            nextStartId = 0
            adapter?.hasMore = false
            adapter?.notifyDataSetChanged()
        }
    }

    private val loadMoreAction = object : MessageAdapter.ActionListener {
        // A click on the adapter's load-more item asks for the next, older page.
        override fun onAction() = onLoadHistory(true)
    }

    /** Reloads the newest page, or with [next] adds the page of older messages after those listed. */
    internal fun onLoadHistory(next: Boolean) {
        // next false is the same as loadHistory.
        if (!next) return loadHistory()
        val adapter = adapter ?: return
        val start = nextStartId
        // Returns when no page is left or a page load is already running.
        if (start <= 0) return
        // Cleared before the request, so a second call while this page loads returns at the check
        // above; the fail branch puts the start back.
        nextStartId = 0
        // startMessageId anchors the page on a message id instead of an offset.
        MessagesApi.getHistory(context, APIManager.getUserId(), peerId, startMessageId = start, count = 30,
            callback = object : VKApiCallback<VKApiMessagesHistoryResponse> {
                override fun success(result: VKApiMessagesHistoryResponse) {
                    if (!isAdded) return
                    getScope().launch {
                        // The start id is passed as the loader's cursor; the first page passes
                        // null there.
                        MessagesLoader(adapter, start.toString(), result, result.items, pageCursor, WeakReference(activity), WeakReference(this@ChatFragment)).load()
                        adapter.notifyDataSetChanged()
                        // A waiting scroll target is checked again: the list scrolls to it or the
                        // next page loads.
                        if (scrollTargetId != 0) scrollToMessage(scrollTargetId)
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    nextStartId = start
                    Log.e("ChatFragment", error.message ?: error.toString())
                }
            })
    }

    /** The message that the list is to show once the older pages hold it; 0 when none. */
    private var scrollTargetId = 0

    /** Scrolls the list to message [id], loading older pages until it is listed. */
    private fun scrollToMessage(id: Int) {
        // Returns without doing anything when there is no adapter.
        val index = adapter?.items?.indexOfFirst { it is Message && it.id == id } ?: return
        // Example: asking for id 500 while only newer messages are listed stores 500 and loads the
        // next page; each page then retries, until 500 is found and the target clears.
        // onLoadHistory returns at once when nextStartId is 0.
        scrollTargetId = if (index < 0) id else 0
        if (index >= 0) recyclerView.scrollToPosition(index) else onLoadHistory(true)
    }

    /**
     * Returns true in every branch; empty text with no attachments sends nothing.
     */
    private val messageSender = InputListener { text, attachments, isEdit, targetId, replyId, uploadListener ->
        if (text.isEmpty() && attachments.isEmpty()) {
            return@InputListener true
        }
        // Forwarded messages are not files; any other attachment sends a new message through the
        // upload path.
        val files = attachments.filter { it !is ForwardMessage }
        // An edit never uploads: its file attachments are dropped and only the text and forwards
        // are sent.
        if (!isEdit && files.isNotEmpty()) {
            uploadAndSend(text.toString().trim(), attachments, replyId, uploadListener)
            return@InputListener true
        }
        // Each ForwardMessage holds a list in data; data that is not a list and items that are not
        // Messages are skipped. Example: messages 7 and 9 become "7,9"; none gives null.
        val forwarded = attachments.filterIsInstance<ForwardMessage>().flatMap { it.data as? List<*> ?: emptyList<Any>() }
            .filterIsInstance<Message>().map { it.id }
        // An edit passes targetId and no reply; a new message passes 0 and the input's replyId.
        // The text is trimmed.
        MessagesApi.sendOrEditMessage(APIManager.getUserId(), if (isEdit) targetId else 0, peerId, text.toString().trim(),
            edit = isEdit, replyTo = if (isEdit) 0 else replyId, forward = forwarded.joinToString(",").ifEmpty { null },
            callback = object : VKApiCallback<VKApiSendMessageResponse> {
                override fun success(result: VKApiSendMessageResponse) {
                    uploadListener.onSuccess()
                    loadHistory()
                }

                override fun fail(error: VKApiExecutionException) {
                    uploadListener.onError()
                    Toast.makeText(activity ?: return, error.message ?: error.toString(), Toast.LENGTH_SHORT).show()
                }
            })
        true
    }

    /** Photos, then documents, go up one after another; the message then goes out with what they became and the forwarded messages. */
    private fun uploadAndSend(text: String, attachments: List<Attachment<*>>, replyId: Int, listener: UploadListener) {
        // collectAttachments gets each list to fill; null and a new VKList go where this path
        // keeps nothing.
        val vkAttachments = Attachments()
        val photoFiles = ArrayList<File>()
        val docFiles = ArrayList<File>()
        val photoAttachments = ArrayList<Attachment<*>>()
        val docAttachments = ArrayList<Attachment<*>>()
        val forwarded = VKList<Message>()
        AttachmentSorter.collectAttachments(context, attachments, vkAttachments, null, photoFiles, docFiles, null, photoAttachments, docAttachments, VKList(), forwarded)
        // The id is a random number from 1 to Int.MAX_VALUE; sendComposer later passes it with
        // edit false.
        val state = ComposerState((1..Int.MAX_VALUE).randomInRange(), replyId = replyId, attachments = vkAttachments, photoFiles = photoFiles,
            docFiles = docFiles, photoAttachments = photoAttachments, docAttachments = docAttachments, text = text,
            forward = forwarded.joinToString(",") { it.id.toString() }.ifEmpty { null })
        getScope().launch {
            // With photos, the chain starts at photo 0 and moves on to documents by itself;
            // without photos it goes straight to documents, and with neither it sends at once.
            if (photoFiles.isNotEmpty()) handleUpload(this@ChatFragment, state, AtomicInteger(0), listener)
            else handleDocAction(this@ChatFragment, state, listener)
        }
    }

    /**
     * Carries one outgoing message through the upload chain. The file and attachment lists are
     * read by index with the chain's counter; uploads add to results, and getProgress gives the
     * overall progress.
     */
    class ComposerState(
        val id: Int = 0,
        val peerId: Int = 0,
        val replyId: Int = 0,
        attachments: Attachments = Attachments(),
        videoFiles: List<File> = emptyList(),
        photoFiles: List<File> = emptyList(),
        docFiles: List<File> = emptyList(),
        videoAttachments: List<Attachment<*>> = emptyList(),
        photoAttachments: List<Attachment<*>> = emptyList(),
        docAttachments: List<Attachment<*>> = emptyList(),
        val text: String? = null,
        val forward: String? = null
    ) : OutgoingAttachments(attachments, videoFiles, photoFiles, docFiles, videoAttachments, photoAttachments, docAttachments)

    /**
     * Removes the first Message with this id and notifies its index; an id that is not listed
     * changes nothing.
     */
    internal fun onItemRemoved(id: Int) {
        val adapter = adapter ?: return
        val index = adapter.items.indexOfFirst { it is Message && it.id == id }
        if (index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    /** A deleted message keeps its place as a notice with a link that restores it. */
    internal fun deleteMessagesFromList(ids: List<Int>) {
        val adapter = adapter ?: return
        for (id in ids) {
            val index = adapter.items.indexOfFirst { it is Message && it.id == id }
            if (index >= 0) {
                // Replaced in place, not removed, so the other items keep their positions.
                adapter.items[index] = DeletedMessage(adapter.items[index] as Message)
                adapter.notifyItemChanged(index)
            }
        }
    }

    /** Puts a restored message back in place of its deleted notice. */
    internal fun notifyMessage(message: Message) {
        val adapter = adapter ?: return
        // Only a deleted notice with this id is replaced; a message that was never deleted is left
        // alone.
        val index = adapter.items.indexOfFirst { it is DeletedMessage && it.id == message.id }
        if (index >= 0) {
            adapter.items[index] = message
            adapter.notifyItemChanged(index)
        }
    }

    internal fun onCloseSelection() {
        adapter?.clearSelection()
    }

    /**
     * Back first closes a running selection; only without one does it finish the activity.
     */
    fun handleBack() {
        if (adapter?.selectionStarted == true) {
            onCloseSelection()
        } else {
            activity?.finish()
        }
    }

    /**
     * -1 when the message is not listed or there is no adapter.
     */
    internal fun getPendingMessageIndex(message: PendingMessage): Int =
        adapter?.items?.indexOfFirst { it is PendingMessage && it.id == message.id } ?: -1

    internal fun addPendingMessage(message: PendingMessage) {
        val adapter = adapter ?: return
        // Index 0 is the newest position, drawn at the bottom of the reversed list.
        adapter.items.add(0, message)
        adapter.notifyItemInserted(0)
    }

    internal fun markReadUpTo(messageId: Int) {
        // Marks on the server only, with no callback.
        MessagesApi.markAsRead(peerId, messageId, null)
    }

    internal fun updateSubtitle(subtitle: String) {
        mToolbar.setChatSubTitle(subtitle)
    }

    internal fun refreshChatState() {
        // Fetches one message with HistoryCallback, given true and this fragment.
        MessagesApi.getHistory(context, APIManager.getUserId(), peerId, count = 1, callback = HistoryCallback(true, this))
    }

    override fun onRefresh() {
        refreshChatState()
    }

    internal suspend fun onHistoryResponse(response: VKApiMessagesHistoryResponse, messages: VKList<Message>, adapter: MessageAdapter, callback: VKApiCallback<String>?) {
        MessagesLoader(adapter, null, response, messages, callback, WeakReference(activity), WeakReference(this)).load()
    }

    /**
     * Returns without loading when adapter, activity or messages is null.
     */
    internal suspend fun onHistoryLoaded(response: VKApiMessagesHistoryResponse, messages: VKList<Message>?, adapter: MessageAdapter?, lastId: Int) {
        LastMessagesLoader(adapter ?: return, response, activity ?: return, messages ?: return, lastId, WeakReference(this)).load()
    }

    internal fun handleFetchedMessage(message: Message, userId: Int) {
        // The message is stored even without an adapter; the list changes only when its id is
        // listed.
        RealmDatabaseManager.runTransaction({ it.saveMessage(message, userId) })
        val adapter = adapter ?: return
        val index = adapter.items.indexOfFirst { it is Message && it.id == message.id }
        if (index >= 0) {
            adapter.items[index] = message
            adapter.notifyItemChanged(index)
        }
    }

    /**
     * Replaces a listed message with the first one fetched; an empty answer and failures change
     * nothing.
     */
    class FetchMessageCallback(private val fragment: ChatFragment) : VKApiCallback<VKApiMessagesResponse> {

        override fun success(result: VKApiMessagesResponse) {
            val list = result.items
            list.firstOrNull()?.let {
                fragment.handleFetchedMessage(message = it, userId = APIManager.getUserId())
            }
        }

        override fun fail(error: VKApiExecutionException) {

        }
    }

    /**
     * Passed as runTransaction's success and error handlers; like most handlers here they only
     * log.
     */
    private object SavePendingMessageSuccessLogger : () -> Unit {

        override fun invoke() {
            Log.i("ChatFragment", "Success savePendingMessage")
        }
    }

    private object SavePendingMessageErrorLogger : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            Log.e("ChatFragment", "Error savePendingMessage: ${error.message}")
        }
    }

    /**
     * Runs after read marks are stored and shows the messages notification; ChangesReadStateSaver
     * passes its messageId as peerId.
     */
    class SaveReadStateToRealm(private val chatFragment: ChatFragment, private val peerId: Long): () -> Unit {

        override fun invoke() {
            openDefaultRealm().showMessagesNotification(chatFragment.context, peerId, true)
            Log.i("ChatFragment", "Success saveChangesReadStateToRealm")
        }
    }

    /**
     * Logs, then, while a context is there, shows a toast with the general message followed by the
     * error text.
     */
    class SaveReadStateErrorHandler(private val chatFragment: ChatFragment) : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            Log.e("ChatFragment", "Error saveChangesReadStateToRealm: ${error.message}")
            chatFragment.context?.let { ctx ->
                Toast.makeText(ctx,
                        chatFragment.getString(R.string.an_error_occurred) + error.message,
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private object UpdateRealmReadMessagesSuccessLogger : () -> Unit {

        override fun invoke() {
            Log.i("ChatFragment", "Success updateRealmReadMessages")
        }
    }

    private object UpdateRealmReadMessagesErrorLogger : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            Log.e("ChatFragment", "Error updateRealmReadMessages: ${error.message}")
        }
    }

    private object DeleteMessageFromRealmSuccessLogger : () -> Unit {

        override fun invoke() {
            Log.i("ChatFragment", "Success deleteMessageFromRealm()")
        }
    }

    private object DeleteMessageFromRealmErrorLogger : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            Log.i("ChatFragment", "Error deleteMessageFromRealm()${error.message}")
        }
    }

    /**
     * On success removes only the first reported id from the list, while the toast reports success
     * whenever the request succeeds.
     */
    class DeleteMessagesCallback(private val fragment: ChatFragment) : VKApiCallback<VKApiIdsResponse> {

        override fun success(result: VKApiIdsResponse) {
            val id = result.successIds.firstOrNull()
            id?.let {
                fragment.onItemRemoved(it)
            }
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, R.string.message_successfully_deleted,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, error.message ?: ctx.resources.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Takes the same steps as DeleteMessagesCallback.
     */
    class DeleteMessagesCallbackAlt(private val fragment: ChatFragment) : VKApiCallback<VKApiIdsResponse> {

        override fun success(result: VKApiIdsResponse) {
            val id = result.successIds.firstOrNull()
            id?.let {
                fragment.onItemRemoved(it)
            }
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, R.string.message_successfully_deleted,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, error.message ?: ctx.resources.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Takes the same steps as DeleteMessagesCallback with the spam toast; onSpamClick uses it.
     */
    class MarkSpamCallback(private val fragment: ChatFragment) : VKApiCallback<VKApiIdsResponse> {

        override fun success(result: VKApiIdsResponse) {
            val id = result.successIds.firstOrNull()
            id?.let {
                fragment.onItemRemoved(it)
            }
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, R.string.message_successfully_spam,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, error.message ?: ctx.resources.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Writes to Realm on IO, then back on the caller's dispatcher replaces the listed pending item
     * with the same id or adds it at index 0. The weak references let a gone fragment or adapter
     * be skipped.
     */
    private suspend fun updatePendingMessage(
        adapterReference: WeakReference<MessageAdapter>,
        fragmentReference: WeakReference<ChatFragment>,
        message: PendingMessage,
        activity: Activity,
        accountId: Int,
        pendingPeerId: Int
    ) {
        withContext(Dispatchers.IO) {
            updatePendingMessageToRealm(message, accountId, pendingPeerId.toLong())
        }
        val adapter = adapterReference.get()
        val index = fragmentReference.get()?.getPendingMessageIndex(message) ?: -1
        if (index >= 0 && adapter != null) {
            adapter.items[index] = message
            adapter.notifyItemChanged(index)
        } else fragmentReference.get()?.let { it.addPendingMessage(message) }
    }

    private fun savePendingMessage(message: PendingMessage, accountId: Int, peerId: Long, realm: Realm) {
        // Deleting first leaves one record for this id and account.
        realm.deletePendingMessage(message.id, accountId)
        realm.savePendingMessage(message.id, message, peerId, accountId)
    }

    private fun updatePendingMessageToRealm(message: PendingMessage, accountId: Int, peerId: Long) {
        RealmDatabaseManager.runTransaction(
                {
                    savePendingMessage(message, accountId, peerId, it)
                },
                SavePendingMessageSuccessLogger,
                SavePendingMessageErrorLogger
        )
    }

    /**
     * Lays out a message view for the screen width less a margin, with 130dp as minimum. Example:
     * a 1080px screen and a 48px margin dimension give 1080 − (6 + 192) = 882px for outgoing
     * messages.
     */
    private fun restoreObjectRecyclerView(message: Message) {
        context?.let { c ->
            val minDp = AppUtils.floatDpiToPx(130f, c)
            val displayMetrics = resources.displayMetrics
            // Incoming messages from peers with ids from 2000000000 up use a fixed margin
            val margin = if (peerId >= 2000000000L && !message.isOut)
                AppUtils.dpIntToPx(c, 102)
            else
                c.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                        c.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
            message.addMessageView(c, displayMetrics.widthPixels - margin, minDp)
        }
    }

    /**
     * The peer comes from the conversation, 0 when it has none.
     */
    private fun updateReadMessages(conversation: Conversation, realm: Realm) {
        val inRead = conversation.in_read
        val outRead = conversation.out_read
        val peerId = conversation.peer?.peerId ?: 0L
        realm.updateReadState(inRead, outRead, peerId, APIManager.getUserId())
    }

    /**
     * Runs updateReadMessages in a transaction with the logging handlers.
     */
    internal fun updateRealmReadMessages(conversation: Conversation) {
        RealmDatabaseManager.runTransaction(
                {
                    updateReadMessages(conversation, it)
                },
                UpdateRealmReadMessagesSuccessLogger,
                UpdateRealmReadMessagesErrorLogger
        )
    }

    private fun deleteMessage(peerId: Int, messageId: Int, it: Realm) {
        it.deleteMessage(peerId, messageId)
    }

    /**
     * Deletes one message of the peer in a transaction; the handlers only log.
     */
    private fun deleteMessageFromRealm(peerId: Int, messageId: Int) {
        RealmDatabaseManager.runTransaction(
                {deleteMessage(peerId, messageId, it)},
                DeleteMessageFromRealmSuccessLogger,
                DeleteMessageFromRealmErrorLogger
        )
    }


	/**
	 * In one transaction stores the conversation with its message, or only updates the last
	 * message, then saves the message and every profile and group from the answer, so authors can
	 * be found in Realm later.
	 */
	class HistoryMessageCoroutine(
		private val withConversation: Boolean,
		private val conversation: Conversation?,
		private val message: Message,
		private val response: VKApiMessagesHistoryResponse
	) {
		fun run() {
			RealmDatabaseManager.runTransaction(
					Realm.Transaction {
						// A null conversation falls back to updateLastMessage even when
						// withConversation is true.
						if (withConversation && conversation != null) {
							it.saveConversationWithMessage(
									false,
									conversation,
									message,
									conversation.peer?.peerId ?: 0,
									APIManager.getUserId()
							)
						} else {
							it.updateLastMessage(message, APIManager.getUserId())
						}
						it.saveMessage(message, APIManager.getUserId())
						for ((_, user) in response.profiles) {
							it.saveUser(user, APIManager.getUserId())
						}
						for ((_, group) in response.groups) {
							it.saveGroup(group, APIManager.getUserId())
						}
					},
					OnMessageSetFlagSuccessLogger,
					OnMessageSetFlagErrorLogger)
		}

		object OnMessageSetFlagSuccessLogger : () -> Unit {

			override fun invoke() {
				Log.i("ChatFragment", "Success onMessageSetFlagEvent")
			}
		}

		object OnMessageSetFlagErrorLogger : (Throwable) -> Unit {

			override fun invoke(it: Throwable) {
				Log.e("ChatFragment", "Error onMessageSetFlagEvent: ${it.message}")
			}
		}
	}

	/**
	 * outgoing picks markOutRead or markInRead; both get the conversation, the message id and
	 * startId in one transaction.
	 */
	class ChangesReadStateSaver(
			private val outgoing: Boolean,
			private val conversationId: Int,
			private val messageId: Long,
			private val startId: Int,
			private val composer: ChatFragment
	) {

		fun run() {
			RealmDatabaseManager.runTransaction(
					Realm.Transaction {
						if (outgoing) {
							it.markOutRead(conversationId, messageId, startId)
						} else {
							it.markInRead(conversationId, messageId, startId)
						}
					},
					SaveReadStateToRealm(composer, messageId),
					SaveReadStateErrorHandler(composer))
		}
	}

	/**
	 * The record to delete is picked by the message id and the account.
	 */
	class DeletePendingMessageCoroutine(
			private val conversationId: Int,
			private val messageId: Int
	) {

		fun run() {
			RealmDatabaseManager.runTransaction(
					Realm.Transaction { it.deletePendingMessage(messageId, APIManager.getUserId()) },
					DeletePendingSuccessLogger,
					DeletePendingErrorLogger)
		}

		object DeletePendingSuccessLogger : () -> Unit {

			override fun invoke() {
				Log.i("ChatFragment", "Success deletePendingMessageFromRealm()")
			}
		}

		object DeletePendingErrorLogger : (Throwable) -> Unit {

			override fun invoke(it: Throwable) {
				Log.i("ChatFragment", "Error deletePendingMessageFromRealm()" + it.message)
			}
		}
	}

	/**
	 * Saves one group for the account; a failure shows a toast through SaveGroupErrorNotifier.
	 */
	class SaveGroupCoroutine(
			private val group: Group,
			private val conversationId: Int,
			private val composer: ChatFragment
	) {

		fun run() {
			RealmDatabaseManager.runTransaction(
					Realm.Transaction { it.saveGroup(group, APIManager.getUserId()) },
					SaveGroupSuccessLogger,
					SaveGroupErrorNotifier(composer))
		}

		object SaveGroupSuccessLogger : () -> Unit {

			override fun invoke() {
				Log.i("ChatFragment", "Success saveGroupToRealm")
			}
		}

		class SaveGroupErrorNotifier(
				private val composer: ChatFragment
		) : (Throwable) -> Unit {

			override fun invoke(it: Throwable) {
				Log.e("ChatFragment", "Error saveGroupToRealm: ${it.message}")
				composer.context?.apply {
					Toast.makeText(this,
							composer.getString(R.string.an_error_occurred) + it.message,
							Toast.LENGTH_SHORT)
							.show()
				}
			}
		}
	}

	/**
	 * Uploads one document for the peer and adds every document, audio message and graffiti from
	 * the answer to results, then hands on to handleAttachmentUpload, which sends or uploads the
	 * next file. A failed upload is logged and the chain goes on without it.
	 */
	class DocUploadCoroutine(
			private val file: File,
			private val composer: ChatFragment,
			private val composerState: ComposerState,
			private val counter: AtomicInteger,
			private val listener: UploadListener?
	) {

		suspend fun run() {
			val upload = VKDocsUpload(file,
					file.name,
					peerId = composer.peerId,
					dispatcher = Dispatchers.IO,
					progressListener = DocUploadProgressListener(composerState, counter, listener),
					uploadType = VKDocsUpload.TYPE_MSG)
			when (val response = upload.execute()) {
				is SyncResponse.Failure -> {
					Log.e("ChatFragment", response.error)
				}
				is SyncResponse.Success -> {
					for (d in response.result.docs) {
						composerState.results.add(d)
					}
					for (a in response.result.audioMessages) {
						composerState.results.add(a)
					}
					for (g in response.result.graffities) {
						composerState.results.add(g)
					}
				}
			}

			handleAttachmentUpload(composerState, counter, listener, composer)
		}

		class DocUploadProgressListener(
				private val composerState: ComposerState,
				private val counter: AtomicInteger,
				private val listener: UploadListener?
		) : VKApiProgressListener {

			override fun onProgress(progressTotal: Int, sizeTotal: Int) {
				// Reports only while counter points inside docAttachments. Example: 50,000 of
				// 200,000 bytes gives 0.25; a sizeTotal of 0 gives NaN or infinity.
				if (composerState.docAttachments.size > counter.get() && counter.get() >= 0) {
					listener?.onAttachmentProgress(composerState.docAttachments[counter.get()],
							progressTotal.toFloat() / sizeTotal.toFloat())
				}
			}
		}
	}

	/**
	 * Uploads the photo at counter, marks it complete and reports overall progress, adds the
	 * result on success, then starts documents after the last photo or increments counter and goes
	 * on through handleUpload. Example: with 3 photos counter runs 0, 1, 2, and at 2 documents
	 * start.
	 */
	class PhotoUploadCoroutine(
			private val file: File,
			private val composer: ChatFragment,
			private val composerState: ComposerState,
			private val counter: AtomicInteger,
			private val listener: UploadListener?
	) {

		suspend fun run() {
			val upload = VKPhotosUpload(
					file,
					file.name,
					peerId = composer.peerId,
					dispatcher = Dispatchers.IO,
					progressListener = PhotoUploadProgressListener(composerState, counter, listener),
					wallUpload = false)
			val response = upload.execute()

			if (composerState.photoAttachments.size > counter.get() && counter.get() >= 0) {
				listener?.onAttachmentProgress(composerState.photoAttachments[counter.get()], 1f)
			}
			// Reported before the answer is checked, so a failed photo still counts toward
			// progress.
			listener?.onProgress(composerState.getProgress(counter.get(), "photo"))

			when (response) {
				is SyncResponse.Failure -> {
					Log.e("ChatFragment", response.error)
				}
				is SyncResponse.Success -> {
					composerState.results.add(response.result)
				}
			}

			// Each step runs inside the previous run call, so the whole chain finishes inside the
			// first launch.
			if (composerState.photoFiles.size - 1 == counter.get()) {
				handleDocAction(composer, composerState, listener)
			} else {
				counter.incrementAndGet()
				handleUpload(composer, composerState, counter, listener)
			}
		}

		class PhotoUploadProgressListener(
				private val composerState: ComposerState,
				private val counter: AtomicInteger,
				private val listener: UploadListener?
		) : VKApiProgressListener {

			override fun onProgress(progressTotal: Int, sizeTotal: Int) {
				if (composerState.photoAttachments.size > counter.get() && counter.get() >= 0) {
					listener?.onAttachmentProgress(composerState.photoAttachments[counter.get()],
							progressTotal.toFloat() / sizeTotal.toFloat())
				}
			}
		}
	}


    /**
     * On each draw pass, onDraw paints under the items; here it asks the swipe callback to draw
     * its overlay.
     */
    class CanvasItemDecoration(
        private val swipeCallback: ReplyStarSwipeCallback
    ) : RecyclerView.ItemDecoration() {
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            swipeCallback.drawOverlay(c)
        }
    }

    /**
     * reset empties the shared pending list, messages chosen for forwarding included.
     */
    class ClearCacheTask : AbstractTask() {
        override fun reset() {
            PendingList.pending.clear()
        }
    }

    /**
     * Stores fetched users and groups, resolves each message's authors from Realm on IO, then
     * hands the messages to callback; an empty answer or a failure hands them back without
     * storing.
     */
    class UsersGroupsCallback(
        private val callback: com.vk.api.sdk.VKApiCallback<com.vk.sdk.api.model.VKList<com.alsarex.kontakt.model.Message>>?,
        private val messages: com.vk.sdk.api.model.VKList<com.alsarex.kontakt.model.Message>,
        private val userIds: ArrayList<Int>,
        private val groupIds: ArrayList<Int>,
        private val chat: ChatFragment,
        private val messageMap: HashMap<Int, com.alsarex.kontakt.model.Message>
    ) : com.vk.api.sdk.VKApiCallback<KontactUsersGroupsResponse> {

        override fun success(result: KontactUsersGroupsResponse) {
            // Nothing to store: hand the messages back right away
            if (result.users.isEmpty() && result.groups.isEmpty()) {
                callback?.success(messages)
                return
            }
            // Cleared so resolveMessageAuthors starts from empty lists.
            userIds.clear()
            groupIds.clear()
            chat.getScope().launch {
                withContext(chat.getIoContext()) {
                    RealmDatabaseManager.runTransaction({
                        for ((_, value) in result.users) {
                            it.saveUser(value, APIManager.getUserId())
                        }
                        for ((_, value) in result.groups) {
                            it.saveGroup(value, APIManager.getUserId())
                        }
                    })
                }
                withContext(chat.getIoContext()) {
                    RealmDatabaseManager.runTransaction({ realm ->
                        messageMap.entries.forEach {
                            realm.resolveMessageAuthors(
                                it.value,
                                userIds,
                                groupIds,
                                messageMap,
                                APIManager.getUserId()
                            )
                        }
                    })
                    // Called inside the IO context, so callback hears of success off the main
                    // thread.
                    callback?.success(messages)
                }
            }
        }

        override fun fail(error: VKApiExecutionException) {
            // A failure still hands the messages back as success, without stored authors.
            callback?.success(messages)
        }
    }

    /**
     * Same order as UsersGroupsCallback: store users and groups, resolve authors on IO, then load
     * the page into the adapter on the caller's dispatcher.
     */
    private suspend fun loadUserGroupsCoroutine(
        chat: ChatFragment,
        history: VKApiMessagesHistoryResponse,
        messages: VKList<Message>,
        adapter: MessageAdapter,
        callback: VKApiCallback<String>?,
        usersGroups: KontactUsersGroupsResponse,
        messageMap: HashMap<Int, Message>,
        userIds: ArrayList<Int>,
        groupIds: ArrayList<Int>
    ) {
        withContext(chat.getIoContext()) {
            SaveUsersGroupsCoroutine(usersGroups).execute()
        }
        withContext(chat.getIoContext()) {
            RealmDatabaseManager.runTransaction({ realm ->
                messageMap.entries.forEach {
                    realm.resolveMessageAuthors(
                        it.value,
                        userIds,
                        groupIds,
                        messageMap,
                        APIManager.getUserId()
                    )
                }
            })
        }
        chat.onHistoryResponse(history, messages, adapter, callback)
    }

    /**
     * Deletes the draft of this peer and account; the handlers only log.
     */
    private fun deleteDraftCoroutine(
        chat: ChatFragment
    ) {
        RealmDatabaseManager.runTransaction(
            {
                it.deleteDraft(
                    chat.peerId,
                    APIManager.getUserId()
                )
            },
            {
                Log.i("ChatFragment", "Draft successfully deleted")
            },
            {
                Log.e("ChatFragment", "Draft error deleted")
            }
        )
    }

    /**
     * Stores the emoji as recent for the account; the handlers only log.
     */
    internal fun emojiSelectCoroutine(emoji: String) {
        RealmDatabaseManager.runTransaction(
            {
                it.saveRecentEmoji(
                    emoji,
                    APIManager.getUserId()
                )
            },
            {
                Log.i("ChatFragment", "Success mEmojiListener")
            },
            {
                Log.e("ChatFragment", "Error mEmojiListener")
            }
        )
    }
}

/**
 * photoFiles must have an item at the counter; callers start this only when the list is not empty
 * or the counter is below its last index.
 */
private suspend fun handleUpload(composer: ChatFragment, composerState: ChatFragment.ComposerState, counter: AtomicInteger, listener: UploadListener?) {
    ChatFragment.PhotoUploadCoroutine(composerState.photoFiles[counter.get()], composer, composerState, counter, listener).run()
}

/**
 * No documents sends at once; otherwise the document chain starts from 0 with a counter of its
 * own.
 */
private suspend fun handleDocAction(composer: ChatFragment, composerState: ChatFragment.ComposerState, listener: UploadListener?) {
    if (composerState.docFiles.isEmpty()) {
        sendUploadedMessage(composer, composerState, listener)
    } else {
        val counter = AtomicInteger(0)
        ChatFragment.DocUploadCoroutine(composerState.docFiles[counter.get()], composer, composerState, counter, listener).run()
    }
}

/**
 * Marks the finished document complete, reports progress, then sends after the last document or
 * uploads the next one.
 */
private suspend fun handleAttachmentUpload(composerState: ChatFragment.ComposerState, counter: AtomicInteger, listener: UploadListener?, composer: ChatFragment) {
    if (composerState.docAttachments.size > counter.get() && counter.get() >= 0) {
        listener?.onAttachmentProgress(composerState.docAttachments[counter.get()], 1f)
    }
    // The kind passed to getProgress is "doc" here and "photo" for photos.
    listener?.onProgress(composerState.getProgress(counter.get(), "doc"))
    if (composerState.docFiles.size - 1 == counter.get()) {
        sendUploadedMessage(composer, composerState, listener)
    } else {
        counter.incrementAndGet()
        ChatFragment.DocUploadCoroutine(composerState.docFiles[counter.get()], composer, composerState, counter, listener).run()
    }
}

/**
 * Always a new message: edit is false and no callback is passed.
 */
private fun sendUploadedMessage(composer: ChatFragment, composerState: ChatFragment.ComposerState, listener: UploadListener?) {
    composer.sendComposer(composerState, false, listener = listener)
}

/**
 * After the pinned message is stored, a one-message history fetch is started on the main
 * dispatcher.
 */
private class SavePinnedSuccessLogger(private val chat: ChatFragment) : () -> Unit {
    override fun invoke() {
        Log.i("ChatFragment", "Success savePinnedMessageToRealm")
        CoroutineScope(chat.dispatcher).launch { chat.refreshChatState() }
    }
}

private object SavePinnedErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.e("ChatFragment", "Error savePinnedMessageToRealm")
    }
}

private class ClearMessagesCallback(private val chat: ChatFragment) : VKApiCallback<VKApiIdsResponse> {
    override fun success(result: VKApiIdsResponse) {
        // Only ids the server reports as deleted turn into deleted notices. Failed ids stay as they are.
        chat.deleteMessagesFromList(result.successIds)
        // Selection and toolbar close only after success; a failed delete keeps the selection.
        chat.onCloseSelection()
        chat.mToolbar.hideSelectionLayout()
        chat.context?.let { Toast.makeText(it, R.string.message_successfully_deleted, Toast.LENGTH_SHORT).show() }
    }
    override fun fail(error: VKApiExecutionException) {
        chat.context?.let { Toast.makeText(it, error.message ?: it.resources.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
    }
}

/**
 * Saves a pending message with the id, time and position as given; the handlers only log.
 */
private class SavePendingMessageCoroutine(
    private val id: Int?,
    private val pending: PendingMessage,
    private val time: Long,
    private val position: Int
) {
    fun run() {
        RealmDatabaseManager.runTransaction({ realm ->
            realm.savePendingMessage(id, pending, time, position)
        }, SavePendingSuccessLogger, SavePendingErrorLogger)
    }
    private object SavePendingSuccessLogger : () -> Unit {
        override fun invoke() {
            Log.i("ChatFragment", "Success savePendingMessage")
        }
    }
    private object SavePendingErrorLogger : (Throwable) -> Unit {
        override fun invoke(it: Throwable) {
            Log.e("ChatFragment", "Error savePendingMessage: ${it.message}")
        }
    }
}

/**
 * Same steps as ClearMessagesCallback, using getString for the fallback error text.
 */
private class DeleteMessagesCallback2(private val chat: ChatFragment) : VKApiCallback<VKApiIdsResponse> {
    override fun success(result: VKApiIdsResponse) {
        chat.deleteMessagesFromList(result.successIds)
        chat.onCloseSelection()
        chat.mToolbar.hideSelectionLayout()
        chat.context?.let { Toast.makeText(it, R.string.message_successfully_deleted, Toast.LENGTH_SHORT).show() }
    }
    override fun fail(error: VKApiExecutionException) {
        chat.context?.let { Toast.makeText(it, error.message ?: chat.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
    }
}

/**
 * Lays out a sent message for the screen width less a margin with the desired photo height, then
 * resolves its authors through a Realm it opens and closes itself.
 */
private class HandleSentMessageCoroutine(
    private val chat: ChatFragment,
    private val message: Message
) {
    fun run() {
        chat.context?.let { context ->
            val desiredPhotoHeight = context.resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val metrics = chat.resources.displayMetrics
            // Incoming messages in multi-user chats leave room for the sender avatar
            val intendedWidth = if (message.peerId >= 2000000000L && !message.isOut) {
                AppUtils.dpIntToPx(context, 102)
            } else {
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
            }
            message.addMessageView(context, metrics.widthPixels - intendedWidth, desiredPhotoHeight)
        }
        val userIds = ArrayList<Int>()
        val groupIds = ArrayList<Int>()
        val messagesMap = HashMap<Int, Message>()
        // Opened and closed on the calling thread; the id lists and map are local and dropped
        // afterward.
        val realm = openDefaultRealm()
        realm.resolveMessageAuthors(message, userIds, groupIds, messagesMap, APIManager.getUserId())
        if (!realm.isClosed) realm.close()
    }
}

/**
 * Like HandleSentMessageCoroutine for a pending message: the height is 130dp, the peer is the
 * chat's, and authors resolve only when it holds a message.
 */
private class HandlePendingSentCoroutine(
    private val chat: ChatFragment,
    private val pending: PendingMessage
) {
    fun run() {
        chat.context?.let { context ->
            val desiredPhotoHeight = AppUtils.floatDpiToPx(130f, context)
            val metrics = chat.resources.displayMetrics
            // A missing inner message counts as incoming, so with a peer from 2000000000 up the
            // 102dp margin applies.
            val intendedWidth = if (chat.peerId >= 2000000000L && pending.message?.isOut != true) {
                AppUtils.dpIntToPx(context, 102)
            } else {
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
            }
            pending.layoutPendingMessage(context, metrics.widthPixels - intendedWidth, desiredPhotoHeight)
        }
        val userIds = ArrayList<Int>()
        val groupIds = ArrayList<Int>()
        val messagesMap = HashMap<Int, Message>()
        val realm = openDefaultRealm()
        pending.message?.let { realm.resolveMessageAuthors(it, userIds, groupIds, messagesMap, APIManager.getUserId()) }
        if (!realm.isClosed) realm.close()
    }
}

/**
 * Stores the page on IO, marks it read up to its first message, then loads it into the adapter;
 * HistoryApiCallback sets the toolbar subtitle before passing the result on.
 */
private class LoadNextPageCoroutine(
    private val chat: ChatFragment,
    private val messages: VKList<Message>,
    private val response: VKApiMessagesHistoryResponse,
    private val adapter: MessageAdapter,
    private val cursor: String?,
    private val callback: VKApiCallback<String>?,
    private val ref: Ref.ObjectRef<Int?>
) {
    suspend fun run() {
        // Stores the loaded page before the list is updated
        withContext(chat.getIoContext()) {
            WillRefreshSaveCoroutine(cursor, messages).run()
        }
        // first() needs a non-empty page; an empty one throws here.
        chat.markReadUpTo(messages.first().id)
        chat.onHistoryResponse(response, messages, adapter, HistoryApiCallback(chat, callback, ref))
    }

    private class WillRefreshSaveCoroutine(
        private val cursor: String?,
        private val messages: VKList<Message>
    ) {
        fun run() {
            RealmDatabaseManager.runTransaction({ realm ->
                saveMessages(cursor, messages, realm)
            }, WillRefreshSuccessLogger, WillRefreshErrorLogger)
        }

        private fun saveMessages(cursor: String?, list: VKList<Message>, realm: Realm) {
            // A null cursor means the newest page, whose first message goes to
            // updateLastMessageIfNewer.
            if (cursor == null) {
                realm.updateLastMessageIfNewer(list.first(), APIManager.getUserId())
            }
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val message = iterator.next()
                // Null entries are skipped; the rest are saved for the account.
                if (message == null) {
                    continue
                } else {
                    realm.saveMessage(message, APIManager.getUserId())
                }
            }
        }
        private object WillRefreshSuccessLogger : () -> Unit {
            override fun invoke() {
                Log.i("ChatFragment", "Success willRefreshOrLoadNextPageWithNextItem")
            }
        }
        private object WillRefreshErrorLogger : (Throwable) -> Unit {
            override fun invoke(it: Throwable) {
                Log.e("ChatFragment", "Error willRefreshOrLoadNextPageWithNextItem: ${it.message}")
            }
        }
    }

    private class HistoryApiCallback(
        private val chat: ChatFragment,
        private val callback: VKApiCallback<String>?,
        private val ref: Ref.ObjectRef<Int?>
    ) : VKApiCallback<String> {
        override fun success(s: String) {
            chat.updateSubtitle(s)
            callback?.success(s)
        }
        override fun fail(error: VKApiExecutionException) {
            // On failure the subtitle shows ref's current value as text, "null" when it is unset.
            chat.updateSubtitle(ref.element.toString())
            callback?.fail(error)
        }
    }
}
