/*
 * Lets the user pick one or more conversations as the target of shared text, images, reposts or
 * forwarded messages, showing the conversation list with checkboxes. Rows are first read from the
 * local Realm store on a worker thread, then from the messages API. Both paths merge into the
 * adapter's item list, sorted by last-message date, through the same replace-or-reinsert rule.
 * Paging state lives in offset, isEndReached and loadingConversations, and requestPage chooses
 * between the local and API paths. While the fragment is started, EventBus long-poll events keep
 * rows current with new messages, edits, read marks, typing notes and online status; picking one
 * conversation opens its chat with the shared content, picking several sends through
 * MessageShareManager.
 */
package com.alsarex.kontakt.fragment

import app.adapter.ConversationAdapter2
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ChatActivity
import com.alsarex.kontakt.events.ChatTypingEvent
import com.alsarex.kontakt.events.DialogTypingEvent
import com.alsarex.kontakt.events.LPReadAllIncomingMessagesEvent
import com.alsarex.kontakt.events.LPReadAllOutcomingMessagesEvent
import com.alsarex.kontakt.events.LPUserOfflineEvent
import com.alsarex.kontakt.events.LPUserOnlineEvent
import com.alsarex.kontakt.events.MessageCreatedByMeEvent
import com.alsarex.kontakt.events.MessageCreatedByOthersEvent
import com.alsarex.kontakt.events.MessageEditedEvent
import com.alsarex.kontakt.events.MessageFlushFlagEvent
import com.alsarex.kontakt.events.MessageReplacementFlagEvent
import com.alsarex.kontakt.events.MessageSetFlagEvent
import com.alsarex.kontakt.events.UpdateUnreadMessagesCounterEvent
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.DialogViewWithCheckbox
import com.alsarex.kontakt.vk.api.model.VKApiConversationsWithMessageResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import dialogs.DialogHelper
import app.settings.RefreshListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import incognito.IncognitoManager
import listeners.IncognitoLoadListener
import ui.callback.EndlessScrollListener
import ui.callback.MessageListener
import app.data.AccountCountersCache
import longpoll.LongPollTypes as LongPollFlags
import app.data.MessageShareManager
import app.data.PendingList
import app.data.ProfileCache
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.vk.api.MessagesApi
import app.vk.api.VkAccountApi
import app.kontakt.extensions.saveLastMessage
import app.kontakt.extensions.resolveMessageSenders
import app.kontakt.extensions.findConversationWithLastMessage
import app.kontakt.extensions.getConversations
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.loadUser
import storage.markMessagesRead
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.loadDraftMessages
import app.kontakt.extensions.resolveChatSettingsUsers
import app.kontakt.extensions.resolveConversationPeer
import app.kontakt.extensions.resolveMessageAuthors
import storage.updateSyncedUsers
import util.NetworkUtils
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markInReadByLastMessage
import app.kontakt.extensions.markOutReadByLastMessage
import app.kontakt.extensions.resolveMessageSenders
import app.kontakt.extensions.saveConversationWithLastMessage
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import kotlinx.coroutines.withContext

class SelectConversationFragment : RefreshListFragment<User>() {

    /**
     * True while checkboxes are shown. In this mode ticking a row only adds it to the selection,
     * and the accept menu item sends to all ticked peers; outside it the first tick opens a chat
     * at once.
     */
    private var selectionMode = false
    /**
     * Assigned in onCreateView, so readArguments and onResume, which both color it, must run after
     * the view exists.
     */
    private lateinit var mToolbar: Toolbar
    /**
     * Holds one pending five-second timer per peer id whose row shows a typing note. A new typing
     * event for the same peer cancels and replaces the old timer, and onDestroy cancels all that
     * remain.
     */
    private var typingTimers = HashMap<Long, Timer>()

    /**
     * Start of the next page for the local path. loadFromStart and searchConversations reset it to
     * 0 on a refresh (null query) and add 30 after each successful local load, so after two pages
     * it is 60.
     */
    internal var offset = 0
    /**
     * Guards against overlapping loads. It is set before the worker thread starts and cleared only
     * on the UI thread in applyConversationsOnUi or finishEmptyLoad; a call arriving meanwhile
     * fails its callback with code -7 instead of starting a second thread.
     */
    private var loadingConversations = false
    /**
     * Becomes true once requestPage has taken the server path.
     */
    private var needsReload = false
    /**
     * Created once in readArguments when the adapter is first attached to the list; requestPage
     * resets its state on a refresh so scrolling can trigger page loads from the top again.
     */
    private var paginationListener: EndlessScrollListener? = null

    /**
     * Row tap handler given to the adapter. It keeps adapter.peers in step with the checkboxes
     * and, outside selection mode, turns the first tick into an immediate pick.
     */
    private val itemListener = object : MessageListener {
        override fun onConversationClick(view: View, conversation: Conversation) {
            val peer = conversation.peer
            // A conversation without a peer cannot be shared to, so the whole pick screen is
            // closed.
            if (peer == null) {
                activity?.finish()
                return
            }
            // Only rows drawn as DialogViewWithCheckbox carry a checked state; taps on other views
            // are ignored.
            val dialogView = view as? DialogViewWithCheckbox ?: return
            val checked = dialogView.isChecked

            val adapter = adapter as ConversationAdapter2

            // A tick adds the peer and an untick removes it, so the set holds exactly the peers
            // currently ticked.
            if (checked) {
                adapter.peers.add(peer)
            } else {
                adapter.peers.remove(peer)
            }
            // Outside selection mode a single tap is a final pick: the first ticked peer's chat
            // opens and the activity closes.
            if (!selectionMode && adapter.peers.isNotEmpty()) {
                openChatWithSelection(adapter)
            }
        }
    }

    /**
     * Shared content read from the arguments in readArguments. openChatWithSelection passes it on
     * to the chat screen, and sendSelectedMessages sends the text from here.
     */
    private var sharedText: String? = null
    private var sharedImageUri: Uri? = null
    private var sharedImageUris: ArrayList<Parcelable>? = null

    /**
     * isRepost gates whether any of the four repost objects is used. sendSelectedMessages uses the
     * first non-null one of post, photo, video and product, in that order.
     */
    private var isRepost = false
    private var repostPost: Post? = null
    private var repostPhoto: Photo? = null
    private var repostVideo: Video? = null
    private var repostProduct: Product? = null
    /**
     * When true and no text or image was shared, the messages held in PendingList.pending are
     * forwarded to the ticked peers.
     */
    private var isForwardMessage = false

    /**
     * Handles the accept menu item. An empty selection does nothing, one peer opens its chat, and
     * two or more peers are sent to directly. For example, 12 peers exceed 10, so a confirmation
     * dialog with the captcha notice must be accepted before sending, while 5 peers are sent to at
     * once.
     */
    private fun acceptSelection() {
        val adapter = adapter as? ConversationAdapter2 ?: return
        if (adapter.peers.isEmpty()) return

        if (adapter.peers.size == 1) {
            openChatWithSelection(adapter)
        } else {
            if (adapter.peers.size > 10) {
                DialogHelper.showConfirmDialog(activity, getString(R.string.attention_title),
                        getString(R.string.captcha_info), getString(R.string.ok
                )) { _: DialogInterface, _: Int ->
                    sendSelectedMessages()
                }
            } else {
                sendSelectedMessages()
            }
        }
    }

    /**
     * Moves the row at conToMoveIndex to position 0 and rebinds it; the index must be valid for
     * adapter.items. For index 4 the item is removed and reinserted at 0, notifyItemMoved(4, 0)
     * animates the move and notifyItemChanged(0) redraws the new last message. At index 0 only the
     * rebind is needed.
     */
    private fun moveConversationToTop(adapter: ConversationAdapter2, conToMoveIndex: Int) {
        if (conToMoveIndex != 0) {
            val item = adapter.items[conToMoveIndex]
            adapter.items.removeAt(conToMoveIndex)
            adapter.items.add(0, item)
            adapter.notifyItemMoved(conToMoveIndex, 0)
            adapter.notifyItemChanged(0)
        } else {
            adapter.notifyItemChanged(0)
        }
    }

