/*
 * Shows the account's conversation list in a RecyclerView backed by DialogAdapter and keeps it
 * current. Rows come from the local Realm cache and from the VK messages API, and long-poll events
 * delivered through EventBus update them. requestPage is the single entry for a refresh (reload
 * null) and for the next page. It goes to loadFromServer, or, in incognito mode, through
 * IncognitoManager, which picks a cache-only reload or a server load. Server pages reach the
 * adapter only by being saved to Realm and read back through loadFromCache. Event handlers find
 * rows by peer id or by last message id and change them in place, while typing and recording texts
 * live in adapter.userNames until per-peer Timers in typingTimers clear them.
 */
package com.alsarex.kontakt.fragment

import app.adapter.DialogAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.vk.api.MessagesApi
import app.vk.api.VkAccountApi
import app.settings.RefreshListFragment
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ImportantMessagesActivity
import com.alsarex.kontakt.activity.SelectUserActivity
import com.alsarex.kontakt.dialogs.MenuItem
import com.alsarex.kontakt.events.ChatTypingEvent
import com.alsarex.kontakt.events.DialogTypingEvent
import com.alsarex.kontakt.events.IncognitoChanged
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
import com.alsarex.kontakt.events.RecordingAudioMessageEvent
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiConversationsResponse
import com.alsarex.kontakt.vk.api.model.VKApiConversationsWithMessageResponse
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import data.HiddenChatsManager
import longpoll.LongPollTypes
import app.data.ProfileCache
import app.dialogs.CreateChatDialog
import dialogs.DialogHelper
import com.alsarex.kontakt.dialogs.RecyclerBottomSheetDialog
import app.kontakt.extensions.applyAppBarColor
import app.kontakt.extensions.deleteConversation
import app.kontakt.extensions.findConversationWithLastMessage
import app.kontakt.extensions.loadUser
import app.kontakt.extensions.openChat
import app.kontakt.extensions.openChatByPeer
import app.kontakt.extensions.openDefaultRealm
import app.data.MessageShareManager
import app.kontakt.extensions.pluralize
import app.kontakt.extensions.loadDraftMessages
import app.kontakt.extensions.resolveChatSettingsUsers
import app.kontakt.extensions.resolveConversationPeer
import app.kontakt.extensions.resolveMessageAuthors
import app.kontakt.extensions.resolveMessageSenders
import app.kontakt.extensions.saveConversations
import app.kontakt.extensions.saveLastMessage
import app.kontakt.extensions.saveUsersAndGroups
import app.kontakt.extensions.secondOrNull
import incognito.IncognitoManager
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.EndlessScrollListener
import listeners.IncognitoLoadListener
import ui.callback.MenuClickListener
import ui.callback.MessageListener
import ui.callback.RefreshListener
import ui.callback.WeakListenerHolder
import api.APIManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import progress.LoadingDialog
import app.util.PrefsHelper
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteMessage
import app.kontakt.extensions.saveConversation
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import app.kontakt.extensions.updateLastMessage
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import io.realm.Realm
import kotlin.jvm.internal.Ref
import app.kontakt.extensions.PushSettingsUtil
import app.kontakt.extensions.updateNoSound
import com.alsarex.kontakt.model.AccountPushSettings

/**
 * Hosted as a tab: setUserVisibleHint, onResume and onHiddenChanged each select tab 3 of
 * MainActivity. It is registered on EventBus only between onStart and onStop, so long-poll events
 * that arrive while it is stopped are not applied. onResume then re-reads the rows already loaded
 * from Realm through reloadFromDatabase.
 */