    /**
     * Reloads drafts from Realm, redraws the list, then re-reads conversations through
     * loadConversations and forwards its success or failure to the optional callback. The current
     * offset is passed as the count and 0 as the start, so the rows paged in so far are requested
     * again from the top.
     */
    private fun refreshConversations(callback: VKApiCallback<in String>?) {
        (adapter as? ConversationAdapter2)?.let { adapterRef ->
            val realm = openDefaultRealm()
            // When no Realm is available, the drafts the adapter already holds are kept.
            val drafts = realm?.let {
                it.loadDraftMessages(APIManager.getUserId())
            } ?: adapterRef.drafts

            adapterRef.drafts = drafts
            if (!realm.isClosed)
                realm.close()
            adapterRef.notifyDataSetChanged()
        }
        // The wrapper adapts the nullable String result to the caller's callback type.
        loadConversations(false, offset, 0, object : VKApiCallback<String?> {
            override fun success(result: String?) {
                (callback as VKApiCallback<in String?>?)?.success(result)
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
            }
        })
    }

    /**
     * Local-only page load, used when the server path is declined. A null query means a fresh
     * start: the end flag, offset and list are reset before 30 rows are read from offset. On
     * success the offset advances by 30, and its new value, for example "30" after the first page,
     * is given to the callback as the next paging token.
     */
    private fun loadFromStart(query: String?, adapter: ConversationAdapter2?,
                              callback: VKApiCallback<in String>?) {
        if (query == null) {
            isEndReached = false
            offset = 0
            adapter?.items?.clear()
        }
        // maxOf keeps a negative offset from reaching the store query.
        loadConversations(false, 30, maxOf(0, offset), object : VKApiCallback<String?> {
            override fun success(result: String?) {
                offset += 30
                callback?.success(offset.toString())
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
            }
        })
    }

    /**
     * Reads count conversations starting at offset from Realm on a new thread. It drops hidden
     * ones, records their peers and senders, saves each last message, then hands the result to the
     * UI thread. Non-empty results are merged by applyConversationsOnUi; an empty result or a
     * missing adapter goes to finishEmptyLoad. Both paths clear loadingConversations on the UI
     * thread.
     */
    private fun loadConversations(databaseOnly: Boolean, count: Int, offset: Int,
                                  callback: VKApiCallback<in String>?) {
        if (loadingConversations) {
            callback?.fail(VKApiExecutionException(-7, "SelectConversationFragment",
                    false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        loadingConversations = true

        // Realm is opened and closed inside the worker thread, because a Realm instance is tied to
        // the thread that opened it.
        Thread {
            val realm = openDefaultRealm()
            val items = realm.getConversations(databaseOnly, offset, count,
                    APIManager.getUserId())
            if (!realm.isClosed) realm.close()

            // A mutable copy, so hidden conversations can be removed without touching the list the
            // store returned.
            val conversationsWithMessage = ArrayList(items)

            // While MessageShareManager is sending, hidden conversations stay in the list;
            // otherwise any row whose peer id is in the hidden set is removed.
            if (!MessageShareManager.isSending) {
                val hidden = MessageShareManager.getHiddenConversationIds()
                conversationsWithMessage.removeAll {
                    hidden.contains(it.conversation?.peer?.peerId?.toInt())
                }
            }

            val adapterRef = adapter as? ConversationAdapter2
            if (adapterRef != null && conversationsWithMessage.isNotEmpty()) {
                val userIds = ArrayList<Int>()
                val groupIds = ArrayList<Int>()
                val messages = HashMap<Int, Message>()
                val conversations = HashMap<Int, Conversation>()

                // Chats with chat settings go through resolveChatSettingsUsers and other
                // conversations through resolveConversationPeer; any last message goes through
                // resolveMessageAuthors.
                val realmLocal = openDefaultRealm()
                for (conversationWithMessage in conversationsWithMessage) {
                    val message = conversationWithMessage.last_message
                    val conversation = conversationWithMessage.conversation
                    val softConversation = conversation?.chat_settings
                    if (conversation != null && softConversation != null) {
                        realmLocal.resolveChatSettingsUsers(conversation, softConversation,
                                userIds,
                                groupIds, conversations, APIManager.getUserId())
                    } else if (conversation != null) {
                        realmLocal.resolveConversationPeer(conversation, userIds, groupIds,
                                conversations,
                                APIManager.getUserId())
                    }

                    if (message != null) {
                        realmLocal.resolveMessageAuthors(message, userIds, groupIds,
                                messages,
                                APIManager.getUserId())
                        message.saveLastMessage(context)
                    }
                }

                if (!realmLocal.isClosed) realmLocal.close()

                // Adapter changes happen only on the UI thread; with no activity attached, the
                // runnable is not posted.
                activity?.runOnUiThread {
                    applyConversationsOnUi(adapterRef, databaseOnly, conversationsWithMessage,
                            callback)
                }
            } else {
                activity?.runOnUiThread {
                    finishEmptyLoad(conversationsWithMessage, callback)
                }
            }
        }.start()
    }

    /**
     * Merges a page of conversations into adapter.items; databaseOnly starts from an empty list.
     * For each incoming row, the first listed row with the same peer id is replaced in place if
     * its last message has the same non-null updateTime and the same date. Otherwise that row is
     * removed and the incoming row is inserted at its date position. Afterwards the whole list is
     * redrawn and the callback receives the fragment's query value.
     */
    private fun applyConversationsOnUi(adapter: ConversationAdapter2?,
                                       databaseOnly: Boolean,
                                       conversationsWithMessage: ArrayList<ConversationWithLastMessage>,
                                       callback: VKApiCallback<in String>?) {
        if (adapter != null) {
            if (databaseOnly) {
                adapter.items.clear()
            }

            for (i in 0 until conversationsWithMessage.size) {
                val cvml = conversationsWithMessage[i]
                val message = cvml.last_message
                val conversation = cvml.conversation

                var similarConversationIndex = -1
                for (j in 0 until adapter.items.size) {
                    val item = adapter.items[j]
                    if (item !is ConversationWithLastMessage) {
                        continue
                    }
                    val cvml2 = item
                    val message2 = cvml2.last_message
                    val conversation2 = cvml2.conversation

                    if (conversation2?.peer?.peerId != conversation?.peer?.peerId) {
                        continue
                    }

                    // An equal updateTime and date mean the row keeps its place, so the newer
                    // object is swapped in where it stands.
                    if (message2?.updateTime != null && cvml.last_message?.updateTime != null &&
                            message2.updateTime == cvml.last_message?.updateTime &&
                            message2.date == cvml.last_message?.date) {
                        similarConversationIndex = j
                        adapter.items[j] = cvml // update conversation
                        break
                    } else {
                        // Breaking right after the removal keeps j from running past the shortened
                        // list; the insertion below puts the row back.
                        adapter.items.removeAt(j) // remove and add again by date
                        break
                    }
                }

                // Insert before the first conversation that is not newer
                if (similarConversationIndex == -1) {
                    // Example: with listed dates 500, 300, 100 and an incoming 400, 500 is newer
                    // so position becomes 1, then 300 is not newer so the loop stops and the row
                    // goes in at 1. Equal dates put the new row first, and a missing date counts
                    // as 0.
                    var position = 0
                    for (j in 0 until adapter.items.size) {
                        val item = adapter.items[j]
                        if (item !is ConversationWithLastMessage) {
                            continue
                        }
                        val message2 = item.last_message
                        if ((message2?.date ?: 0L) <= (message?.date ?: 0L)) {
                            break
                        }
                        position = j + 1
                    }
                    if (position >= 0) {
                        adapter.items.add(position, cvml)
                    }
                }
            }

            adapter.notifyDataSetChanged()
        }

        (callback as VKApiCallback<in String?>?)?.success(query)

        // Cleared last, after the adapter and callback have been updated, so no new load can start
        // in the middle of this merge.
        loadingConversations = false
    }

    /**
     * Ends a load that produced nothing to merge. An empty list marks the end of data, so paging
     * stops. A non-empty list that arrives here means the adapter was gone; it is dropped without
     * changing isEndReached.
     */
    private fun finishEmptyLoad(conversationsWithMessage: ArrayList<ConversationWithLastMessage>,
                                callback: VKApiCallback<in String>?) {
        if (conversationsWithMessage.size == 0) {
            isEndReached = true
        }
        (callback as VKApiCallback<in String?>?)?.success(query)
        loadingConversations = false
    }

    /**
     * Loads one local page of 30 rows and then one API page through loadConversationsFromApi,
     * whether the local load succeeded or failed. The API start comes from the query, which
     * carries the numeric token returned by earlier pages, or is 0 when the query is null or there
     * is no adapter. For query "60" the API is asked for rows 60 to 89.
     */
    private fun searchConversations(query: String?, callback: VKApiCallback<in String>?) {
        val offset = if (query != null && adapter != null) {
            query.toInt()
        } else {
            0
        }

        (adapter as? ConversationAdapter2)?.let { adapterRef ->
            // Clear items if refreshing
            if (query == null) {
                this.offset = 0
                adapterRef.items.clear()
            }
        }

        loadConversations(false, 30, maxOf(0, this.offset), object : VKApiCallback<String?> {
            override fun success(result: String?) {
                // Inside this callback the plain name offset means the local value parsed from the
                // query, so the field is advanced through the qualified name.
                this@SelectConversationFragment.offset += 30
                loadConversationsFromApi(offset, callback)
            }

            override fun fail(error: VKApiExecutionException) {
                loadConversationsFromApi(offset, callback)
            }
        })
    }

    /**
     * Requests 30 conversations from the API at offset and merges them with the same rule as
     * applyConversationsOnUi. Hidden rows are dropped and the adapter checked on the callback
     * thread. Ids are resolved and profiles cached on a worker thread. The merge, sync and counter
     * update run on the UI thread. On success the callback gets offset + 30 as the next token, so
     * offset 30 yields "60".
     */
    private fun loadConversationsFromApi(offset: Int, callback: VKApiCallback<in String>?) {
        MessagesApi.getConversations(context, APIManager.getUserId(), offset, 30, "all", true,
                callback = object : VKApiCallback<VKApiConversationsWithMessageResponse> {
                    override fun success(result: VKApiConversationsWithMessageResponse) {
                        // Any successful response reopens paging; an empty page sets the end flag
                        // again on the worker thread.
                        isEndReached = false

                        if (!MessageShareManager.isSending) {
                            val hidden = MessageShareManager.getHiddenConversationIds()
                            result.items.removeAll {
                                hidden.contains(it.conversation?.peer?.peerId?.toInt())
                            }
                        }

                        if (isNetworkAvailable()) {
                            VkAccountApi.setOffline()
                        }

                        val adapterRef = adapter as? ConversationAdapter2
                        // If the adapter is gone, the response is not processed and the callback
                        // fails with code -5.
                        if (adapterRef == null) {
                            callback?.fail(VKApiExecutionException(-5,
                                    "SelectConversationFragment", false,
                                    "Произошла ошибка", Bundle.EMPTY))
                            return
                        }

                        Thread {
                            val userIds = ArrayList<Int>()
                            val groupIds = ArrayList<Int>()
                            val messages = HashMap<Int, Message>()
                            val conversations = HashMap<Int, Conversation>()

                            if (result.items.size == 0) {
                                isEndReached = true
                            }
                            // Profiles and groups from the response go into ProfileCache before
                            // rows are merged; entries with an existing id are overwritten.
                            for ((key, value) in result.profiles) {
                                ProfileCache.users[key] = value
                            }
                            for ((key, value) in result.groups) {
                                ProfileCache.groups[key] = value
                            }

                            val realm = openDefaultRealm()
                            for (conversationWithMessage in result.items) {
                                val lastMessage = conversationWithMessage.last_message
                                val conversation = conversationWithMessage.conversation
                                val softConversation = conversation?.chat_settings
                                if (conversation != null && softConversation != null) {
                                    realm?.let {
                                        it.resolveChatSettingsUsers(conversation,
                                                softConversation, userIds, groupIds, conversations,
                                                APIManager.getUserId())
                                    }
                                } else if (conversation != null && realm != null) {
                                    realm.resolveConversationPeer(conversation, userIds,
                                            groupIds, conversations, APIManager.getUserId())
                                }

                                if (lastMessage != null) {
                                    realm?.let {
                                        it.resolveMessageAuthors(lastMessage, userIds, groupIds,
                                                messages,
                                                APIManager.getUserId())
                                    }
                                    lastMessage.saveLastMessage(context)
                                }
                            }
                            if (!realm.isClosed) realm.close()

                            // This UI-thread block repeats the merge rule of
                            // applyConversationsOnUi, then syncs users and groups, reports the
                            // next token and publishes the unread count.
                            activity?.runOnUiThread {
                                for (conversationWithMessage in result.items) {
                                    val message = conversationWithMessage.last_message
                                    val conversation = conversationWithMessage.conversation

                                    var similarConversationIndex = -1
                                    for (j in 0 until adapterRef.items.size) {
                                        val item = adapterRef.items[j]
                                        if (item !is ConversationWithLastMessage) {
                                            continue
                                        }
                                        val cvml2 = item
                                        val message2 = cvml2.last_message
                                        val conversation2 = cvml2.conversation

                                        if (conversation2?.peer?.peerId != conversation?.peer?.peerId) {
                                            continue
                                        }

                                        if (message2?.updateTime != null && conversationWithMessage.last_message?.updateTime != null &&
                                                message2.updateTime == conversationWithMessage.last_message?.updateTime &&
                                                message2.date == conversationWithMessage.last_message?.date) {
                                            similarConversationIndex = j
                                            adapterRef.items[j] = conversationWithMessage // update conversation
                                            break
                                        } else {
                                            adapterRef.items.removeAt(j) // remove and add again by date
                                            break
                                        }
                                    }

                                    // Insert before the first conversation that is not newer
                                    if (similarConversationIndex == -1) {
                                        var position = 0
                                        for (j in 0 until adapterRef.items.size) {
                                            val item = adapterRef.items[j]
                                            if (item !is ConversationWithLastMessage) {
                                                continue
                                            }
                                            val message2 = item.last_message
                                            if ((message2?.date
                                                            ?: 0L) <= (message?.date ?: 0L)) {
                                                break
                                            }
                                            position = j + 1
                                        }

                                        if (position >= 0) {
                                            adapterRef.items.add(position, conversationWithMessage)
                                        }
                                    }
                                }

                                // Users and groups are written to storage on the IO dispatcher
                                // unless the response is entirely empty.
                                syncUsersAndGroups(result.items, result.profiles, result.groups,
                                        APIManager.getUserId())

                                callback?.success((offset + 30).toString())
                                // The unread total from the response updates both cached counters
                                // and is posted to EventBus subscribers as
                                // UpdateUnreadMessagesCounterEvent.
                                AccountCountersCache.accountCounters?.messages = result.unread_count
                                AccountCountersCache.messagesCount = result.unread_count
                                EventBus.getDefault().post(
                                        UpdateUnreadMessagesCounterEvent(result.unread_count))

                            }
                        }.start()
                    }

                    override fun fail(error: VKApiExecutionException) {
                        // A failed API page stops further paging until a later successful response
                        // or a refresh clears isEndReached.
                        isEndReached = true

                        callback?.fail(error)
                    }
                })
    }

    /**
     * Moves the conversation of message to the top. It first requests any users or groups the
     * message refers to, when the gathered id lists are not empty. The request is asynchronous and
     * earlier moves may have shifted the row, so on return the row is looked up again by the
     * message's peer id rather than by index. The move happens on success and on failure alike.
     */
    private fun loadMissingOwners(userIds: ArrayList<Int>, groupIds: ArrayList<Int>, message: Message,
                                  adapter: ConversationAdapter2, index: Int) {
        if (userIds.isEmpty() && groupIds.isEmpty()) {
            moveConversationToTop(adapter, index)
        } else {
            APIManager.getUsersAndGroups(userIds, groupIds, nameCase = "nom",
                    callback = object : VKApiCallback<Any> {
                        override fun success(result: Any) {
                            message.saveLastMessage(context)
                            val current = adapter.items.indexOfFirst { it is ConversationWithLastMessage && it.conversation?.peer?.peerId == message.peerId }
                            if (current >= 0) moveConversationToTop(adapter, current)
                        }

                        override fun fail(error: VKApiExecutionException) {
                            val current = adapter.items.indexOfFirst { it is ConversationWithLastMessage && it.conversation?.peer?.peerId == message.peerId }
                            if (current >= 0) moveConversationToTop(adapter, current)
                        }
                    })
        }
    }

    /**
     * Updates the list for a message sent by the user or received from others. A listed row whose
     * last message has the same non-zero peer id takes the new message, loses its typing note and
     * moves to the top; a row at index 3 goes to 0. A conversation that is not listed is looked up
     * in Realm and inserted at 0. If Realm lacks it too, the whole list is reloaded through
     * refresh().
     */
    private fun onNewMessage(message: Message) {
        val adapter = adapter as? ConversationAdapter2 ?: return
        val context = context ?: return
        val realm = openDefaultRealm()

        var index = -1
        for (i in 0 until adapter.items.size) {
            val item = adapter.items[i]
            if (item is ConversationWithLastMessage) {
                val lastMessage = item.last_message
                // The first test covers chat peer ids from 2000000000 up; the second accepts any
                // non-zero peer id, so a message with peer id 0 matches no row.
                if (lastMessage != null && message.peerId >= 2000000000L &&
                        message.peerId == lastMessage.peerId) {
                    message.saveLastMessage(context)
                    item.last_message = message
                    clearTypingTimer(message.peerId)
                    index = i
                    break
                }
                if (lastMessage != null && message.peerId != 0L &&
                        message.peerId == lastMessage.peerId) {
                    message.saveLastMessage(context)
                    item.last_message = message
                    clearTypingTimer(message.peerId)
                    index = i
                    break
                }
            }
        }

        if (index >= 0) {
            val userIds = ArrayList<Int>()
            val groupIds = ArrayList<Int>()
            // The ids gathered for the message decide the path: with none the row moves at once,
            // otherwise loadMissingOwners requests them first.
            realm.resolveMessageSenders(message, userIds, groupIds, APIManager.getUserId())
            if (userIds.size <= 0 && groupIds.size <= 0) {
                moveConversationToTop(adapter, index)
            } else {
                loadMissingOwners(userIds, groupIds, message, adapter, index)
            }
        } else {
            val conversationWithMessage = realm.findConversationWithLastMessage(message.peerId,
                    APIManager.getUserId())
            if (conversationWithMessage != null) {
                conversationWithMessage.last_message = message
                // The found conversation is inserted at 0 first, so the later move is at index 0
                // and only rebinds the row.
                adapter.items.add(0, conversationWithMessage)
                adapter.notifyItemInserted(0)
                val userIds = ArrayList<Int>()
                val groupIds = ArrayList<Int>()
                realm.resolveMessageSenders(message, userIds, groupIds, APIManager.getUserId())
                if (userIds.size <= 0 && groupIds.size <= 0) {
                    moveConversationToTop(adapter, 0)
                } else {
                    loadMissingOwners(userIds, groupIds, message, adapter, 0)
                }
            } else {
                // No listed or stored row exists for this peer, so the list is rebuilt from the
                // start.
                refresh()
            }
        }

        if (!realm.isClosed) realm.close()
    }

    /**
     * Uses the same row lookup as onNewMessage, but when no owners are missing the edited row
     * stays where it is and is only redrawn. A message for an unlisted conversation is ignored.
     * When owners are missing, loadMissingOwners still moves the edited row to the top.
     */
    private fun onMessageEdited(message: Message) {
        val adapter = adapter as? ConversationAdapter2 ?: return
        val context = context ?: return
        val realm = openDefaultRealm()

        var index = -1
        for (i in 0 until adapter.items.size) {
            val item = adapter.items[i]
            if (item is ConversationWithLastMessage) {
                val lastMessage = item.last_message
                if (lastMessage != null && message.peerId >= 2000000000L &&
                        message.peerId == lastMessage.peerId) {
                    message.saveLastMessage(context)
                    item.last_message = message
                    clearTypingTimer(message.peerId)
                    index = i
                    break
                }
                if (lastMessage != null && message.peerId != 0L &&
                        message.peerId == lastMessage.peerId) {
                    message.saveLastMessage(context)
                    item.last_message = message
                    clearTypingTimer(message.peerId)
                    index = i
                    break
                }
            }
        }

        if (index >= 0) {
            val userIds = ArrayList<Int>()
            val groupIds = ArrayList<Int>()
            realm.resolveMessageSenders(message, userIds, groupIds, APIManager.getUserId())
            if (userIds.size <= 0 && groupIds.size <= 0) {
                adapter.notifyItemChanged(index)
            } else {
                loadMissingOwners(userIds, groupIds, message, adapter, index)
            }
        }

        if (!realm.isClosed) realm.close()
    }

    /**
     * Removes the typing note for peerId. The timer is cancelled and dropped from typingTimers,
     * then on the UI thread the typingMap entry is removed and the row redrawn. Both the expiring
     * timer and the arrival of a message for that peer call it.
     */
    private fun clearTypingTimer(peerId: Long) {
        typingTimers[peerId]?.cancel()
        if (typingTimers[peerId] != null) {
            typingTimers.remove(peerId)
        }

        activity?.runOnUiThread {
            (adapter as? ConversationAdapter2)?.typingMap?.remove(peerId)
            notifyConversationChanged(peerId)
        }
    }

    /**
     * Redraws only the first row whose conversation peer id equals peerId; nothing happens if the
     * peer is not listed.
     */
    private fun notifyConversationChanged(peerId: Long) {
        val adapter = adapter as? ConversationAdapter2 ?: return
        for (i in 0 until adapter.items.size) {
            val item = adapter.items[i]
            if (item is ConversationWithLastMessage && item.conversation?.peer?.peerId == peerId) {
                adapter.notifyItemChanged(i)
                return
            }
        }
    }

    /**
     * Reports no network while the fragment is detached, which sends requestPage down the
     * searchConversations path.
     */
    private fun isNetworkAvailable(): Boolean {
        val context = context
        return if (context != null) NetworkUtils.isNetworkAvailable(context) else false
    }

    /**
     * Reads what to share from the arguments, sets up the toolbar, creates the adapter on first
     * use, attaches it with a pagination listener and loads the list. It runs from onViewCreated,
     * after onCreateView has set mToolbar. When the view is recreated and the adapter survives, no
     * new adapter is made and no refresh starts.
     */
    fun readArguments() {
        val extras = arguments
        if (extras != null) {
            // Repost flags and objects are read under their keys and stay in the bundle.
            if (extras.containsKey("com.alsarex.kontakt.activity.SelectConversationActivity.is_repost")) {
                this.isRepost = extras.getBoolean(
                        "com.alsarex.kontakt.activity.SelectConversationActivity.is_repost", false)
            }
            if (extras.containsKey("com.alsarex.kontakt.activity.SelectConversationActivity.repost")) {
                this.repostPost = extras.getParcelable(
                        "com.alsarex.kontakt.activity.SelectConversationActivity.repost")
            }
            if (extras.containsKey("SelectConversationActivity.repost_photo")) {
                this.repostPhoto = extras.getParcelable("SelectConversationActivity.repost_photo")
            }
            if (extras.containsKey("SelectConversationActivity.repost_video")) {
                this.repostVideo = extras.getParcelable("SelectConversationActivity.repost_video")
            }
            if (extras.containsKey("SelectConversationActivity.repost_product")) {
                this.repostProduct = extras.getParcelable(
                        "SelectConversationActivity.repost_product")
            }
            if (extras.containsKey("is_forward_message")) {
                this.isForwardMessage = extras.getBoolean("is_forward_message", false)
            }

            // Text and image entries are removed from the arguments after reading, so a later call
            // with the same bundle no longer sees them, while the fields keep their values.
            if (extras.containsKey("text")) {
                this.sharedText = extras.getString("text")
                extras.remove("text")
            }

            if (extras.containsKey("imageUri")) {
                this.sharedImageUri = extras.getParcelable("imageUri")
                extras.remove("imageUri")
            }

            if (extras.containsKey("imageUris")) {
                this.sharedImageUris = extras.getParcelableArrayList("imageUris")
                extras.remove("imageUris")
            }
        }

        (activity as? AppCompatActivity)?.apply {
            setSupportActionBar(mToolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                title = getString(R.string.messages_choose_conversation)
            }
        }

        // Stays false only when a new adapter was created here; only that case triggers the first
        // refresh at the end.
        var adapterDidExist = false
        val context = context
        if (context != null) {
            val color = context.getToolbarColor()
            mToolbar.setBackgroundColor(color)

            // Hidden conversations are loaded before any page is requested, since every load path
            // filters against MessageShareManager's hidden ids.
            MessageShareManager.loadHiddenConversations(context)
            if (adapter == null) {
                val adapter = ConversationAdapter2(Glide.with(this))
                this.adapter = adapter
                adapter.setCurrentUser(APIManager.getCurrentUser())
                adapter.notifyDataSetChanged()
                val realm = openDefaultRealm()
                adapter.drafts = realm?.let {
                    it.loadDraftMessages(APIManager.getUserId())
                } ?: adapter.drafts
                if (!realm.isClosed)
                    realm.close()
                // The listener is handed over through a WeakReference; the itemListener field
                // keeps it reachable for the fragment's lifetime.
                adapter.setMessageListener(WeakReference(itemListener))
            } else {
                adapterDidExist = true
            }
        } else {
            adapterDidExist = true
        }

        // The adapter and scroll listener are attached only while the RecyclerView has no adapter,
        // so repeated calls do not stack listeners.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter

            // With visibleThreshold 10, scrolling near the end requests the next page, using the
            // current query as the token and no callback.
            paginationListener = object : EndlessScrollListener(layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    requestPage(query, null)
                }
            }.apply {
                visibleThreshold = 10
            }
            recyclerView2.addOnScrollListener(paginationListener!!)
        }

        if (!adapterDidExist) {
            refresh()
        }

        setHasOptionsMenu(true)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_select_dialog
    }

    /**
     * Select is shown outside selection mode; cancel and accept are shown only inside it.
     * toggleSelectionMode invalidates the menu so this runs again after each switch.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val selectItem = menu.findItem(R.id.select)
        val cancelItem = menu.findItem(R.id.cancel)
        val acceptItem = menu.findItem(R.id.accept)
        selectItem.isVisible = !selectionMode
        cancelItem.isVisible = selectionMode
        acceptItem.isVisible = selectionMode
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Each return to the screen recolors the toolbar, reloads drafts and re-reads the
     * conversations already paged in, so changes made while the screen was hidden appear.
     */
    override fun onResume() {
        super.onResume()
        // needsReload is passed to checkLoading and is reset on every resume.
        needsReload = false
        val context = context
        if (context != null) {
            mToolbar.setBackgroundColor(context.getToolbarColor())
        }

        val adapter = adapter as? ConversationAdapter2 ?: return
        val realm = openDefaultRealm()
        adapter.drafts = realm?.let {
            it.loadDraftMessages(APIManager.getUserId())
        } ?: adapter.drafts
        if (!realm.isClosed)
            realm.close()
        adapter.notifyDataSetChanged()
        refreshConversations(null)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Cancels every pending typing timer so none fires after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        for (timer in typingTimers.values) {
            timer.cancel()
        }
        typingTimers.clear()
    }

    /**
     * readArguments needs the toolbar and the RecyclerView, so it is called once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readArguments()
    }

    /**
     * The adapter's Glide request manager is rebound to this fragment whenever view state is
     * restored, which also covers an adapter kept across view recreation.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? ConversationAdapter2)?.glide = Glide.with(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.select_cancel_menu, menu)
    }

    /**
     * Shows "<first name> typing" on a group chat row for five seconds. A chat's peer id is its
     * chat id plus 2000000000, so chat 7 maps to row 2000000007, and chat id 0 is ignored. The
     * name comes from Realm; when the user is missing, a generic typing text is shown. An earlier
     * timer for the chat is replaced, so a repeated event restarts the five seconds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatTypingEvent(event: ChatTypingEvent) {
        val chatId = event.update.chatId
        val peerId = chatId + 2000000000L
        if (chatId == 0) {
            return
        }

        val userId = event.update.userId
        val realm = openDefaultRealm()
        val user = realm?.let { it.loadUser(userId, APIManager.getUserId()) }
        if (!realm.isClosed) realm.close()

        typingTimers[peerId]?.cancel()
        if (typingTimers[peerId] != null) {
            typingTimers.remove(peerId)
        }

        activity?.runOnUiThread {
            (adapter as? ConversationAdapter2)?.typingMap?.apply {
                val context = context ?: return@apply
                if (user != null) {
                    put(peerId, user.first_name + " " + context.getString(R.string.chat_typing))
                } else {
                    put(peerId, context.getString(R.string.chat_unknown_typing))
                }

                notifyConversationChanged(peerId)
            }
        }

        // The timer runs on its own thread and posts clearTypingTimer back to the UI thread.
        typingTimers[peerId] = Timer()
        typingTimers[peerId]?.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread { clearTypingTimer(peerId) }
            }
        }, 5000L)
    }

    /**
     * Same as onChatTypingEvent for a private dialog, whose peer id equals the user id. No name is
     * shown, only the typing text, and user id 0 is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogTypingEvent(event: DialogTypingEvent) {
        val peerId = event.update.userId.toLong()
        if (event.update.userId == 0) {
            return
        }

        typingTimers[peerId]?.cancel()
        if (typingTimers[peerId] != null) {
            typingTimers.remove(peerId)
        }

        val activity = activity
        activity?.runOnUiThread {
            (adapter as? ConversationAdapter2)?.typingMap?.apply {
                put(peerId, activity.getString(R.string.chat_typing))
                notifyConversationChanged(peerId)
            }
        }

        typingTimers[peerId] = Timer()
        typingTimers[peerId]?.schedule(object : TimerTask() {
            override fun run() {
                this@SelectConversationFragment.activity?.runOnUiThread { clearTypingTimer(peerId) }
            }
        }, 5000L)
    }

    /**
     * This runs on the main thread, where the list is also changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLPUserOffline(event: LPUserOfflineEvent) {
        // Marks the user offline in ProfileCache and in the first listed row that involves them,
        // with the last-seen time and platform from the event.
        val id = event.update.userId
        // The platform is the low byte of the flag: flag 263 gives 263 % 256 = 7.
        val platform = event.update.flag % 256
        val lastSeen = event.update.timeStamp

        ProfileCache.users[id]?.online = false
        ProfileCache.users[id]?.online_mobile = false
        ProfileCache.users[id]?.last_seen = lastSeen
        ProfileCache.users[id]?.platform = platform

        val adapter = adapter as? ConversationAdapter2 ?: return

        for (i in 0 until adapter.items.size) {
            try {
                val item = adapter.items[i]
                if (item !is ConversationWithLastMessage) {
                    continue
                }

                // peerUser is the dialog's peer and fromUser the last message's peer, each only
                // when it is a User; whichever exists is updated.
                val peerUser = item.conversation?.peer?.peer as? User
                val fromUser = item.last_message?.peer as? User
                // Peer ids from 1 to 1999999999 are dialogs with a single user. A row matches when
                // it is the dialog with that user or when its last message's peer is that user.
                val peerIdIsTargetUser = (item.conversation?.peer?.peerId ?: 0L) in 1L..1999999999L
                if (!(peerIdIsTargetUser && item.conversation?.peer?.peerId?.toInt() == event.update.userId) &&
                        fromUser?.id != event.update.userId) {
                    continue
                }

                peerUser?.apply {
                    online = false
                    last_seen = event.update.timeStamp
                    this.platform = event.update.flag % 256
                    online_mobile = false
                }

                fromUser?.apply {
                    online = false
                    last_seen = event.update.timeStamp
                    this.platform = event.update.flag % 256
                    online_mobile = false
                }

                // The loop breaks after the first match, so only one row is updated and redrawn
                // per event.
                activity?.runOnUiThread {
                    if (i >= 0) {
                        adapter.notifyItemChanged(i)
                    }
                }
                break
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLPUserOnline(event: LPUserOnlineEvent) {
        // Marks the user online, mirroring onLPUserOffline. online_mobile is true for platform
        // codes 1 to 6: flag 258 gives platform 2 and mobile, while flag 7 gives platform 7 and
        // not mobile.
        val id = event.update.userId
        val platform = event.update.flag % 256
        val lastSeen = event.update.timeStamp

        ProfileCache.users[id]?.online = true
        ProfileCache.users[id]?.online_mobile = platform in 1..6
        ProfileCache.users[id]?.last_seen = lastSeen
        ProfileCache.users[id]?.platform = platform

        val adapter = adapter as? ConversationAdapter2 ?: return

        for (i in 0 until adapter.items.size) {
            try {
                val item = adapter.items[i]
                if (item !is ConversationWithLastMessage) {
                    continue
                }

                val peerUser = item.conversation?.peer?.peer as? User
                val fromUser = item.last_message?.peer as? User

                val peerIdIsTargetUser = (item.conversation?.peer?.peerId ?: 0L) in 1L..1999999999L
                if (!(peerIdIsTargetUser && item.conversation?.peer?.peerId?.toInt() == event.update.userId) &&
                        fromUser?.id != event.update.userId) {
                    continue
                }

                peerUser?.apply {
                    online = true
                    last_seen = event.update.timeStamp
                    this.platform = event.update.flag % 256
                    online_mobile = this.platform in 1..6
                }

                fromUser?.apply {
                    online = true
                    last_seen = event.update.timeStamp
                    this.platform = event.update.flag % 256
                    online_mobile = this.platform in 1..6
                }

                activity?.runOnUiThread {
                    if (i >= 0) {
                        adapter.notifyItemChanged(i)
                    }
                }
                break
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

        }
    }

    /**
     * Messages sent by the user and by others take the same path through onNewMessage.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageByMeEvent(event: MessageCreatedByMeEvent) {
        onNewMessage(event.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageByOthersEvent(event: MessageCreatedByOthersEvent) {
        onNewMessage(event.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEditedEvent(event: MessageEditedEvent) {
        onMessageEdited(event.message)
    }

    /**
     * Handles cleared flags for the row whose last message has update.messageId. If UNREAD is
     * among the cleared flags, the message counts as read. For a message from someone else in_read
     * is raised to it, for the user's own message out_read, and the mark is stored through
     * markOutRead. Marks only move forward: with in_read 120, message 125 raises it, 110 does
     * nothing, and a null mark is left alone. Every matched row is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageFlushFlagEvent(event: MessageFlushFlagEvent) {
        val update = event.update
        if (update.messageId == 0) {
            return
        }

        val flagUnread = update.flushFlag and LongPollFlags.MessageFlag.UNREAD.code != 0
        val flagOutbox = update.flushFlag and LongPollFlags.MessageFlag.OUTBOX.code != 0
        val isDeleted = update.flushFlag and LongPollFlags.MessageFlag.DELETED.code != 0
        val isDeletedForAll = update.flushFlag and LongPollFlags.MessageFlag.DELETED_FOR_ALL.code != 0

        val adapter = adapter as? ConversationAdapter2 ?: return

        for (i in 0 until adapter.items.size) {
            try {
                val item = adapter.items[i]
                if (item !is ConversationWithLastMessage) {
                    continue
                }

                val message = item.last_message
                if (message == null || message.id != update.messageId) {
                    continue
                }

                activity?.runOnUiThread {
                    if (flagUnread) {
                        if (message.fromId != APIManager.getUserId()) {
                            val lastRead = (adapter.items[i] as ConversationWithLastMessage).conversation?.in_read
                            if (lastRead != null && update.messageId > lastRead) {
                                markOutRead(false, update.messageId, APIManager.getUserId())
                                (adapter.items[i] as ConversationWithLastMessage).conversation?.in_read = update.messageId
                            }
                        } else {
                            val lastRead = (adapter.items[i] as ConversationWithLastMessage).conversation?.out_read
                            if (lastRead != null && update.messageId > lastRead) {
                                markOutRead(true, update.messageId, APIManager.getUserId())
                                (adapter.items[i] as ConversationWithLastMessage).conversation?.out_read = update.messageId
                            }
                        }
                    }
                    adapter.notifyItemChanged(i)
                }
                break
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

        }
    }

    /**
     * Handles a full replacement of a message's flags. When the new flags lack UNREAD, the same
     * forward-only read update as onMessageFlushFlagEvent is applied to the row whose last message
     * has that id, and the row is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReplacementFlagEvent(event: MessageReplacementFlagEvent) {
        val update = event.update
        if (update.messageId == 0) {
            return
        }

        val flagUnread = update.flushFlag and LongPollFlags.MessageFlag.UNREAD.code != 0
        val flagOutbox = update.flushFlag and LongPollFlags.MessageFlag.OUTBOX.code != 0
        val isDeleted = update.flushFlag and LongPollFlags.MessageFlag.DELETED.code != 0
        val isDeletedForAll = update.flushFlag and LongPollFlags.MessageFlag.DELETED_FOR_ALL.code != 0

        val adapter = adapter as? ConversationAdapter2 ?: return

        for (i in 0 until adapter.items.size) {
            try {
                val item = adapter.items[i]
                if (item !is ConversationWithLastMessage) {
                    continue
                }

                val message = item.last_message
                if (message == null || message.id != update.messageId) {
                    continue
                }

                activity?.runOnUiThread {
                    if (!flagUnread) {
                        if (message.fromId != APIManager.getUserId()) {
                            val lastRead = (adapter.items[i] as ConversationWithLastMessage).conversation?.in_read
                            if (lastRead != null && update.messageId > lastRead) {
                                markOutRead(false, update.messageId, APIManager.getUserId())
                                (adapter.items[i] as ConversationWithLastMessage).conversation?.in_read = update.messageId
                            }
                        } else {
                            val lastRead = (adapter.items[i] as ConversationWithLastMessage).conversation?.out_read
                            if (lastRead != null && update.messageId > lastRead) {
                                markOutRead(true, update.messageId, APIManager.getUserId())
                                (adapter.items[i] as ConversationWithLastMessage).conversation?.out_read = update.messageId
                            }
                        }
                    }
                    adapter.notifyItemChanged(i)
                }
                break
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageSetFlagEvent(event: MessageSetFlagEvent) {
        val update = event.update
        if (update.messageId == 0) {
            return
        }

        val flagUnread = update.flushFlag and LongPollFlags.MessageFlag.UNREAD.code != 0
        val flagOutbox = update.flushFlag and LongPollFlags.MessageFlag.OUTBOX.code != 0
        val isDeleted = update.flushFlag and LongPollFlags.MessageFlag.DELETED.code != 0
        val isDeletedForAll = update.flushFlag and LongPollFlags.MessageFlag.DELETED_FOR_ALL.code != 0

        val adapter = adapter as? ConversationAdapter2 ?: return

        for (i in 0 until adapter.items.size) {
            try {
                val item = adapter.items[i]
                if (item !is ConversationWithLastMessage) {
                    continue
                }

                val message = item.last_message
                if (message == null || message.id != update.messageId) {
                    continue
                }

                break
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

        }
    }

    /**
     * For the row with update.peerId, raises in_read to update.messageId when that is newer and
     * stores it through markOutRead with outgoing false; the row is redrawn either way and message
     * id 0 is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReadAllIncomingMessages(event: LPReadAllIncomingMessagesEvent) {
        val update = event.update
        if (update.messageId == 0) {
            return
        }

        val adapter = adapter as? ConversationAdapter2 ?: return

        for (i in 0 until adapter.items.size) {
            try {
                val item = adapter.items[i]
                if (item !is ConversationWithLastMessage) {
                    continue
                }

                if (item.conversation?.peer?.peerId != update.peerId) {
                    continue
                }

                activity?.runOnUiThread {
                    val lastRead = (adapter.items[i] as ConversationWithLastMessage).conversation?.in_read
                    if (lastRead != null && update.messageId > lastRead) {
                        markOutRead(false, update.messageId, APIManager.getUserId())
                        (adapter.items[i] as ConversationWithLastMessage).conversation?.in_read = update.messageId
                    }
                    adapter.notifyItemChanged(i)
                }
                break
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

        }
    }

    /**
     * Outgoing counterpart of onReadAllIncomingMessages: it raises out_read and stores it with
     * outgoing true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReadAllOutcomingMessages(event: LPReadAllOutcomingMessagesEvent) {
        val update = event.update
        if (update.messageId == 0) {
            return
        }

        val adapter = adapter as? ConversationAdapter2 ?: return

        for (i in 0 until adapter.items.size) {
            try {
                val item = adapter.items[i]
                if (item !is ConversationWithLastMessage) {
                    continue
                }

                if (item.conversation?.peer?.peerId != update.peerId) {
                    continue
                }

                activity?.runOnUiThread {
                    val lastRead = (adapter.items[i] as ConversationWithLastMessage).conversation?.out_read
                    if (lastRead != null && update.messageId > lastRead) {
                        markOutRead(true, update.messageId, APIManager.getUserId())
                        (adapter.items[i] as ConversationWithLastMessage).conversation?.out_read = update.messageId
                    }
                    adapter.notifyItemChanged(i)
                }
                break
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

        }
    }

    /**
     * Stores a read mark in Realm for one direction: true for the user's own messages, false for
     * incoming ones. The work is launched on the main dispatcher, so it runs after the current
     * event handler returns; if no Realm opens, nothing is stored.
     */
    private fun markOutRead(outgoing: Boolean, messageId: Int, userId: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            openDefaultRealm()?.let {
                markMessagesRead(it, outgoing, messageId, userId)
                if (!it.isClosed) it.close()
            }
        }
    }