class MessagesFragment : RefreshListFragment<User>(), RefreshListener,
    RecyclerBottomSheetDialog.ItemSelectedListener, CreateChatDialog.ChatCreatedListener,
    WeakListenerHolder {
    /**
     * Receives the toolbar search action from onOptionsItemSelected. It is set through
     * setSearchListener and may be null, in which case the action does nothing but is still
     * reported as handled.
     */
    interface SearchListener {
        fun onSearchClick()
    }

    /**
     * Created once in setupViews and kept when the view is recreated; only its layoutManager is
     * swapped. resetState is called on a refresh in requestPage and when incognito is turned off,
     * so paging starts again from the top.
     */
    private var endlessScrollListener: EndlessScrollListener? = null
    private var searchListener: SearchListener? = null
    /**
     * Held weakly so the fragment does not keep the menu listener alive. It is set by
     * registerListener and read when the toolbar menu button is tapped.
     */
    private var callbackRef: WeakReference<MenuClickListener>? = null
    private lateinit var mToolbar: ToolbarIncognitoView
    private lateinit var mAppBarLayout: AppBarLayout
    /**
     * Saved under "is_visible" in onSaveInstanceState and restored in onViewCreated.
     */
    private var isFragmentVisible = false
    /**
     * Number of conversations already read from the cache. It grows by 30 after each successful
     * cache page in loadFromServer and reloadConversations, and it is reset to 0 on a full reload.
     * reloadFromDatabase uses it as the count to re-read everything loaded so far.
     */
    internal var offset = 0
    /**
     * Paging cursor handed to callbacks and to requestPage from the scroll listener. It is offset
     * written as a decimal string, and loadFromServer parses it back with toInt.
     */
    private val nextFrom: String
        get() = offset.toString()
    /**
     * Guards loadFromCache against overlapping runs. A second call made while one is running
     * returns at once and never calls its callback. The flag is cleared only at the points where
     * the running load calls callback.success, in loadFromCache or in applyCachedConversations.
     */
    private var isCacheLoading = false
    /**
     * Passed to IncognitoManager.checkLoading. It is set when incognito loading takes the server
     * path, and cleared in onResume and when incognito is turned off.
     */
    private var refreshPending = false
    /**
     * Main-thread scope for cache loading and for applying results of settings requests to the
     * adapter.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Kept as fields so the nested helper classes below can switch threads through the fragment.
     */
    internal val mainDispatcher = Dispatchers.Main
    internal val ioDispatcher = Dispatchers.IO

    /**
     * One Timer per peer id; each clears that peer's typing or recording text 5 seconds after the
     * last event for it. Background EventBus handlers and the main thread both use the map, so
     * every access in this class takes synchronized(typingTimers).
     */
    private var typingTimers: HashMap<Long, Timer> = HashMap()

    /**
     * Handed to the adapter as a WeakReference in setupViews. This field holds it strongly, so it
     * stays reachable for as long as the fragment does.
     */
    private val itemListener = object : MessageListener {
        // For a row that has a last message, this callback opens the action sheet for the row
        // rather than opening the chat.
        override fun onConversationWithMessageClick(
            view: View,
            conversationWithMessage: ConversationWithLastMessage
        ) {
            buildConversationMenu(conversationWithMessage)
        }

        // Rows without a peer are ignored. Otherwise the chat is opened by peer id, and the
        // conversation is passed along with it.
        override fun onConversationClick(view: View, conversation: Conversation) {
            val peer = conversation.peer ?: return
            context?.openChatByPeer(peer.peerId, peer.peer, conversation)
        }
    }

    /**
     * Read from preferences on every use, so a change to the setting applies from the next page
     * request. It is false when the fragment has no context.
     */
    private val isIncognito: Boolean
        get() = context?.let { PrefsHelper.isEnabledInApp(it) } ?: false

    /**
     * Accepts any non-empty text that has no space character: "1234" passes, while "12 34" and ""
     * fail.
     */
    private fun isValidPin(pin: String): Boolean {
        return pin.isNotEmpty() && !pin.contains(" ")
    }

    /**
     * Reads a page of conversations from Realm on the IO dispatcher and merges it into the adapter
     * on the main thread. count and offset select the page, and clear empties the adapter before
     * the merge. If some senders of last messages are not in Realm, they are fetched and saved
     * before the page is applied. A failed fetch still applies the page. An empty or null page
     * sets isEndReached. Every path past the overlap guard ends in callback.success with nextFrom;
     * none of them calls fail.
     */
    private fun loadFromCache(
        clear: Boolean = false,
        count: Int = 0,
        offset: Int = 0,
        callback: VKApiCallback<in String>?
    ) {
        if (isCacheLoading) return
        isCacheLoading = true

        scope.launch {
            val userIds = ArrayList<Int>()
            val groupIds = ArrayList<Int>()
            var conversations: List<ConversationWithLastMessage>? = null
            // The Realm is opened and closed inside the same IO block because a Realm instance is
            // confined to the thread that opened it. LoadFromCacheTask also fills userIds and
            // groupIds with the senders it could not resolve.
            val loading = async(ioDispatcher) {
                val page = Ref.ObjectRef<List<ConversationWithLastMessage>?>()
                LoadFromCacheTask(page, false, offset, count, this@MessagesFragment, userIds, groupIds).execute()
                conversations = page.element
            }
            // Awaited so that the page and both missing-id lists are complete before the
            // main-thread part reads them.
            loading.await()

            // The cast assumes setupViews already installed a DialogAdapter. This part runs on the
            // main thread after the IO load has finished.
            val dialogAdapter = adapter as DialogAdapter
            // When the fragment is detached, a non-empty page is not applied. The code below still
            // calls the callback and clears isCacheLoading.
            if (context != null) {
                val loaded = conversations
                if (loaded != null && loaded.isNotEmpty()) {
                    // Every sender was resolved from Realm, so the page can be shown without a
                    // network round trip.
                    if (userIds.isEmpty() && groupIds.isEmpty()) {
                        applyCachedConversations(clear, dialogAdapter, loaded, callback)
                        return@launch
                    }
                    // Missing senders are fetched before the cached list is shown
                    APIManager.getUsersAndGroups(
                        userIds, groupIds,
                        callback = object : VKApiCallback<KontactUsersGroupsResponse> {
                            override fun success(result: KontactUsersGroupsResponse) {
                                // Saved before resolveCachedConversations runs, so its Realm
                                // lookups find the profiles that were just fetched.
                                openDefaultRealm().use { saveUsersAndGroups(it, result.users.values, result.groups.values) }
                                resolveCachedConversations(loaded)
                                applyCachedConversations(clear, dialogAdapter, loaded, callback)
                            }

                            override fun fail(error: VKApiExecutionException) {
                                // A failed fetch still applies the page and leaves the unresolved
                                // senders as they were.
                                applyCachedConversations(clear, dialogAdapter, loaded, callback)
                            }
                        })
                    return@launch
                }
            }
            // Reached on an empty page, or when the fragment is detached with a non-empty page.
            // Only an empty or null page marks the end of the list.
            if (conversations.isNullOrEmpty()) {
                isEndReached = true
            }
            callback?.success(nextFrom)
            isCacheLoading = false
        }
    }

    // Merges cached conversations into the adapter, keeping the list ordered by date.
    private fun applyCachedConversations(
        clear: Boolean,
        dialogAdapter: DialogAdapter,
        conversations: List<ConversationWithLastMessage>?,
        callback: VKApiCallback<in String>?
    ) {
        // clear is true for the first page of a reload, so rows left from before the reload are
        // dropped before the merge.
        if (clear) {
            dialogAdapter.clearAll()
            FirebaseCrashlytics.getInstance()
                .log("loadFromCache cont cl, ${dialogAdapter.activeConversations.size}")
        }
        if (conversations != null) {
            // For each incoming row, the first adapter row with the same peer id decides the
            // outcome. If that row's last message has the same updateTime and date, the incoming
            // row replaces it in place. Otherwise the old row is removed and the incoming row is
            // inserted again by date. An incoming row whose peer has no match is simply inserted.
            for (i in 0 until conversations.size) {
                val conversationWithMessage = conversations[i]
                val lastMessage = conversationWithMessage.last_message
                val conversation = conversationWithMessage.conversation
                var found = false
                for (j in 0 until dialogAdapter.activeConversations.size) {
                    val existing = dialogAdapter.activeConversations[j]
                    val existingMessage = existing.last_message
                    if (existing.conversation?.peer?.peerId != conversation?.peer?.peerId) {
                        continue
                    }
                    // Both updateTime values must be non-null and equal, and the dates must be
                    // equal too. A null updateTime on either side counts as a change and leads to
                    // remove-and-insert.
                    if (existingMessage?.updateTime != null
                        && conversationWithMessage.last_message?.updateTime != null
                        && existingMessage.updateTime == conversationWithMessage.last_message?.updateTime
                        && existingMessage.date == conversationWithMessage.last_message?.date
                    ) {
                        dialogAdapter.activeConversations[j] = conversationWithMessage
                        found = true
                        break
                    }
                    dialogAdapter.removeConversationAt(j)
                    FirebaseCrashlytics.getInstance()
                        .log("loadFromCache::cont r$j, ${dialogAdapter.activeConversations.size}")
                    break
                }
                if (!found) {
                    // Finds the first row whose date is not newer than the incoming row's date and
                    // inserts before it, which keeps the list newest first. Example: dates [50,
                    // 40, 20] with an incoming 30. k=0 (50>30) sets 1, k=1 (40>30) sets 2, and k=2
                    // (20<=30) stops, so the row is inserted at 2. A missing date counts as 0, and
                    // an equal date goes before the existing row.
                    var insertIndex = 0
                    for (k in 0 until dialogAdapter.activeConversations.size) {
                        val date = dialogAdapter.activeConversations[k].last_message?.date ?: 0L
                        if (date <= (lastMessage?.date ?: 0L)) {
                            break
                        }
                        insertIndex = k + 1
                    }
                    if (insertIndex >= 0) {
                        dialogAdapter.addConversation(insertIndex, conversationWithMessage)
                        FirebaseCrashlytics.getInstance()
                            .log("loadFromCache::cont a$insertIndex, ${dialogAdapter.activeConversations.size}")
                    }
                }
                // The adapter's hidden ids are re-read from HiddenChatsManager for each row of the
                // page, so hide changes made elsewhere apply on this merge.
                dialogAdapter.hiddenIds = HiddenChatsManager.hiddenIds
            }
        }
        // A single full rebind covers all the inserts, removals and in-place replacements made
        // above.
        dialogAdapter.notifyDataSetChanged()
        // Finishing here also clears isCacheLoading, which lets the next loadFromCache call run.
        callback?.success(nextFrom)
        isCacheLoading = false
    }

    /**
     * Runs after the missing senders were saved. For each conversation it resolves the peer or the
     * chat-settings users from Realm, and for each last message it resolves the authors, then
     * stores the message through saveLastMessage. The id lists it fills are not used afterwards,
     * so anything still missing stays unresolved in this pass. It opens its own Realm on the
     * calling thread and closes it at the end.
     */
    private fun resolveCachedConversations(conversations: List<ConversationWithLastMessage>?) {
        val userIds = ArrayList<Int>()
        val groupIds = ArrayList<Int>()
        val messages = HashMap<Int, Message>()
        val conversationCache = HashMap<Int, Conversation>()
        val realm = openDefaultRealm()
        if (conversations != null) {
            for (i in 0 until conversations.size) {
                val conversationWithMessage = conversations[i]
                val lastMessage = conversationWithMessage.last_message
                val chatSettings = conversationWithMessage.conversation?.chat_settings
                val conversation = conversationWithMessage.conversation
                // Conversations with chat_settings resolve their member users. Other conversations
                // resolve only their peer.
                if (conversation != null && chatSettings != null) {
                    realm.resolveChatSettingsUsers(
                        conversation, chatSettings, userIds, groupIds,
                        conversationCache, APIManager.getUserId()
                    )
                } else if (conversation != null) {
                    realm.resolveConversationPeer(
                        conversation, userIds, groupIds,
                        conversationCache, APIManager.getUserId()
                    )
                }
                if (lastMessage != null) {
                    realm.resolveMessageAuthors(
                        lastMessage, userIds, groupIds, messages, APIManager.getUserId()
                    )
                    // Each last message is stored through saveLastMessage, the same call used when
                    // a live message arrives in onMessageCreated.
                    lastMessage.saveLastMessage(context)
                }
            }
        }
        if (!realm.isClosed) {
            realm.close()
        }
    }

    /**
     * A null reload means a full refresh: offset goes to 0 and the adapter is emptied. A non-null
     * reload is the cursor string and becomes the server offset. The cached page at the current
     * offset is shown first; whether that succeeds or fails, the server page at offsetFrom is then
     * fetched, saved and read back from cache. If a cache load is already running, loadFromCache
     * returns without calling back, and no server request is made for this call.
     */
    private fun loadFromServer(reload: String?, callback: VKApiCallback<in String>?) {
        var offsetFrom = 0
        if (reload != null && adapter != null && adapter is DialogAdapter) {
            offsetFrom = reload.toInt()
        }

        val dialogAdapter = adapter as DialogAdapter
        if (reload == null) {
            this.offset = 0
            dialogAdapter.clearAll()
            FirebaseCrashlytics.getInstance()
                .log("loadFromServer cl, ${dialogAdapter.activeConversations.size}")
        }

        // Example: on a refresh offset is 0, so cached rows 0 to 29 are shown and offset becomes
        // 30. The next scroll passes nextFrom "30", so the cache shows rows 30 to 59, offset
        // becomes 60, and the server is asked for 30 rows starting at 30.
        loadFromCache(count = 30, offset = max(0, this.offset), callback = object : VKApiCallback<String> {
            override fun success(result: String) {
                this@MessagesFragment.offset += 30
                loadConversationsCallback(offsetFrom, callback)
            }

            override fun fail(error: VKApiExecutionException) {
                loadConversationsCallback(offsetFrom, callback)
            }
        })
    }

    /**
     * Fetches 30 conversations from offsetFrom using the arguments shown. It stores the profiles,
     * groups and conversations in Realm off the main thread, then reads that same window back from
     * cache. An offsetFrom of 0 clears the adapter on that read. A failure marks the end of the
     * list and passes the error to the caller's callback.
     */
    private fun loadConversationsCallback(
        offsetFrom: Int,
        callback: VKApiCallback<in String>?
    ) {
        MessagesApi.getConversations(
            context, APIManager.getUserId(), offsetFrom, 30, "all", true,
            callback = object : VKApiCallback<VKApiConversationsWithMessageResponse> {
                override fun success(result: VKApiConversationsWithMessageResponse) {
                    isEndReached = false
                    // In incognito mode the account is set offline after each successful page
                    // fetch.
                    if (isIncognito) {
                        VkAccountApi.setOffline()
                    }
                    scope.launch {
                        withContext(ioDispatcher) {
                            val realm = openDefaultRealm()
                            saveUsersAndGroups(realm, result.profiles.values, result.groups.values)
                            saveConversations(realm, result.items, APIManager.getUserId())
                            if (!realm.isClosed) {
                                realm.close()
                            }
                        }
                        // Runs after the IO block returns, so the cache read sees the rows just
                        // saved. This call leaves the offset field unchanged.
                        loadFromCache(offsetFrom == 0, 30, offsetFrom, callback)
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    // Further paging then fails at once in requestPage until a refresh goes ahead
                    // or a later load clears the flag.
                    isEndReached = true
                    callback?.fail(error)
                }
            })
    }

    /**
     * Fetches senders that are missing from Realm, then moves the message's row to the top. On
     * success the profiles are saved in a separate IO coroutine that is not awaited, so the row
     * can be rebound before they are stored. The row is looked up again by peer when the reply
     * arrives, because the index seen before the request may have shifted. A failed fetch still
     * moves the row. Empty id lists do nothing, not even the move.
     */
    private fun loadUsersAndGroups(
        userIds: ArrayList<Int>,
        groupIds: ArrayList<Int>,
        message: Message,
        dialogAdapter: DialogAdapter
    ) {
        if (userIds.isNotEmpty() || groupIds.isNotEmpty()) {
            APIManager.getUsersAndGroups(
                userIds, groupIds,
                callback = object : VKApiCallback<KontactUsersGroupsResponse> {
                    override fun fail(error: VKApiExecutionException) {
                        Log.e("MessagesFragment", error.message ?: error.toString())
                        val current = indexOfPeer(dialogAdapter, message.peerId)
                        if (current >= 0) moveConversationToTop(dialogAdapter, current)
                    }

                    override fun success(result: KontactUsersGroupsResponse) {
                        if (result.users.isNotEmpty() || result.groups.isNotEmpty()) {
                            CoroutineScope(ioDispatcher).launch {
                                val realm = openDefaultRealm()
                                saveUsersAndGroups(realm, result.users.values, result.groups.values)
                                if (!realm.isClosed) {
                                    realm.close()
                                }
                            }
                        }
                        val current = indexOfPeer(dialogAdapter, message.peerId)
                        if (current >= 0) moveConversationToTop(dialogAdapter, current)
                    }
                })
        }
    }

    /**
     * Handles a new message from either side. If a row for its peer is loaded, the message becomes
     * that row's last message, its typing text is cleared, and the row moves to the top, after
     * missing senders are fetched if needed. Otherwise the conversation is looked up in Realm and
     * then through the API. If neither returns it, the whole list is refreshed.
     */
    private fun onMessageCreated(message: Message) {
        val context = context ?: return

        var indexToUpdate = -1
        val dialogAdapter = adapter as DialogAdapter
        for (i in 0 until dialogAdapter.activeConversations.size) {
            val conversationWithMessage = dialogAdapter.activeConversations[i]
            val m = conversationWithMessage.last_message
            // Both tests together come down to this: a row matches when its last message is
            // non-null and has the same peer id, and that id is not 0. The chat-range test only
            // decides which branch proves the match.
            if (m == null ||
                message.peerId < 2000000000L
                || message.peerId != m.peerId
            ) {
                if (m == null || message.peerId == 0L || message.peerId != m.peerId) {
                    continue
                }
            }
            indexToUpdate = i
            message.saveLastMessage(context)
            conversationWithMessage.last_message = message
            clearTypingTimer(message.peerId)
            break
        }
        if (indexToUpdate >= 0) {
            // The index found above is reused when every sender is already known. When a fetch is
            // needed, loadUsersAndGroups looks the peer up again.
            val realm = openDefaultRealm()
            val userIds = ArrayList<Int>()
            val groupIds = ArrayList<Int>()
            realm.resolveMessageSenders(message, userIds, groupIds, APIManager.getUserId())
            if (!realm.isClosed) {
                realm.close()
            }

            if (userIds.isEmpty() && groupIds.isEmpty()) {
                moveConversationToTop(dialogAdapter, indexToUpdate)
            } else {
                loadUsersAndGroups(userIds, groupIds, message, dialogAdapter)
            }
            return
        }

        // No row for this peer is loaded, so the conversation stored in Realm is tried before
        // asking the API.
        val realmDb = openDefaultRealm()
        val conversationWithMessage = realmDb.findConversationWithLastMessage(
            message.peerId, APIManager.getUserId()
        )
        if (!realmDb.isClosed) {
            realmDb.close()
        }
        if (conversationWithMessage != null) {
            handleNewConversation(message, dialogAdapter, conversationWithMessage)
        } else {
            MessagesApi.getConversationsById(
                APIManager.getUserId(), listOf(message.peerId),
                object : VKApiCallback<VKApiConversationsResponse> {
                    override fun success(result: VKApiConversationsResponse) {
                        // Only the first returned conversation is used; the request names this
                        // single peer.
                        val conversation = result.items.firstOrNull()
                        if (conversation != null) {
                            // The IO hop only builds the pair. The insert runs back on the main
                            // dispatcher because it changes the adapter.
                            CoroutineScope(ioDispatcher).launch {
                                val newConversation = ConversationWithLastMessage(conversation, message)
                                withContext(mainDispatcher) {
                                    handleNewConversation(message, dialogAdapter, newConversation)
                                }
                            }
                        } else {
                            // An empty reply falls back to a full refresh, and so does a failed
                            // request.
                            refresh()
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        refresh()
                    }
                }
            )
        }
    }

    // Inserts a conversation that is not in the list yet at the top.
    internal fun handleNewConversation(message: Message, dialogAdapter: DialogAdapter, conversationWithMessage: ConversationWithLastMessage) {
        val userIds = ArrayList<Int>()
        val groupIds = ArrayList<Int>()
        // The conversation's peer or chat members and the message's senders are all resolved
        // against this one Realm, which is closed before any network work starts.
        val realm = openDefaultRealm()
        val conversation = conversationWithMessage.conversation
        if (conversation != null) {
            val conversationCache = HashMap<Int, Conversation>()
            val chatSettings = conversationWithMessage.conversation?.chat_settings
            if (chatSettings != null) {
                realm.resolveChatSettingsUsers(
                    conversation, chatSettings, userIds, groupIds,
                    conversationCache, APIManager.getUserId()
                )
            } else {
                realm.resolveConversationPeer(
                    conversation, userIds, groupIds,
                    conversationCache, APIManager.getUserId()
                )
            }
        }
        conversationWithMessage.last_message = message
        // The row is added at data index 0, so the move or the fetch below targets index 0.
        val indexToUpdate = 0
        dialogAdapter.addConversation(0, conversationWithMessage)
        // A hidden chat's row stays out of the shown list, so no row is inserted for it.
        val shownIndex = dialogAdapter.activeConversations.indexOf(conversationWithMessage)
        if (shownIndex >= 0) dialogAdapter.notifyItemInserted(shownIndex)
        FirebaseCrashlytics.getInstance()
            .log("messageDidCreate::callback a0, ${dialogAdapter.activeConversations.size}")
        realm.resolveMessageSenders(message, userIds, groupIds, APIManager.getUserId())
        if (!realm.isClosed) {
            realm.close()
        }
        // With every sender known, moveConversationToTop with index 0 only rebinds row 0.
        // Otherwise the fetch result moves the row found again by peer.
        if (userIds.isEmpty() && groupIds.isEmpty()) {
            moveConversationToTop(dialogAdapter, indexToUpdate)
        } else {
            loadUsersAndGroups(userIds, groupIds, message, dialogAdapter)
        }
    }

    /**
     * Updates the row whose last message shares the edited message's non-zero peerId, and puts it
     * back in its place by date. Edits for peers with no row are ignored.
     */
    private fun updateEditedMessage(message: Message) {
        val context = context ?: return

        val dialogAdapter = adapter as DialogAdapter
        var indexToUpdate = -1
        for (i in 0 until dialogAdapter.activeConversations.size) {
            val conversationWithMessage = dialogAdapter.activeConversations[i]
            val m = conversationWithMessage.last_message
            // Both branches do the same work. Together they match a row whose last message has the
            // same peer id, provided that id is not zero.
            if (m != null &&
                message.peerId >= 2000000000L
                && message.peerId == m.peerId
            ) {
                indexToUpdate = i
                message.saveLastMessage(context)
                conversationWithMessage.last_message = message
                clearTypingTimer(message.peerId)
                break
            } else if (m != null && message.peerId != 0L && message.peerId == m.peerId) {
                indexToUpdate = i
                message.saveLastMessage(context)
                conversationWithMessage.last_message = message
                clearTypingTimer(message.peerId)
                break
            }
        }
        // When every sender is known, an edit only rebinds its row in place. When senders must be
        // fetched, loadUsersAndGroups moves the row to the top once they arrive.
        if (indexToUpdate >= 0) {
            val userIds2 = ArrayList<Int>()
            val groupIds2 = ArrayList<Int>()
            val realm = openDefaultRealm()
            realm.resolveMessageSenders(
                message,
                userIds2,
                groupIds2,
                APIManager.getUserId()
            )
            if (!realm.isClosed) {
                realm.close()
            }
            if (userIds2.isEmpty() && groupIds2.isEmpty()) {
                dialogAdapter.notifyItemChanged(indexToUpdate)
            } else {
                loadUsersAndGroups(
                    userIds2,
                    groupIds2,
                    message,
                    dialogAdapter
                )
            }
        }
    }

    /**
     * Rebinds the first row whose conversation peer matches. It is used after adapter.userNames
     * changes, so a typing text appears or disappears. A peer with no loaded row is a no-op.
     */
    private fun notifyPeerChanged(peerId: Long) {
        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            val peer = dialogAdapter.activeConversations[index].conversation?.peer
            if (peer != null && peer.peerId == peerId) {
                dialogAdapter.notifyItemChanged(index)
                break
            }
        }
    }

    /**
     * Builds the first name followed by the typing string for chat typing. When the user is not in
     * Realm, the unknown-typing string is used instead.
     */
    private fun showUserTyping(peerId: Long, user: User?) {
        val context = context ?: return
        val dialogAdapter = adapter as DialogAdapter
        val text = if (user != null) {
            user.first_name + " " + context.getString(R.string.chat_typing)
        } else {
            context.getString(R.string.chat_unknown_typing)
        }
        // The text stays in adapter.userNames until clearTypingTimer removes the entry.
        dialogAdapter.userNames[peerId] = text
        notifyPeerChanged(peerId)
    }

    /**
     * Used for one-to-one typing, where the peer is the person typing, so no name is shown.
     * Returns early when the fragment has no activity.
     */
    private fun showGenericTyping(peerId: Long) {
        val context = activity ?: return
        val dialogAdapter = adapter as DialogAdapter
        dialogAdapter.userNames[peerId] = context.getString(R.string.chat_typing)
        notifyPeerChanged(peerId)
    }

    /**
     * Rebinds the row of a user who went offline. Negative indexes are ignored.
     */
    private fun notifyUserOfflineItem(index: Int, dialogAdapter: DialogAdapter) {
        if (index >= 0) {
            dialogAdapter.notifyItemChanged(index)
        }
    }

    /**
     * Rebinds the row of a user who came online. Negative indexes are ignored.
     */
    private fun notifyUserOnlineItem(index: Int, dialogAdapter: DialogAdapter) {
        if (index >= 0) {
            dialogAdapter.notifyItemChanged(index)
        }
    }

    /**
     * Applies a flag reset to the row whose last message it names. When readFlag is set, one read
     * pointer is raised to the update's message id and never lowered: in_read when receiverFlag is
     * false, out_read when it is true. Example: with in_read 100, an update id of 105 gives 105,
     * while 90 leaves it at 100. A null pointer stays null.
     */
    private fun applyReadStateChange(
        readFlag: Boolean,
        receiverFlag: Boolean,
        dialogAdapter: DialogAdapter,
        index: Int,
        update: LongPollUpdate
    ) {
        if (readFlag) {
            if (!receiverFlag) {
                val inRead = dialogAdapter.activeConversations[index].conversation?.in_read
                if (inRead != null && update.messageId > inRead) {
                    (dialogAdapter.activeConversations[index] as? ConversationWithLastMessage)
                        ?.conversation?.in_read = update.messageId
                }
            } else {
                val outRead = dialogAdapter.activeConversations[index].conversation?.out_read
                if (outRead != null && update.messageId > outRead) {
                    (dialogAdapter.activeConversations[index] as? ConversationWithLastMessage)
                        ?.conversation?.out_read = update.messageId
                }
            }
        }

        // Rebinds even when neither pointer moved.
        dialogAdapter.notifyItemChanged(index)
    }

    // The last message was replaced by a deleted one: reload the newest message of the peer.
    private fun onMessageFlagChanged(
        conversationWithMessage: ConversationWithLastMessage,
        context: Context,
        dialogAdapter: DialogAdapter,
        index: Int
    ) {
        // Rows without a peer fall back to peer id 0 for the request.
        val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L
        // Only the newest message is requested (count 1). An empty history means the conversation
        // is gone, so it is removed from Realm and from the list.
        MessagesApi.getHistory(
            context, APIManager.getUserId(), peerId, count = 1,
            callback = object : VKApiCallback<VKApiMessagesHistoryResponse> {
                override fun success(result: VKApiMessagesHistoryResponse) {
                    val lastMessage = result.items.firstOrNull()
                    if (lastMessage == null) {
                        deleteDialogFromRealm(peerId)
                        removeConversationItem(dialogAdapter, peerId)
                    } else {
                        // Writes to the row that holds the peer when the response arrives.
                        val current = indexOfPeer(dialogAdapter, peerId)
                        if (current >= 0) {
                            dialogAdapter.activeConversations[current].last_message = lastMessage
                            dialogAdapter.notifyItemChanged(current)
                        }
                    }
                }

                // Failures are only logged, and the row keeps its flagged last message.
                override fun fail(error: VKApiExecutionException) {
                    Log.e("MessagesFragment", error.toString())
                }
            })
    }

    /**
     * Makes the same kind of pointer update as applyReadStateChange, but only when the unread flag
     * is clear. The side is chosen by sender: in_read for messages from others, out_read for the
     * account's own. The row is rebound even when nothing changed. Any exception, such as an index
     * that no longer exists, is logged instead of thrown.
     */
    private fun applyMessageReadFlag(
        unreadFlag: Boolean,
        message: Message,
        dialogAdapter: DialogAdapter,
        index: Int,
        update: LongPollUpdate
    ) {
        try {
            if (!unreadFlag) {
                if (message.fromId != APIManager.getUserId()) {
                    val inRead = dialogAdapter.activeConversations[index].conversation?.in_read
                    if (inRead != null && update.messageId > inRead) {
                        (dialogAdapter.activeConversations[index] as? ConversationWithLastMessage)
                            ?.conversation?.in_read = update.messageId
                    }
                } else {
                    val outRead = dialogAdapter.activeConversations[index].conversation?.out_read
                    if (outRead != null && update.messageId > outRead) {
                        (dialogAdapter.activeConversations[index] as? ConversationWithLastMessage)
                            ?.conversation?.out_read = update.messageId
                    }
                }
            }

            dialogAdapter.notifyItemChanged(index)
        } catch (e: Exception) {
            Log.e("MessagesFragment", e.toString())
        }
    }

    // The last message was marked as deleted: reload the newest message of the peer.
    private fun onMessageDeleted(
        conversationWithMessage: ConversationWithLastMessage,
        context: Context,
        dialogAdapter: DialogAdapter,
        index: Int
    ) {
        val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L
        MessagesApi.getHistory(
            context, APIManager.getUserId(), peerId, count = 1,
            callback = object : VKApiCallback<VKApiMessagesHistoryResponse> {
                // Same outcome as onMessageFlagChanged: an empty history removes the conversation,
                // and otherwise the newest message replaces the row's last message.
                override fun success(result: VKApiMessagesHistoryResponse) {
                    val lastMessage = result.items.firstOrNull()
                    if (lastMessage == null) {
                        deleteDialogFromRealm(peerId)
                        removeConversationItem(dialogAdapter, peerId)
                    } else {
                        val current = indexOfPeer(dialogAdapter, peerId)
                        if (current >= 0) {
                            dialogAdapter.activeConversations[current].last_message = lastMessage
                            dialogAdapter.notifyItemChanged(current)
                        }
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    Log.e("MessagesFragment", error.toString())
                }
            })
    }

    /**
     * Raises in_read to the update's message id if that id is higher, then rebinds. The index was
     * found before the work was queued, so any exception from it is logged.
     */
    private fun applyReadIncoming(dialogAdapter: DialogAdapter, index: Int, update: LongPollUpdate) {
        try {
            val inRead = dialogAdapter.activeConversations[index].conversation?.in_read
            if (inRead != null && update.messageId > inRead) {
                (dialogAdapter.activeConversations[index] as? ConversationWithLastMessage)
                    ?.conversation?.in_read = update.messageId
            }
            dialogAdapter.notifyItemChanged(index)
        } catch (e: Exception) {
            Log.e("MessagesFragment", e.toString())
        }
    }

    /**
     * Raises out_read to the update's message id if that id is higher, then rebinds. Exceptions
     * are logged, as in applyReadIncoming.
     */
    private fun applyReadOutgoing(dialogAdapter: DialogAdapter, index: Int, update: LongPollUpdate) {
        try {
            val outRead = dialogAdapter.activeConversations[index].conversation?.out_read
            if (outRead != null && update.messageId > outRead) {
                (dialogAdapter.activeConversations[index] as? ConversationWithLastMessage)
                    ?.conversation?.out_read = update.messageId
            }
            dialogAdapter.notifyItemChanged(index)
        } catch (e: Exception) {
            Log.e("MessagesFragment", e.toString())
        }
    }

    /**
     * Used for one-to-one peers, where the recording text needs no names.
     */
    private fun showRecordingIndicator(peerId: Long) {
        if (context != null) {
            val dialogAdapter = adapter as DialogAdapter
            dialogAdapter.userNames[peerId] = getString(R.string.chat_recording)
            notifyPeerChanged(peerId)
        }
    }

    /**
     * The text depends on how many recording users were found in Realm. None gives the unknown
     * string, and one or two users are named. Three or more name the first user and count the rest
     * with a plural form. Example: five users give the first name, 4, and the plural form that
     * number_users gives for 4.
     */
    private fun showRecordingUsers(peerId: Long, users: ArrayList<User>) {
        if (context != null) {
            val dialogAdapter = adapter as DialogAdapter
            val userName = if (users.size == 0) {
                getString(R.string.chat_unknown_recording)
            } else if (users.size == 1) {
                getString(R.string.chat_one_recording).format(
                    users.firstOrNull()?.first_name ?: ""
                )
            } else if (users.size == 2) {
                getString(R.string.chat_two_recording)
                    .format(
                        users.firstOrNull()?.first_name ?: "",
                        users.secondOrNull()?.first_name ?: ""
                    )
            } else if (users.size > 2) {
                val number = users.size - 1
                getString(R.string.chat_many_recording)
                    .format(
                        users.firstOrNull()?.first_name ?: "",
                        number,
                        number.pluralize(resources.getStringArray(R.array.number_users))
                    )
            } else {
                getString(R.string.chat_recording)
            }

            dialogAdapter.userNames[peerId] = userName
            notifyPeerChanged(peerId)
        }
    }

    /**
     * Lets the user pick a do-not-disturb duration and sends it for the peer. On success the row
     * gets that value through applyMuteUntil, which treats -1 as forever. Errors show a toast
     * while the fragment is attached.
     */
    private fun showSetTimeDialog(conversationWithMessage: ConversationWithLastMessage) {
        val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L

        DialogHelper.showDoNotDisturbDialog(
            context,
            getString(R.string.settings_choose_time),
            getString(R.string.cancel),
            object : DialogHelper.DurationListener {
                override fun onDurationSelected(dialog: DialogInterface, until: Int) {
                    dialog.dismiss()
                    VkAccountApi.setSilenceMode(until, peerId, object : APIManager.ActionCallback() {
                        override fun onError(e: VKApiExecutionException?) {
                            super.onError(e)
                            context?.let {
                                Toast.makeText(it, e?.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onSuccess() {
                            scope.launch { applyMuteUntil(peerId, until.toLong()) }
                        }
                    })
                }

                override fun onCancel(dialog: DialogInterface) {
                    dialog.dismiss()
                }
            }
        )
    }

    /**
     * Sends a silence mode of 0 for the peer. It is reached from the menu entry shown while
     * notifications are off. On success the saved account push settings are updated and the row's
     * mute state is cleared. If no saved settings exist, the row is not updated either.
     */
    private fun muteConversation(conversationWithMessage: ConversationWithLastMessage) {
        val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L

        VkAccountApi.setSilenceMode(0, peerId, object : APIManager.ActionCallback() {
            override fun onError(e: VKApiExecutionException?) {
                super.onError(e)
                context?.let {
                    Toast.makeText(
                        it, e?.message ?: getString(R.string.an_error_occurred),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onSuccess() {
                context?.let {
                    // Finds the saved entry for the peer and sets its disabled_until to 0. A peer
                    // without an entry leaves the saved data as it was, but the settings are still
                    // saved and the row still updates.
                    val pushSettings = PushSettingsUtil.loadSettings(it)
                    if (pushSettings != null) {
                        for (i in 0 until pushSettings.conversations.size) {
                            if (pushSettings.conversations[i].peer_id == peerId) {
                                pushSettings.conversations[i].disabled_until = 0L
                                break
                            }
                        }

                        context?.let { c ->
                            PushSettingsUtil.saveSettings(c, pushSettings)
                        }

                        scope.launch {
                            applyMuteUntil(peerId, 0L)
                        }
                    }
                }
            }
        })
    }

    /**
     * Sends the sound choice for the peer. Only success updates the row; a failure is handled by
     * the ActionCallback base class alone.
     */
    private fun applyPushSettings(
        conversationWithMessage: ConversationWithLastMessage,
        enableSound: Boolean
    ) {
        val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L
        VkAccountApi.setSilenceSound(
            peerId, enableSound,
            object : APIManager.ActionCallback() {
                override fun onSuccess() {
                    scope.launch {
                        applySoundSetting(enableSound, peerId)
                    }
                }
            })
    }

    private fun disableConversationSound(conversationWithMessage: ConversationWithLastMessage) {
        applyPushSettings(conversationWithMessage, false)
    }

    private fun enableConversationSound(conversationWithMessage: ConversationWithLastMessage) {
        applyPushSettings(conversationWithMessage, true)
    }

    /**
     * Moves a row to position 0 of the data and rebinds it where the shown list puts it. For index
     * 0 it only rebinds. An index past the end is reported to Crashlytics and ignored.
     */
    private fun moveConversationToTop(dialogAdapter: DialogAdapter, index: Int) {
        if (index == 0) {
            dialogAdapter.notifyItemChanged(0)
            return
        }
        val conversationWithMessage = dialogAdapter.activeConversations.getOrNull(index)
        if (conversationWithMessage == null) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("index", index)
            crashlytics.setCustomKey("size", dialogAdapter.activeConversations.size)
            crashlytics.recordException(Exception("adapter.items index out of bound"))
            return
        }
        dialogAdapter.removeConversationAt(index)
        FirebaseCrashlytics.getInstance()
            .log("setupMessages r${index}, ${dialogAdapter.activeConversations.size}")
        dialogAdapter.addConversation(0, conversationWithMessage)
        FirebaseCrashlytics.getInstance()
            .log("setupMessages a0, ${dialogAdapter.activeConversations.size}")
        // The item is removed and re-added in the data first, then a single move is sent, so
        // RecyclerView animates it as a move rather than as a remove and an insert. The shown list
        // keeps newest first, so an edited message's row stays where its date puts it.
        val to = dialogAdapter.activeConversations.indexOf(conversationWithMessage)
        dialogAdapter.notifyItemMoved(index, to)
        // The moved row is rebound as well, because its content changed along with its position.
        dialogAdapter.notifyItemChanged(to)
    }

    /**
     * Shown when a pin entry fails isValidPin. Nothing is stored in that case.
     */
    private fun showIncorrectPasswordDialog() {
        DialogHelper.showConfirmDialog(
            context,
            getString(R.string.incorrect_password_title),
            getString(R.string.incorrect_password_body),
            getString(R.string.ok)
        )
    }

    /**
     * Builds the action sheet for one row. The last argument of each MenuItem is the code that
     * onItemSelected switches on, so the two must stay in step. Push entries are offered only when
     * the conversation has a peer, and the leave entry only for chat peers. Hide or show depends
     * on adapter.hasVisibleConversation, and change-pin appears only in hidden mode. The row is
     * passed as "object" and comes back as the data of onItemSelected.
     */
    private fun buildConversationMenu(
        conversationWithMessage: ConversationWithLastMessage
    ) {
        if (activity == null) return
        val items = VKList<MenuItem>()
        val pushSettings = conversationWithMessage.conversation?.push_settings
        val peerId = conversationWithMessage.conversation?.peer?.peerId

        val dialogAdapter = adapter as DialogAdapter
        val hasVisibleConversation = dialogAdapter.hasVisibleConversation(conversationWithMessage.id)
        if (peerId != null) {
            // Notifications count as off when they are disabled forever or disabled until a
            // positive time, and then only the enable entry is offered. Otherwise the disable
            // entry is offered, plus enable-sound if the conversation is set to no sound.
            if (pushSettings != null && (pushSettings.disabled_forever || pushSettings.disabled_until > 0L)) {
                val pushEnableItem = MenuItem(
                    R.drawable.outline_notifications_none_24,
                    R.attr.menuItemPositiveColor,
                    getString(R.string.dialogs_enable_push),
                    R.attr.menuItemPositiveColor,
                    9
                )
                items.add(pushEnableItem)
            } else {
                val pushDisableItem = MenuItem(
                    R.drawable.outline_notifications_off_24,
                    R.attr.menuItemColor,
                    getString(R.string.dialogs_disable_push),
                    R.attr.menuItemColor,
                    8
                )
                items.add(pushDisableItem)

                if (pushSettings != null && pushSettings.no_sound) {
                    val soundEnableItem = MenuItem(
                        R.drawable.outline_volume_up_24,
                        R.attr.menuItemPositiveColor,
                        getString(R.string.dialogs_enable_sound),
                        R.attr.menuItemPositiveColor,
                        7
                    )
                    items.add(soundEnableItem)
                }
            }
        }

        val deleteItem = MenuItem(
            R.drawable.outline_delete_24,
            R.attr.menuItemNegativeColor,
            getString(R.string.dialogs_delete_history),
            R.attr.menuItemNegativeColor,
            4
        )

        items.add(deleteItem)
        // Leaving needs a peer id in the chat range, from 2000000000 up, which is the range
        // onChatTypingEvent builds from chat ids. A missing last message counts as 0 and gets no
        // leave entry.
        if ((conversationWithMessage.last_message?.peerId ?: 0L) >= 2000000000L) {
            val deleteAndExitItem = MenuItem(
                R.drawable.outline_delete_24,
                R.attr.menuItemNegativeColor,
                getString(R.string.dialogs_delete_history_exit),
                R.attr.menuItemNegativeColor,
                5
            )

            items.add(deleteAndExitItem)
        }

        if (hasVisibleConversation) {
            val item = MenuItem(
                R.drawable.outline_visibility_off_24, R.attr.menuItemColor,
                getString(R.string.dialogs_hide), R.attr.menuItemColor, 0
            )
            items.add(item)
        } else {
            val item = MenuItem(
                R.drawable.outline_visibility_white_24,
                R.attr.menuItemColor, getString(R.string.dialogs_show),
                R.attr.menuItemColor, 1
            )
            items.add(item)
        }

        // Change-pin is offered only while hidden mode is on.
        if (HiddenChatsManager.isHidden()) {
            val item = MenuItem(
                R.drawable.outline_security_24,
                R.attr.menuItemColor,
                getString(R.string.hide_chat_change_pin),
                R.attr.menuItemColor,
                2
            )
            items.add(item)
        }

        val args = Bundle()
        args.putParcelable("items", items)
        args.putParcelable("object", conversationWithMessage)
        RecyclerBottomSheetDialog.newInstance(childFragmentManager, args).showDialog()
    }

    /**
     * Shows the row in the adapter first, then records the change in HiddenChatsManager. A
     * detached fragment changes only the adapter.
     */
    private fun unhideConversation(conversationWithMessage: ConversationWithLastMessage) {
        val dialogAdapter = adapter as DialogAdapter
        dialogAdapter.updateConversationVisibility(conversationWithMessage.id, true)
        context?.let {
            HiddenChatsManager.unhideConversation(conversationWithMessage.id, it)
        }
        context?.let {
            Toast.makeText(it, getString(R.string.hide_chat_success_show), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Writes the mute state into the first row with this peer, and creates push settings if the
     * row had none. An until of -1 sets disabled_forever; any other value clears it. Example: 0
     * clears both fields, so the row shows notifications as on.
     */
    private fun applyMuteUntil(peerId: Long, until: Long) {
        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            val conversationWithMessage = dialogAdapter.activeConversations[index]
            val peer = conversationWithMessage.conversation?.peer
            if (peer == null || peer.peerId != peerId) {
                continue
            }
            if (conversationWithMessage.conversation?.push_settings == null) {
                conversationWithMessage.conversation?.push_settings = Conversation.PushSettings()
            }
            conversationWithMessage.conversation?.push_settings?.disabled_forever = until == -1L
            conversationWithMessage.conversation?.push_settings?.disabled_until = until
            dialogAdapter.notifyItemChanged(index)
            break
        }
    }

    /**
     * Puts the given object at the first row with the same peer id and rebinds that row. A
     * conversation with no peer matches the first row that also has none.
     */
    private fun replaceConversation(conversationWithMessage: ConversationWithLastMessage) {
        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            val peerId = dialogAdapter.activeConversations[index].conversation?.peer?.peerId
            if (peerId == conversationWithMessage.conversation?.peer?.peerId) {
                dialogAdapter.activeConversations[index] = conversationWithMessage
                dialogAdapter.notifyItemChanged(index)
                break
            }
        }
    }

    /**
     * Cancels and removes the peer's timer under the lock, then clears its indicator text on the
     * UI thread. It is called by the timer 5 seconds after the last event, and when a new or
     * edited message arrives for the peer. A detached fragment skips the UI part.
     */
    private fun clearTypingTimer(peerId: Long) {
        synchronized(typingTimers) {
            typingTimers[peerId]?.cancel()
            if (typingTimers[peerId] != null) {
                typingTimers.remove(peerId)
            }
        }
        // Timer threads reach the adapter only through this hop. From the main thread,
        // runOnUiThread runs the block at once.
        activity?.runOnUiThread {
            val dialogAdapter = adapter as DialogAdapter
            dialogAdapter.userNames.remove(peerId)
            notifyPeerChanged(peerId)
        }
    }

    /**
     * Works like applyMuteUntil but for sound: it stores no_sound as the inverse of enabledSound
     * in the first matching row.
     */
    private fun applySoundSetting(enabledSound: Boolean, peerId: Long) {
        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            val conversationWithMessage = dialogAdapter.activeConversations[index]
            val peer = conversationWithMessage.conversation?.peer
            if (peer == null || peer.peerId != peerId) {
                continue
            }
            if (conversationWithMessage.conversation?.push_settings == null) {
                conversationWithMessage.conversation?.push_settings = Conversation.PushSettings()
            }
            conversationWithMessage.conversation?.push_settings?.no_sound = !enabledSound
            dialogAdapter.notifyItemChanged(index)
            break
        }
    }

    /**
     * Reloads drafts and re-reads every row loaded so far from Realm, offset rows starting at 0,
     * without asking the server. If a cache load is already running, this re-read is dropped by
     * the guard in loadFromCache.
     */
    private fun reloadFromDatabase() {
        val dialogAdapter = adapter as DialogAdapter
        val drafts = openDefaultRealm().use { it.loadDraftMessages(APIManager.getUserId()) }
        dialogAdapter.drafts = drafts
        dialogAdapter.notifyDataSetChanged()
        loadFromCache(count = offset, offset = 0, callback = null)
    }

    /**
     * Replaces the stored pin for hidden chats with a new valid one. Cancelling keeps the old pin.
     */
    private fun showPinDialog() {
        val context = context ?: return

        DialogHelper.showTextInputDialog(
            context,
            "",
            getString(R.string.hide_chat_pin_hint),
            getString(R.string.hide_chat_pin_title), getString(R.string.hide_chat_pin_body),
            getString(R.string.ok),
            getString(R.string.cancel), object : DialogHelper.TextInputListener {
                override fun onCancel(dialog: DialogInterface) {
                }

                override fun onTextInput(dialog: DialogInterface, text: String) {
                    if (isValidPin(text)) {
                        // Stored in scoped preferences under "hide_chat_pin", the key that
                        // hideConversation reads.
                        PrefsHelper.putScopedString(context, "hide_chat_pin", text)
                    } else {
                        showIncorrectPasswordDialog()
                    }
                }
            })
    }

    /**
     * Cache-only counterpart of loadFromServer, used when incognito loading picks the cache. A
     * null reload clears the list and resets offset and the end flag. The next 30 cached rows from
     * the current offset are then merged, and the callback gets the new offset as its cursor.
     */
    private fun reloadConversations(
        reload: String?,
        callback: VKApiCallback<in String>?
    ) {
        if (reload == null) {
            isEndReached = false
            offset = 0
            val dialogAdapter = adapter as DialogAdapter
            dialogAdapter.clearAll()
            FirebaseCrashlytics.getInstance()
                .log("willRef::loadFromCache cl, ${dialogAdapter.activeConversations.size}")
        }

        loadFromCache(count = 30, offset = max(0, offset), callback = object : VKApiCallback<String> {
            override fun success(result: String) {
                offset += 30
                callback?.success(offset.toString())
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
            }
        })
    }

    /**
     * Asks for confirmation, then removes the account from the chat. On success the conversation
     * is deleted from Realm and from the list, and errors show a toast. The chat id is the peer id
     * minus LongPollUpdate.CHAT_OFFSET. No dialog appears unless the peer id, a positive chat id
     * and the account id are all present.
     */
    private fun confirmLeaveChat(conversationWithMessage: ConversationWithLastMessage) {
        val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L
        val chatPeerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L
        val chatId = (chatPeerId - LongPollUpdate.CHAT_OFFSET).toInt()
        val userId = APIManager.getUserId()
        if (peerId != 0L && chatId > 0 && userId != 0) {
            val title = getString(R.string.dialogs_delete_history_exit)
            val message = getString(R.string.dialogs_are_you_sure_delete_exit)
            // Declared outside the click listener so that both API callbacks can dismiss the
            // progress dialog.
            var svProgressHUD: LoadingDialog? = null

            DialogHelper.showTwoButtonDialog(
                context,
                title,
                message,
                getString(R.string.ok),
                getString(R.string.cancel),
                DialogInterface.OnClickListener { dialogInterface, _ ->
                    val progress = LoadingDialog(activity)
                    svProgressHUD = progress
                    progress.show(
                        getString(R.string.loading), LoadingDialog.ProgressTextColor.Black
                    )
                    MessagesApi.removeChatUser(
                        chatId,
                        userId,
                        callback = object : APIManager.ActionCallback() {
                            override fun onSuccess() {
                                svProgressHUD?.dismiss()
                                deleteDialogFromRealm(peerId)
                                // adapter is read again when the reply arrives, not captured
                                // before the request.
                                removeConversationItem(adapter as DialogAdapter, peerId)
                            }

                            override fun onError(error: VKApiExecutionException?) {
                                svProgressHUD?.dismiss()
                                context?.let {
                                    Toast.makeText(
                                        it, error?.message ?: getString(R.string.an_error_occurred),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        })
                    dialogInterface.dismiss()
                },
                DialogInterface.OnClickListener { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
            )
        }
    }

    /**
     * Deletes the stored conversation for peerId in one transaction on a new IO coroutine. Nothing
     * awaits it, so the list row can be removed before the database write finishes.
     */
    internal fun deleteDialogFromRealm(peerId: Long) {
        CoroutineScope(ioDispatcher).launch {
            withContext(ioDispatcher) {
                val realm = openDefaultRealm()
                realm.executeTransaction { it.deleteConversation(peerId, APIManager.getUserId()) }
                if (!realm.isClosed) {
                    realm.close()
                }
            }
        }
    }

    /**
     * The row that holds the peer now, or -1: an index found before a request may be stale once it
     * answers.
     */
    private fun indexOfPeer(dialogAdapter: DialogAdapter, peerId: Long) =
        dialogAdapter.activeConversations.indexOfFirst { it.conversation?.peer?.peerId == peerId }

    /**
     * Removes the first row with this peer from the data and notifies the same index. A peer with
     * no loaded row is a no-op.
     */
    internal fun removeConversationItem(dialogAdapter: DialogAdapter, peerId: Long) {
        for (index in 0 until dialogAdapter.activeConversations.size) {
            val peer = dialogAdapter.activeConversations[index].conversation?.peer
            if (peer != null && peer.peerId == peerId) {
                dialogAdapter.removeConversationAt(index)
                dialogAdapter.notifyItemRemoved(index)
                FirebaseCrashlytics.getInstance()
                    .log("deleteDialog r${index}, ${dialogAdapter.activeConversations.size}")
                break
            }
        }
    }

    /**
     * Asks for confirmation, deletes the conversation on the server, and on success removes it
     * from Realm and from the list. Errors show a toast. Rows without a peer return before any
     * dialog is shown.
     */
    private fun confirmDeleteHistory(conversationWithMessage: ConversationWithLastMessage) {
        val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L
        if (peerId == 0L) return
        val title = getString(R.string.dialogs_delete_history)
        val message = getString(R.string.dialogs_are_you_sure_delete)
        var svProgressHUD: LoadingDialog? = null

        DialogHelper.showTwoButtonDialog(
            context,
            title,
            message,
            getString(R.string.ok),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { dialogInterface, _ ->
                val progress = LoadingDialog(activity)
                svProgressHUD = progress
                progress.show(
                    getString(R.string.loading), LoadingDialog.ProgressTextColor.Black
                )
                MessagesApi.deleteConversation(
                    peerId,
                    object : VKApiCallback<Int> {
                        override fun success(result: Int) {
                            svProgressHUD?.dismiss()
                            deleteDialogFromRealm(peerId)
                            removeConversationItem(adapter as DialogAdapter, peerId)
                        }

                        override fun fail(error: VKApiExecutionException) {
                            svProgressHUD?.dismiss()
                            context?.let {
                                Toast.makeText(
                                    it, error.message ?: getString(R.string.an_error_occurred),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
                dialogInterface.dismiss()
            },
            DialogInterface.OnClickListener { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
        )
    }

    /**
     * A pin must exist before a chat can be hidden. With a pin stored, the row is hidden at once;
     * otherwise the user is asked for a new pin, which is saved and then used. An invalid entry
     * hides nothing and shows the incorrect-password dialog.
     */
    private fun hideConversation(conversationWithMessage: ConversationWithLastMessage) {
        val context = context ?: return
        val pin = PrefsHelper.getScopedString(context, "hide_chat_pin")

        // A pin is already set, so the chat can be hidden right away
        if (!pin.isNullOrEmpty()) {
            hideConversationNow(conversationWithMessage)
            return
        }

        DialogHelper.showTextInputDialog(
            context,
            "",
            getString(R.string.hide_chat_pin_hint),
            getString(R.string.hide_chat_pin_title),
            getString(R.string.hide_chat_pin_body),
            getString(R.string.ok),
            getString(R.string.cancel), object : DialogHelper.TextInputListener {
                override fun onCancel(dialog: DialogInterface) {
                }

                override fun onTextInput(dialog: DialogInterface, text: String) {
                    if (isValidPin(text)) {
                        PrefsHelper.putScopedString(context, "hide_chat_pin", text)
                        hideConversationNow(conversationWithMessage)
                    } else {
                        showIncorrectPasswordDialog()
                    }
                }
            })
    }

    /**
     * Hides the row in the adapter and records it in HiddenChatsManager. It then confirms with a
     * message that depends on whether hidden mode is currently on.
     */
    private fun hideConversationNow(conversationWithMessage: ConversationWithLastMessage) {
        val dialogAdapter = adapter as DialogAdapter
        dialogAdapter.updateConversationVisibility(conversationWithMessage.id, false)
        context?.let {
            HiddenChatsManager.hideConversation(conversationWithMessage.id, it)
        }

        val hiddenState = if (HiddenChatsManager.isHidden()) {
            R.string.hide_chat_success_hide_on_hidden
        } else {
            R.string.hide_chat_success_hide
        }

        DialogHelper.showConfirmDialog(
            context,
            message = getString(hiddenState),
            yesLabel = getString(R.string.ok)
        )
    }

    /**
     * Set-up that can run more than once: it is called from onViewCreated and whenever the
     * fragment becomes visible. The adapter is created only once and kept across view recreation.
     * It is attached, along with the endless scroll listener, only to a RecyclerView that has no
     * adapter yet. Only the call that creates the adapter starts a refresh, so later calls do not
     * reload.
     */
    fun setupViews() {
        if (activity is AppCompatActivity) {
            val c = activity as AppCompatActivity
            c.setSupportActionBar(mToolbar)
            c.supportActionBar?.title = c.getString(R.string.title_dialogs)
            mToolbar.setOnMenuClickListener {
                getCallbackRef()?.get()?.onMenuClick()
            }
        }
        context?.let {
            it.applyAppBarColor(mAppBarLayout, mToolbar)
            HiddenChatsManager.init(it)
        }
        var isInit = false
        if (adapter == null) {
            // The new adapter takes hidden mode from HiddenChatsManager, showAll from
            // MessageShareManager.isSending and the current user from APIManager, and its drafts
            // from Realm.
            adapter = DialogAdapter(Glide.with(this))
            val dialogAdapter = adapter as DialogAdapter
            dialogAdapter.isHiddenMode = HiddenChatsManager.isHidden()
            dialogAdapter.showAll = MessageShareManager.isSending
            dialogAdapter.currentUser = APIManager.getCurrentUser()
            dialogAdapter.notifyDataSetChanged()
            val drafts = openDefaultRealm().use { it.loadDraftMessages(APIManager.getUserId()) }
            dialogAdapter.drafts = drafts
            dialogAdapter.hostRef = WeakReference<MessageListener>(itemListener)
            isInit = true
        }
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            if (endlessScrollListener == null) {
                // When the list nears its end (visibleThreshold is set to 20 below), the next page
                // is requested at nextFrom with no callback.
                endlessScrollListener = object : EndlessScrollListener(layoutManager as LinearLayoutManager) {
                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                        requestPage(nextFrom, null)
                    }
                }
            } else {
                // A recreated view has a new layout manager, so the kept listener is pointed at
                // it.
                layoutManager?.let { lm ->
                    endlessScrollListener?.layoutManager = lm
                }
            }

            endlessScrollListener?.visibleThreshold = 20
            endlessScrollListener?.let { recyclerView.addOnScrollListener(it) }
        }

        if (isInit) refresh()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Pager visibility: becoming visible while a view exists runs setupViews again, and becoming
     * visible always selects tab 3 in MainActivity.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && view != null) {
            isFragmentVisible = isVisibleToUser
            setupViews()
        }
        if (isVisibleToUser) {
            (activity as? MainActivity)?.selectTab(3)
        }
    }

    /**
     * Writes the activity stack start preference, reloads drafts, and refreshes if
     * HiddenChatsManager asks for it. It then re-reads the loaded rows from cache through
     * reloadFromDatabase. refreshPending is cleared before any of these loads start.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            PrefsHelper.putInt(it, "activity_stack_start", 2)
        }
        if (view != null) {
            (activity as? MainActivity)?.selectTab(3)
        }
        refreshPending = false
        val dialogAdapter = adapter as DialogAdapter
        val drafts = openDefaultRealm().use { it.loadDraftMessages(APIManager.getUserId()) }
        dialogAdapter.drafts = drafts

        if (HiddenChatsManager.needsRefresh()) {
            refresh()
        }

        dialogAdapter.notifyDataSetChanged()
        reloadFromDatabase()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("is_visible", isFragmentVisible)
    }

    /**
     * EventBus delivery covers only the started state. onStop unregisters, so handlers never run
     * on a stopped fragment.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Cancels every pending typing timer, so none of them posts a clear after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        synchronized(typingTimers) {
            for (timer in typingTimers.values) {
                timer.cancel()
            }
            typingTimers.clear()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Only the visibility flag is restored from the bundle.
        if (savedInstanceState != null) {
            isFragmentVisible = savedInstanceState.getBoolean("is_visible", false)
        }
        setupViews()
    }

    /**
     * Glide is bound again to this fragment, because the kept adapter may hold a request manager
     * from an earlier view.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? DialogAdapter)?._glide = Glide.with(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_dialogs
    }

    override fun registerListener(listener: WeakReference<MenuClickListener>?) {
        callbackRef = listener
    }

    /**
     * Only resets the view position: it expands the app bar and scrolls to the first row.
     */
    override fun onRefresh() {
        mAppBarLayout.setExpanded(true)
        val manager = recyclerView.layoutManager
        if (manager is LinearLayoutManager) {
            manager.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Stores the given conversations, users and groups in Realm on an IO coroutine that nothing
     * awaits. The adapter is not touched, so the rows appear on the next cache read. Returns at
     * once when all three are null or empty.
     */
    fun addConversations(
        conversations: List<ConversationWithLastMessage>?,
        users: HashMap<Int, User>?,
        groups: HashMap<Int, Group>?
    ) {
        if (conversations.isNullOrEmpty() && groups.isNullOrEmpty() && users.isNullOrEmpty()) return
        CoroutineScope(ioDispatcher).launch {
            val realm = openDefaultRealm()
            saveUsersAndGroups(realm, users?.values?.toList(), groups?.values?.toList())
            conversations?.let { saveConversations(realm, it, APIManager.getUserId()) }
            if (!realm.isClosed) {
                realm.close()
            }
        }
    }

    fun setSearchListener(listener: SearchListener?) {
        searchListener = listener
    }

    /**
     * Code 121, from the new-message action, opens a chat with the chosen user. Code 120, from
     * create-chat, passes the chosen users to CreateChatDialog. Results without RESULT_OK or
     * without data are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 120) {
            if (requestCode == 121 && resultCode == Activity.RESULT_OK && data != null) {
                val user = data.getParcelableExtra<User>("com.alsarex.kontakt.activity.UserObjectsActivity.user")
                if (user != null) {
                    context?.openChat(user = user)
                }
            }
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            val users = data.getParcelableExtra<VKList<User>>("SelectUserActivity.users_group")
            if (users != null) {
                val args = Bundle()
                args.putParcelable("SelectUserActivity.users_group", users)
                CreateChatDialog.newInstance(childFragmentManager, args).showCreateChat()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.messages_menu, menu)
    }

    /**
     * Background handler. The chat's peer id is chatId plus 2000000000. It loads the typing user
     * from Realm, shows the name on the UI thread, and replaces any running timer with one that
     * clears the text after 5 seconds, so repeated events keep the indicator visible. A chatId of
     * 0 is ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onChatTypingEvent(event: ChatTypingEvent) {
        val chatId = event.update.chatId
        val peerId = chatId + 2000000000L
        if (chatId != 0) {
            val userId = event.update.userId
            val user = openDefaultRealm().use { it.loadUser(userId, APIManager.getUserId()) }

            synchronized(typingTimers) {
                // dismiss previous timer
                typingTimers[peerId]?.cancel()
                if (typingTimers[peerId] != null) {
                    typingTimers.remove(peerId)
                }

                activity?.runOnUiThread { showUserTyping(peerId, user) }

                // A new Timer for each event. The cancelled one was removed from the map above, so
                // only the latest timer can clear the text.
                typingTimers[peerId] = Timer()
                typingTimers[peerId]?.schedule(object : TimerTask() {
                    override fun run() {
                        activity?.runOnUiThread { clearTypingTimer(peerId) }
                    }
                }, 5000L)
            }
        }
    }

    /**
     * One-to-one typing: the peer id is the typing user's id. Timers are replaced the same way as
     * for chat typing, and the text carries no name.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDialogTypingEvent(event: DialogTypingEvent) {
        val userId = event.update.userId
        val peerId = userId.toLong()
        if (userId != 0) {
            synchronized(typingTimers) {
                // dismiss previous timer
                typingTimers[peerId]?.cancel()
                if (typingTimers[peerId] != null) {
                    typingTimers.remove(peerId)
                }

                activity?.runOnUiThread { showGenericTyping(peerId) }

                typingTimers[peerId] = Timer()
                typingTimers[peerId]?.schedule(object : TimerTask() {
                    override fun run() {
                        activity?.runOnUiThread { clearTypingTimer(peerId) }
                    }
                }, 5000L)
            }
        }
    }

    /**
     * Updates the cached profile, then updates and rebinds the first row whose one-to-one peer is
     * the user or whose last message peer is the user. The platform is the low 8 bits of the flag:
     * for example, flag 263 gives 7. The search ends at the first matching row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLPUserOffline(event: LPUserOfflineEvent) {
        val uid = event.update.userId
        val platform = event.update.flag % 256
        val timeStamp = event.update.timeStamp

        ProfileCache.users[uid]?.online = false
        ProfileCache.users[uid]?.online_mobile = false
        ProfileCache.users[uid]?.last_seen = timeStamp
        ProfileCache.users[uid]?.platform = platform

        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            try {
                val conversationWithMessage = dialogAdapter.activeConversations[index]
                val p = conversationWithMessage.conversation?.peer?.peer as? User
                val m = conversationWithMessage.last_message?.peer as? User
                val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L
                // A peer counts only in the range from 1 up to, but not including, 2000000000, so
                // a chat row matches only through its last message's peer.
                val isPeer = peerId in 1L until 2000000000L &&
                        (conversationWithMessage.conversation?.peer?.peerId?.toInt() ?: 0) == event.update.userId
                if (!isPeer && !(m != null && m.id == event.update.userId)) {
                    continue
                }

                if (p != null) {
                    p.online = false
                    p.last_seen = event.update.timeStamp
                    p.platform = event.update.flag % 256
                    p.online_mobile = false
                }
                if (m != null) {
                    m.online = false
                    m.last_seen = event.update.timeStamp
                    m.platform = event.update.flag % 256
                    m.online_mobile = false
                }

                // The handler already runs on the main thread, so runOnUiThread rebinds at once.
                activity?.runOnUiThread { notifyUserOfflineItem(index, dialogAdapter) }
                return
            } catch (e: Exception) {
                Log.e("MessagesFragment", e.toString())
            }
        }
    }

    /**
     * Mirrors onLPUserOffline. Platform values 1 through 6 mark the user as online from mobile:
     * flag 258 gives platform 2 and mobile true, while platform 7 gives false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLPUserOnline(event: LPUserOnlineEvent) {
        val uid = event.update.userId
        val platform = event.update.flag % 256
        val timeStamp = event.update.timeStamp

        ProfileCache.users[uid]?.online = true
        ProfileCache.users[uid]?.online_mobile = platform in 1 until 7
        ProfileCache.users[uid]?.last_seen = timeStamp
        ProfileCache.users[uid]?.platform = platform

        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            try {
                val conversationWithMessage = dialogAdapter.activeConversations[index]
                val p = conversationWithMessage.conversation?.peer?.peer as? User
                val m = conversationWithMessage.last_message?.peer as? User
                val peerId = conversationWithMessage.conversation?.peer?.peerId ?: 0L
                val isPeer = peerId in 1L until 2000000000L &&
                        (conversationWithMessage.conversation?.peer?.peerId?.toInt() ?: 0) == event.update.userId
                if (!isPeer && !(m != null && m.id == event.update.userId)) {
                    continue
                }

                if (p != null) {
                    p.online = true
                    p.last_seen = event.update.timeStamp
                    p.platform = event.update.flag % 256
                    p.online_mobile = p.platform in 1 until 7
                }
                if (m != null) {
                    m.online = true
                    m.last_seen = event.update.timeStamp
                    m.platform = event.update.flag % 256
                    m.online_mobile = m.platform in 1 until 7
                }

                activity?.runOnUiThread { notifyUserOnlineItem(index, dialogAdapter) }
                return
            } catch (e: Exception) {
                Log.e("MessagesFragment", e.toString())
            }
        }
    }

    /**
     * Messages sent by the account and messages from others take the same path through
     * onMessageCreated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageByMeEvent(event: MessageCreatedByMeEvent) {
        onMessageCreated(event.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageByOthersEvent(event: MessageCreatedByOthersEvent) {
        onMessageCreated(event.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEditedEvent(event: MessageEditedEvent) {
        updateEditedMessage(event.message)
    }

    /**
     * Background handler for a flag reset on a message. The unread and outbox bits are read from
     * flushFlag here. The row whose last message has this id is then updated on the UI thread. A
     * message that is no row's last message is ignored, and so is id 0.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageFlushFlagEvent(event: MessageFlushFlagEvent) {
        val update = event.update
        if (update.messageId == 0) return

        // The unread bit becomes applyReadStateChange's readFlag, and the outbox bit becomes its
        // receiverFlag.
        val unread = (update.flushFlag and LongPollTypes.MessageFlag.UNREAD.code) != 0
        val receiver = (update.flushFlag and LongPollTypes.MessageFlag.OUTBOX.code) != 0

        activity?.runOnUiThread {
            val dialogAdapter = adapter as DialogAdapter
            for (index in 0 until dialogAdapter.activeConversations.size) {
                try {
                    val m = dialogAdapter.activeConversations[index].last_message
                    // Matched by message id against each row's last message; the first match ends
                    // the search.
                    if (m != null && m.id == update.messageId) {
                        applyReadStateChange(unread, receiver, dialogAdapter, index, update)
                        return@runOnUiThread
                    }
                } catch (e: Exception) {
                    Log.e("MessagesFragment", e.toString())
                }
            }
        }
    }

    /**
     * For a replaced flag on a row's last message: without a delete bit only the read pointers are
     * updated. With DELETED or DELETED_FOR_ALL the peer's newest message is reloaded. The handler
     * is already on the main thread, so runOnUiThread runs its work at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReplacementFlagEvent(event: MessageReplacementFlagEvent) {
        val context = context ?: return
        val update = event.update
        if (update.messageId == 0) return
        val unread = (update.flushFlag and LongPollTypes.MessageFlag.UNREAD.code) != 0
        val deleted = (update.flushFlag and LongPollTypes.MessageFlag.DELETED.code) != 0
        val deletedForAll = (update.flushFlag and LongPollTypes.MessageFlag.DELETED_FOR_ALL.code) != 0

        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            try {
                val conversationWithMessage = dialogAdapter.activeConversations[index]
                val m = conversationWithMessage.last_message
                if (m == null || m.id != update.messageId) {
                    continue
                }
                if (!deleted && !deletedForAll) {
                    activity?.runOnUiThread {
                        applyMessageReadFlag(unread, m, dialogAdapter, index, update)
                    }
                    return
                }
                // With no activity, a delete bit is dropped without any update.
                val activity = activity ?: return
                activity.runOnUiThread {
                    onMessageFlagChanged(conversationWithMessage, context, dialogAdapter, index)
                }
                return
            } catch (e: Exception) {
                Log.e("MessagesFragment", e.toString())
            }
        }
    }

    /**
     * Only delete bits act here. A row whose last message was deleted reloads the peer's newest
     * message; other set flags are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageSetFlagEvent(event: MessageSetFlagEvent) {
        val context = context ?: return
        val update = event.update
        if (update.messageId == 0) return
        val deleted = (update.flushFlag and LongPollTypes.MessageFlag.DELETED.code) != 0
        val deletedForAll = (update.flushFlag and LongPollTypes.MessageFlag.DELETED_FOR_ALL.code) != 0

        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            try {
                val conversationWithMessage = dialogAdapter.activeConversations[index]
                val m = conversationWithMessage.last_message
                if (m != null && m.id == update.messageId) {
                    if (deleted || deletedForAll) {
                        activity?.runOnUiThread {
                            onMessageDeleted(conversationWithMessage, context, dialogAdapter, index)
                        }
                    }
                    return
                }
            } catch (e: Exception) {
                Log.e("MessagesFragment", e.toString())
            }
        }
    }

    /**
     * Finds the row for the update's peer and raises its in_read. An id of 0 is ignored, and only
     * the first matching row changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReadAllIncomingMessages(event: LPReadAllIncomingMessagesEvent) {
        val update = event.update
        if (update.messageId == 0) return
        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            try {
                val conversation = dialogAdapter.activeConversations[index].conversation
                if (conversation != null) {
                    val peer = conversation.peer
                    if (peer != null && peer.peerId == update.peerId) {
                        activity?.runOnUiThread { applyReadIncoming(dialogAdapter, index, update) }
                        return
                    }
                }
            } catch (e: Exception) {
                Log.e("MessagesFragment", e.toString())
            }
        }
    }

    /**
     * Finds the row for the update's peer and raises its out_read. An id of 0 is ignored, and only
     * the first matching row changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReadAllOutcomingMessages(event: LPReadAllOutcomingMessagesEvent) {
        val update = event.update
        if (update.messageId == 0) return
        val dialogAdapter = adapter as DialogAdapter
        for (index in 0 until dialogAdapter.activeConversations.size) {
            try {
                val conversation = dialogAdapter.activeConversations[index].conversation
                if (conversation != null) {
                    val peer = conversation.peer
                    if (peer != null && peer.peerId == update.peerId) {
                        activity?.runOnUiThread { applyReadOutgoing(dialogAdapter, index, update) }
                        return
                    }
                }
            } catch (e: Exception) {
                Log.e("MessagesFragment", e.toString())
            }
        }
    }

    /**
     * Background handler. Below the chat range a plain recording text is shown. For a chat, the
     * recording users are loaded from Realm so their names can be shown. In both cases the peer's
     * timer is replaced, so the text clears 5 seconds after the last event. Updates without a user
     * id list do nothing.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onRecordingAudioMessage(event: RecordingAudioMessageEvent) {
        val peerId = event.update.peerId
        val users = ArrayList<User>()
        val usersIds = event.update.usersIds

        if (usersIds != null) {
            if (peerId < 2000000000L) {
                synchronized(typingTimers) {
                    // dismiss previous timer
                    typingTimers[peerId]?.cancel()
                    if (typingTimers[peerId] != null) {
                        typingTimers.remove(peerId)
                    }

                    activity?.runOnUiThread { showRecordingIndicator(peerId) }

                    typingTimers[peerId] = Timer()
                    typingTimers[peerId]?.schedule(object : TimerTask() {
                        override fun run() {
                            activity?.runOnUiThread { clearTypingTimer(peerId) }
                        }
                    }, 5000L)
                }
            } else {
                // Users missing from Realm are skipped. That can leave the list empty, which gives
                // the unknown-recording text.
                val realm = openDefaultRealm()
                for (userId in usersIds) {
                    realm.loadUser(userId, APIManager.getUserId())?.let {
                        users.add(it)
                    }
                }
                if (!realm.isClosed) {
                    realm.close()
                }

                synchronized(typingTimers) {
                    // dismiss previous timer
                    typingTimers[peerId]?.cancel()
                    if (typingTimers[peerId] != null) {
                        typingTimers.remove(peerId)
                    }

                    activity?.runOnUiThread { showRecordingUsers(peerId, users) }

                    typingTimers[peerId] = Timer()
                    typingTimers[peerId]?.schedule(object : TimerTask() {
                        override fun run() {
                            activity?.runOnUiThread { clearTypingTimer(peerId) }
                        }
                    }, 5000L)
                }
            }
        }
    }

    /**
     * Turning incognito off lets paging resume: the pending and end flags are reset, and the
     * scroll listener starts over. Turning it on changes nothing here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateIncognito(event: IncognitoChanged) {
        if (!event.isTurnOn) {
            refreshPending = false
            isEndReached = false
            adapter?.notifyDataSetChanged()
            endlessScrollListener?.resetState()
        }
    }

    /**
     * The toolbar and app bar are bound here, before onViewCreated calls setupViews, which reads
     * both lateinit fields.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true)
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        mToolbar = view.findViewById(R.id.toolbar)
        mAppBarLayout = view.findViewById(R.id.appbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(mToolbar)
        context?.let {
            it.applyAppBarColor(mAppBarLayout, mToolbar)
        }
        return view
    }

    /**
     * Entry for both a refresh (reload null) and the next page (reload is the cursor). Paging
     * after the end fails at once with a VKApiExecutionException, while a refresh always goes
     * ahead. A refresh also reloads drafts and resets the scroll listener. In incognito mode
     * IncognitoManager chooses between a cache-only reload and a server load; otherwise the server
     * path is used.
     */
    override fun requestPage(reload: String?, callback: VKApiCallback<in String>?) {
        if (isEndReached && reload != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7, "MessagesFragment",
                    false, "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }
        if (reload == null) {
            val dialogAdapter = adapter as DialogAdapter
            val drafts = openDefaultRealm().use { it.loadDraftMessages(APIManager.getUserId()) }
            dialogAdapter.drafts = drafts
            dialogAdapter.notifyDataSetChanged()
            endlessScrollListener?.resetState()
        }

        if (isIncognito) {
            IncognitoManager.checkLoading(context, refreshPending, object : IncognitoLoadListener {
                override fun onCache() {
                    reloadConversations(reload, callback)
                }

                override fun onServer() {
                    refreshPending = true
                    isEndReached = false
                    loadFromServer(reload, callback)
                }
            })
        } else {
            loadFromServer(reload, callback)
        }
    }

    /**
     * Opens the chat that CreateChatDialog reports as created.
     */
    override fun onChatCreated(chatId: Int) {
        context?.openChat(chatId)
    }

    /**
     * Dispatches on the code given to each MenuItem in buildConversationMenu. Selections whose
     * data is not a conversation are ignored.
     */
    override fun onItemSelected(item: MenuItem, data: Parcelable?) {
        val conversationWithMessage = data as? ConversationWithLastMessage ?: return

        when (item.position) {
            0 -> hideConversation(conversationWithMessage)
            1 -> unhideConversation(conversationWithMessage)
            2 -> showPinDialog()
            3 -> {
            }
            4 -> confirmDeleteHistory(conversationWithMessage)
            5 -> confirmLeaveChat(conversationWithMessage)
            6 -> disableConversationSound(conversationWithMessage)
            7 -> enableConversationSound(conversationWithMessage)
            8 -> showSetTimeDialog(conversationWithMessage)
            9 -> muteConversation(conversationWithMessage)
            else -> {
                if (activity != null) {
                    Toast.makeText(activity, item.position, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs when the fragment is shown or hidden in place. While a view exists, the toolbar is set
     * again as the action bar and recoloured. Becoming shown runs setupViews again and selects tab
     * 3.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (view != null) {
            if (activity is AppCompatActivity) {
                val c = activity as AppCompatActivity
                c.setSupportActionBar(mToolbar)
            }
            context?.let { it.applyAppBarColor(mAppBarLayout, mToolbar) }
        }

        if (!hidden && view != null) {
            isFragmentVisible = !hidden
            setupViews()
        }

        if (!hidden) (activity as? MainActivity)?.selectTab(3)
    }

    fun getCallbackRef(): WeakReference<MenuClickListener>? {
        return callbackRef
    }

    /**
     * Create-chat and new-message start SelectUserActivity with request codes 120 and 121, which
     * onActivityResult handles. Create-chat also sets the "SelectUserActivity.group" extra to
     * true.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create_chat -> {
                val intent = Intent(activity, SelectUserActivity::class.java)
                intent.putExtra("SelectUserActivity.group", true)
                startActivityForResult(intent, 120)
                true
            }
            R.id.action_important -> {
                startActivity(Intent(activity, ImportantMessagesActivity::class.java))
                true
            }
            R.id.action_new_message -> {
                startActivityForResult(Intent(activity, SelectUserActivity::class.java), 121)
                true
            }
            R.id.action_search -> {
                searchListener?.onSearchClick()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object

    /**
     * Success and error loggers passed to RealmDatabaseManager.runTransaction by
     * MessageCreatedCoroutine.
     */
    object LogSuccessAction : Function0<Unit> {
        override fun invoke() {
            Log.i("MessagesFragment", "Success onMessageSetFlagEvent")
        }
    }

    object LogErrorAction : Function1<Throwable, Unit> {
        override fun invoke(p1: Throwable) {
            Log.e("MessagesFragment", "Error onMessageSetFlagEvent: "+p1.message)
        }
    }

    /**
     * Rebinds one adapter position when run. RecyclerView notifications belong on the main thread,
     * so the caller must run it there.
     */
    class SetFlagNotifyCoroutine(
        val dialogAdapter: DialogAdapter,
        val position: Int
    ) {
        suspend fun run() {
            dialogAdapter.notifyItemChanged(position)
        }
    }

    /**
     * Saves a fetched conversation, along with the response's users and groups, in one Realm
     * transaction on IO. It then inserts the row through handleNewConversation on the main
     * dispatcher. The transaction's outcome goes only to the loggers.
     */
    class MessageCreatedCoroutine(
        val fragment: MessagesFragment,
        val conversation: Conversation,
        val message: Message,
        val response: VKApiConversationsResponse,
        val ref: Ref.ObjectRef<*>,
        val dialogAdapter: DialogAdapter,
    ) {
        suspend fun run() {
            withContext(fragment.ioDispatcher) {
                RealmDatabaseManager.runTransaction(
                    Realm.Transaction {
                        it.saveConversation(true, conversation, message.peerId, APIManager.getUserId())
                        val profileList: ArrayList<User> = ArrayList(response.profiles.values)
                        for (u: User in profileList) {
                            it.saveUser(u, APIManager.getUserId())
                        }
                        val groupList: ArrayList<Group> = ArrayList(response.groups.values)
                        for (g: Group in groupList) {
                            it.saveGroup(g, APIManager.getUserId())
                        }
                    },
                    LogSuccessAction,
                    LogErrorAction
                )
            }
            withContext(fragment.mainDispatcher) {
                fragment.handleNewConversation(
                    message,
                    dialogAdapter,
                    ConversationWithLastMessage(
                        conversation,
                        message,
                    )
                )
            }
        }
    }

    /**
     * In one transaction, removes the flagged message, makes the fetched message the
     * conversation's last message, saves it, and stores the response's users and groups. It
     * chooses no dispatcher, so the caller sets the thread.
     */
    class SetFlagSaveCoroutine(
        val update: LongPollUpdate,
        val message: Message,
        val response: VKApiMessagesHistoryResponse
    ) {

        suspend fun run() {
            RealmDatabaseManager.runTransaction(
                Realm.Transaction {
                    it.deleteMessage(update.messageId, APIManager.getUserId())
                    it.updateLastMessage(message, APIManager.getUserId())
                    it.saveMessage(message, APIManager.getUserId())
                    val profileList: ArrayList<User> = ArrayList(response.profiles.values)
                    for (u: User in profileList) {
                        it.saveUser(u, APIManager.getUserId())
                    }
                    val groupList: ArrayList<Group> = ArrayList(response.groups.values)
                    for (g: Group in groupList) {
                        it.saveGroup(g, APIManager.getUserId())
                    }
                },
                SetFlagSuccessLogger,
                SetFlagErrorLogger
            )
        }

        object SetFlagSuccessLogger : Function0<Unit> {
            override fun invoke() {
                Log.i("MessagesFragment", "Success onMessageSetFlagEvent")
            }
        }

        object SetFlagErrorLogger : Function1<Throwable, Unit> {
            override fun invoke(p1: Throwable) {
                Log.e("MessagesFragment", "Error onMessageSetFlagEvent: "+p1.message)
            }
        }
    }

    /**
     * Handles the history reply for a message whose flag was replaced. If there is a newest
     * message, Realm is updated in one transaction on IO and its authors are resolved. The row at
     * position then gets the message and is rebound on the main thread. An empty reply deletes
     * only the stored conversation and leaves the adapter row as it is. Failures are ignored.
     */
    class ReplacementFlagHistoryCallback(
        private val fragment: MessagesFragment,
        private val conversationId: Long,
        private val dialogAdapter: DialogAdapter,
        private val position: Int,
        private val update: LongPollUpdate,
    ) : com.vk.api.sdk.VKApiCallback<com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse> {
        override fun success(response: com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse) {
            val message = response.items.firstOrNull() as Message?
            if (message != null) {
                // The Realm work switches to IO inside the fragment's main scope, so the adapter
                // update after it runs on the main thread.
                fragment.scope.launch {
                    withContext(fragment.ioDispatcher) {
                        RealmDatabaseManager.runTransaction(
                            Realm.Transaction {
                                val messageId = update.messageId
                                // Delete messages from Realm
                                it.deleteMessage(messageId, APIManager.getUserId())
                                // Update conversation with new last_message field
                                it.updateLastMessage(message, APIManager.getUserId())
                                it.saveMessage(message, APIManager.getUserId())
                                val profileList: ArrayList<User> = ArrayList(response.profiles.values)
                                for (u: User in profileList) {
                                    it.saveUser(u, APIManager.getUserId())
                                }
                                val groupList: ArrayList<Group> = ArrayList(response.groups.values)
                                for (g: Group in groupList) {
                                    it.saveGroup(g, APIManager.getUserId())
                                }
                            },
                            ReplacementFlagSuccessLogger,
                            ReplacementFlagErrorLogger
                        )
                    }
                    val userNeededList = arrayListOf<Int>()
                    val groupNeededList = arrayListOf<Int>()
                    val membersConversationIds = hashMapOf<Int, Message>()
                    openDefaultRealm().use { realm ->
                        realm.resolveMessageAuthors(message, userNeededList, groupNeededList, membersConversationIds, APIManager.getUserId())
                    }

                    // Uses the position captured when this callback was created.
                    val conversation = dialogAdapter.activeConversations[position]
                    if (conversation is ConversationWithLastMessage) {
                        conversation.last_message = message
                    }
                    dialogAdapter.notifyItemChanged(position)
                }
            } else {
                fragment.deleteDialogFromRealm(conversationId)
            }
        }
        override fun fail(error: com.vk.api.sdk.exceptions.VKApiExecutionException) {
        }
        object ReplacementFlagSuccessLogger : Function0<Unit> {
            override fun invoke() {
                Log.i("MessagesFragment", "Success onMessageSetFlagEvent")
            }
        }

        object ReplacementFlagErrorLogger : Function1<Throwable, Unit> {
            override fun invoke(p1: Throwable) {
                Log.e("MessagesFragment", "Error onMessageSetFlagEvent: "+p1.message)
            }
        }

    }


    /**
     * On success, applies the sound choice in four places: the conversation object, the adapter
     * row through replaceConversation, and the saved account push settings, with an entry added if
     * the peer has none. The last is Realm, after which applySoundSetting rebinds. On error a
     * toast shows the message while the fragment is attached.
     */
    class SoundRequestCallback(private val conversation: ConversationWithLastMessage,
                               private val sound: Boolean,
                               private val fragmentWR: MessagesFragment,
                               private val peerId: Long) : APIManager.ActionCallback() {
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val context = fragmentWR.context ?: return
            val msg = e?.message ?: fragmentWR.getString(R.string.an_error_occurred)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }

        override fun onSuccess() {
            val fragment = fragmentWR
            // Only changes existing push settings. applySoundSetting later creates them on the
            // row, which replaceConversation has made this same object.
            conversation.conversation?.push_settings?.no_sound = sound.not()

            fragment.replaceConversation(conversation)
            // Store the sound flag in the locally saved push settings of the account
            fragment.context?.let {
                val pushSettings = PushSettingsUtil.loadSettings(it)
                // Looks the peer up in the saved settings. Without an entry, a new one holding
                // only peer_id and sound is appended.
                val index = pushSettings.conversations.indexOfFirst { it.peer_id == peerId }
                if (index >= 0) {
                    pushSettings.conversations[index].sound = sound
                } else {
                    val conversationPushSettings = AccountPushSettings.ConversationPushSettings()
                    conversationPushSettings.peer_id = peerId
                    conversationPushSettings.sound = sound
                    pushSettings.conversations.add(conversationPushSettings)
                }
                PushSettingsUtil.saveSettings(it, pushSettings)
            }
            fragment.scope.launch {
                withContext(fragment.ioDispatcher) {
                    // The transaction has no result callbacks. applySoundSetting runs after the IO
                    // block returns.
                    RealmDatabaseManager.runTransaction(Realm.Transaction {
                        it.updateNoSound(sound, peerId, APIManager.getUserId())
                    }, null, null)
                }
                fragment.applySoundSetting(sound, peerId)
            }
        }

    }
}