    /**
     * Writes users and groups from an API page to storage on the IO dispatcher. The call is
     * skipped only when conversations, profiles and groups are all null or empty.
     */
    private fun syncUsersAndGroups(items: List<ConversationWithLastMessage>?,
                                   profiles: HashMap<Int, User>?,
                                   groups: HashMap<Int, Group>?,
                                   ownerId: Int) {
        if ((items == null || items.isEmpty()) && (groups == null || groups.isEmpty()) &&
                (profiles == null || profiles.isEmpty())) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            updateSyncedUsers(items, profiles, groups, context)
        }
    }

    /**
     * The view from the base class must contain R.id.toolbar; mToolbar is set here, before
     * onViewCreated runs readArguments.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val view = super.onCreateView(inflater, container, savedInstanceState)

        mToolbar = view!!.findViewById(R.id.toolbar)

        return view
    }

    /**
     * Entry point for refreshes and further pages. A null query means start over; a non-null query
     * is the next-offset token from the previous page. A refresh in selection mode clears the
     * ticked peers, reloads drafts and resets the scroll listener. Paging after the end was
     * reached fails at once with code -7, without a request.
     */
    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        val adapter = adapter as? ConversationAdapter2
        if (selectionMode && query == null) {
            adapter?.peers?.clear()
        }

        if (isEndReached && query != null) {
            callback?.fail(VKApiExecutionException(-7, "SelectConversationFragment",
                    false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        if (query == null) {
            if (adapter != null) {
                val realm = openDefaultRealm()
                adapter.drafts = realm?.let {
                    it.loadDraftMessages(APIManager.getUserId())
                } ?: adapter.drafts
                if (!realm.isClosed)
                    realm.close()
                adapter.notifyDataSetChanged()
            }

            // The scroll listener is reset so its page counting starts again with the refreshed
            // list.
            paginationListener?.resetState()
        }

        // With a network, checkLoading decides the path. Decline loads local data only
        // through loadFromStart. Accept also pulls from the API through searchConversations.
        // Without a network, searchConversations is used directly.
        if (isNetworkAvailable()) {
            IncognitoManager.checkLoading(context, needsReload, object : IncognitoLoadListener {
                override fun onCache() {
                    adapter?.loading = true
                    loadFromStart(query, adapter, callback)
                }

                override fun onServer() {
                    // Choosing the server path turns on needsReload and reopens paging; the
                    // adapter's loading flag is false on this path and true on the local one.
                    needsReload = true
                    isEndReached = false
                    adapter?.loading = false
                    searchConversations(query, callback)
                }
            })
        } else {
            searchConversations(query, callback)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.select -> {
                toggleSelectionMode()
                true
            }
            // Cancel clears the ticked peers before leaving selection mode, so the next selection
            // starts empty.
            R.id.cancel -> {
                clearSelection()
                toggleSelectionMode()
                true
            }
            R.id.accept -> {
                acceptSelection()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Flips selection mode, shows or hides the row checkboxes and rebuilds the menu through
     * onPrepareOptionsMenu.
     */
    private fun toggleSelectionMode() {
        selectionMode = !selectionMode

        val adapter = adapter as ConversationAdapter2
        adapter.setCheckboxVisible(selectionMode)

        activity?.invalidateOptionsMenu()
    }

    private fun clearSelection() {
        val adapter = adapter as ConversationAdapter2
        adapter.peers.clear()
    }

    /**
     * Sends the shared content to every ticked peer and closes the activity. A repost sends only
     * the first non-null one of post, photo, video and product. Text, when present, is sent as
     * well. Pending messages are forwarded only when there is no text and no shared image.
     */
    private fun sendSelectedMessages() {
        val adapter = adapter as ConversationAdapter2

        if (isRepost) {
            if (repostPost != null) {
                MessageShareManager.repostPost(repostPost!!, adapter.peers)
            } else if (repostPhoto != null) {
                MessageShareManager.sharePhoto(repostPhoto!!, adapter.peers)
            } else if (repostVideo != null) {
                MessageShareManager.shareVideo(repostVideo!!, adapter.peers)
            } else if (repostProduct != null) {
                MessageShareManager.shareProduct(repostProduct!!, adapter.peers)
            }
        }

        if (sharedText != null) {
            MessageShareManager.shareText(sharedText!!, adapter.peers)
        } else if (sharedImageUri == null && sharedImageUris == null && isForwardMessage) {
            // Every entry in PendingList.pending is cast to Message, so the list must hold only
            // messages.
            MessageShareManager.forwardMessages(PendingList.pending.map { it as Message },
                    adapter.peers)
        }

        activity?.finish()
    }

    /**
     * Opens the chat screen for the first ticked peer and passes along everything that was to be
     * shared. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing chat activity in the
     * task instead of stacking a new one, and the pick activity is then finished.
     */
    private fun openChatWithSelection(adapter: ConversationAdapter2) {
        val peer = adapter.peers.first()
        val messageIntent = Intent(context, ChatActivity::class.java)

        messageIntent.putExtra("ChatActivity.peer_id", peer.peerId)

        messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The peer object goes along as a User or Group extra; for other peer types only the peer
        // id is sent.
        if (peer.peer is User) {
            messageIntent.putExtra("ChatActivity.user", peer.peer as User)
        } else if (peer.peer is Group) {
            messageIntent.putExtra("ChatActivity.group", peer.peer as Group)
        }

        // Repost extras are added only when the repost flag is set and at least one repost object
        // exists.
        if (isRepost && (repostPost != null || repostPhoto != null || repostVideo != null ||
                        repostProduct != null)) {
            messageIntent.putExtra(
                    "com.alsarex.kontakt.activity.SelectConversationActivity.is_repost",
                    true)
            if (repostPost != null) {
                messageIntent.putExtra(
                        "com.alsarex.kontakt.activity.SelectConversationActivity.repost",
                        repostPost)
            }
            if (repostPhoto != null) {
                messageIntent.putExtra(
                        "SelectConversationActivity.repost_photo",
                        repostPhoto)
            }
            if (repostVideo != null) {
                messageIntent.putExtra(
                        "SelectConversationActivity.repost_video",
                        repostVideo)
            }
            if (repostProduct != null) {
                messageIntent.putExtra("SelectConversationActivity.repost_product",
                        repostProduct)
            }
        }
        // Empty text is not passed on.
        if (this.sharedText != null && this.sharedText!!.isNotEmpty()) {
            messageIntent.putExtra("text", this.sharedText)
        }

        if (this.sharedImageUri != null) {
            messageIntent.putExtra("imageUri", this.sharedImageUri)
        }

        if (this.sharedImageUris != null) {
            messageIntent.putParcelableArrayListExtra("imageUris", this.sharedImageUris)
        }

        // The forward flag is added only when messages are pending; the chat opens either way.
        if (isForwardMessage && PendingList.pending.isNotEmpty()) {
            messageIntent.putExtra("is_forward_message", isForwardMessage)
            launchChat(this, messageIntent)
        } else {
            launchChat(this, messageIntent)
        }
    }

    /**
     * Starts the chat screen and finishes the hosting activity, so going back does not return to
     * the pick list.
     */
    private fun launchChat(fragment: SelectConversationFragment, intent: Intent) {
        fragment.context?.startActivity(intent)
        fragment.activity?.finish()
    }

    companion object {
        private const val TAG = "SlctCnvrsationFragment"
    }

    /**
     * Scroll listener that calls load(true) whenever the base listener asks for more items.
     */
    inner class PagingScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    /**
     * Callback for a users-and-groups request made for a message's owners. On success, users and
     * groups are saved in one Realm transaction. The message's sender ids are then gathered again
     * into the same lists the caller passed in. Finally the row at position moves to the top on
     * the main thread. On failure the row is moved at once.
     */
    class UserGroupsCallback(
        private val userIds: ArrayList<Int>,
        private val groupIds: ArrayList<Int>,
        private val message: Message,
        private val fragment: SelectConversationFragment,
        private val adapter: ConversationAdapter2,
        private val position: Int
    ) : VKApiCallback<KontactUsersGroupsResponse> {
        override fun success(result: KontactUsersGroupsResponse) {
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.IO) {
                    RealmDatabaseManager.runTransaction({ realm ->
                        result.users.forEach {
                            realm.saveUser(it.value, APIManager.getUserId())
                        }

                        result.groups.forEach {
                            realm.saveGroup(it.value, APIManager.getUserId())
                        }
                    }, null, null)
                }

                // The lists are cleared before they are refilled, so ids from the first pass are
                // not counted twice.
                userIds.clear()
                groupIds.clear()

                // Collect the sender ids of the message again from the saved data
                val realm = openDefaultRealm()
                realm?.apply {
                    resolveMessageSenders(
                        message,
                        userIds,
                        groupIds,
                        APIManager.getUserId()
                    )
                }

                if (!realm!!.isClosed)
                    realm.close()

                // The adapter is changed only on the main thread.
                withContext(Dispatchers.Main) {
                    fragment.moveConversationToTop(adapter, position)
                }
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.moveConversationToTop(adapter, position)
        }
    }

    /**
     * Stores a read mark by last message for peerId, outgoing or incoming, in one Realm
     * transaction started on the main dispatcher. Success is logged; a failure is logged and shown
     * as a toast while an activity is attached.
     */
    private fun saveChangesReadStateToRealm(
        outgoing: Boolean,
        peerId: Int,
        messageId: Int
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                RealmDatabaseManager.runTransaction({ realm ->
                    if (outgoing) {
                        realm.markOutReadByLastMessage(peerId, messageId)
                    } else {
                        realm.markInReadByLastMessage(peerId, messageId)
                    }
                }, {
                    Log.i("SlctCnvrsationFragment", "Success saveChangesReadStateToRealm")
                }, { error ->
                    Log.e(
                        "SlctCnvrsationFragment",
                        "Error saveChangesReadStateToRealm: ${error.message}"
                    )
                    if (activity != null) {
                        Toast.makeText(activity, getString(R.string.an_error_occurred) + error.message, Toast.LENGTH_SHORT)
                            .show()
                    }
                })
            }
        }
    }

    /**
     * Writes a page of conversations with their last messages, users and groups in one
     * transaction. For each conversation, the last message is saved before the conversation that
     * refers to it. Failures are logged and shown as a toast on the main dispatcher.
     */
    internal fun saveToRealm(
        conversations: List<ConversationWithLastMessage>?,
        users: HashMap<Int, User>?,
        groups: HashMap<Int, Group>?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                RealmDatabaseManager.runTransaction({ realm ->
                    conversations?.forEach {
                        val lastMessage = it.last_message
                        if (lastMessage != null) {
                            realm.saveMessage(lastMessage, APIManager.getUserId())
                        }
                        realm.saveConversationWithLastMessage(
                            it,
                            APIManager.getUserId()
                        )
                    }

                    users?.forEach {
                        realm.saveUser(it.value, APIManager.getUserId())
                    }

                    groups?.forEach {
                        realm.saveGroup(it.value, APIManager.getUserId())
                    }
                }, {
                    Log.i("SlctCnvrsationFragment", "Success saveToRealm")
                }, {
                    Log.e("SlctCnvrsationFragment", "Error saveToRealm: ${it.message}")
                    CoroutineScope(Dispatchers.Main).launch {
                        Toast.makeText(activity, getString(R.string.an_error_occurred) + it.message, Toast.LENGTH_SHORT)
                            .show()
                    }
                })
            }
        }
    }
}
