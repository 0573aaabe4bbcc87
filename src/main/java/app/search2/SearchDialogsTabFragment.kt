/*
 * Searches the user's conversations and shows one page of up to 30 results for the current query.
 * Both the visibility hint and view creation lead into setupAdapter, which runs only once both
 * have happened. It creates the ConversationAdapter once, wires the click listener and triggers
 * the first refresh. requestPage accepts only the first page (null token). On success it replaces
 * the adapter items, caches returned profiles and groups, resolves peers through a Realm and drops
 * hidden conversations unless sharing was in progress when setup ran.
 */
package app.search2

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import app.adapter.ConversationAdapter
import app.settings.BaseLifecycleFragment
import app.data.MessageShareManager
import app.data.ProfileCache
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveChatSettingsUsers
import app.kontakt.extensions.resolveConversationPeer
import app.vk.api.MessagesApi
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ChatActivity
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.VKApiConversationsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.MessageListener
import java.lang.ref.WeakReference

class SearchDialogsTabFragment : BaseLifecycleFragment<Any?>() {

    /**
     * Read lazily on the first filter call and then kept for this fragment's lifetime, so later
     * changes to the hidden list are not seen here.
     */
    private val excludedIds: List<Int> by lazy { MessageShareManager.getHiddenConversationIds() }
    
    /**
     * Filters out hidden conversations from the list
     */
    private fun filterExcluded(items: List<Conversation>): List<Conversation> {
        // Example: with hidden ids [5, 9] and conversations with ids 5 and 7, only the one with id
        // 7 is returned.
        return items.filter { conversation ->
            val id = conversation.id
            !excludedIds.contains(id)
        }
    }
    /**
     * A null query is stored as an empty string; this is the text that requestPage searches for.
     */
    private var currentQuery = ""
    /**
     * Setup needs both visibility and a created view; whichever of setUserVisibleHint or
     * onViewCreated comes second performs it.
     */
    private var userVisible = false
    /** When set, search results are shown without filtering. */
    private var skipFiltering = false

    override fun getLayoutResId(): Int {
        return R.layout.fragment_extended_scrollable_tab
    }

    /**
     * The query is stored even when no view exists yet, so a later setup searches it. A cached
     * result only hands the query to lifecycleHelper, while otherwise the list is reloaded.
     */
    override fun updateStatus(query: String?, cached: Boolean) {
        currentQuery = query ?: ""
        if (view == null) return
        if (cached) lifecycleHelper.setQuery(currentQuery) else refresh()
    }


    /**
     * This tab uses no extra request parameters: this returns an empty map, getAttempts returns
     * zero and applyParameters ignores its input.
     */
    override fun getParameters(): HashMap<String, String> {
        return HashMap()
    }

    override fun getAttempts(): Int {
        return 0
    }

    override fun applyParameters(parameters: HashMap<String, String>) {

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && view != null) {
            setupAdapter()
        }
    }

    /**
     * When the given query already equals currentQuery nothing happens; otherwise it becomes the
     * current query and a full reload runs.
     */
    override fun showError(query: String) {
        if (currentQuery == query) return
        updateStatus(query, false)
    }

    /**
     * Can run every time the tab becomes visible. Only the call that first creates the adapter
     * triggers refresh; later calls re-read skipFiltering and rebind the listener but keep the
     * existing items.
     */
    private fun setupAdapter() {
        bindViewLifecycle()
        // Snapshot taken at setup; a success that arrives later uses this value, not the sharing
        // state at that moment.
        skipFiltering = MessageShareManager.isSending
        var needRequest = true
        if (adapter == null) {
            adapter = ConversationAdapter(Glide.with(this))
            needRequest = false
        }
        // The adapter gets only a weak reference; the messageListener field keeps the strong one
        // for as long as the fragment lives.
        if (adapter is ConversationAdapter) {
            (adapter as ConversationAdapter).setMessageListener(WeakReference(messageListener))
        }
        // The adapter is attached only if the list has none, so repeated setup does not reset the
        // list.
        if (playerRecyclerView.adapter == null) {
            playerRecyclerView.adapter = adapter as? ConversationAdapter
        }
        if (!needRequest) {
            refresh()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null) {
            setupAdapter()
        }
    }

    /**
     * This only takes effect if the adapter already exists at this point; it then switches the
     * adapter's Glide to one bound to this fragment.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (adapter is ConversationAdapter) {
            (adapter as ConversationAdapter).glide = Glide.with(this)
        }
    }

    /**
     * Открыть чат с выбранной конверсацией
     */
    private val messageListener: MessageListener = object : MessageListener {

        // Conversations without a peer are ignored. The peer id and the conversation are always
        // passed. The peer object is added as a user or group extra by its type, and other types
        // add nothing. No activity starts when the fragment is detached.
        override fun onConversationClick(view: View, conversation: Conversation) {
            val peer = conversation.peer ?: return
            val intent = Intent(view.context, ChatActivity::class.java)
            intent.putExtra("ChatActivity.peer_id", peer.peerId)
            when (val obj = peer.peer) {
                is User -> intent.putExtra("ChatActivity.user", obj)
                is Group -> intent.putExtra("ChatActivity.group", obj)
            }
            intent.putExtra("ChatActivity.conversation", conversation)
            context?.startActivity(intent)
        }
    }

    /**
     * Any non-null page token fails at once with code -7, so only the null-token first request
     * reaches the API, asking for up to 30 conversations.
     */
    override fun requestPage(page: String?, listener: VKApiCallback<in String>?) {
        if (page != null) {
            listener?.fail(VKApiExecutionException(-7, "SearchDialogsTabFragmen.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        MessagesApi.searchConversation(
            myId = APIManager.userId,
            query = currentQuery,
            count = 30,
            callback = object : VKApiCallback<VKApiConversationsResponse> {
                override fun fail(error: VKApiExecutionException) {
                    Log.e("SearchDialogsTabFragmen", error.message
                            ?: error.toString())
                    listener?.fail(error)
                }

                override fun success(result: VKApiConversationsResponse) {
                    // Cleared before processing; only the 10000-item check below sets it again.
                    isEndReached = false

                    val currentAdapter = adapter
                    val adapter = if (currentAdapter is ConversationAdapter) currentAdapter else null
                    val participants = ArrayList<Int>()
                    val authors = ArrayList<Int>()
                    val conversationsMap = HashMap<Int, Conversation>()

                    if (adapter != null) {
                        // Each successful response replaces the list rather than appending to it.
                        adapter.items?.clear()
                        // Profiles and groups from the response are stored in ProfileCache under
                        // their map keys, overwriting earlier entries with the same key.
                        for (profile in result.profiles) {
                            ProfileCache.users[profile.key] = profile.value
                        }
                        for (group in result.groups) {
                            ProfileCache.groups[group.key] = group.value
                        }

                        // One Realm is opened per response and closed after resolution. The
                        // resolve calls fill participants, authors and conversationsMap, which
                        // this method does not read afterwards.
                        val realm = openDefaultRealm()
                        for (conversation in result.items) {
                            val chatSettings = conversation.chat_settings
                            if (chatSettings != null) {
                                realm?.resolveChatSettingsUsers(conversation, chatSettings,
                                    participants, authors, conversationsMap,
                                    APIManager.userId)
                            } else realm?.resolveConversationPeer(conversation, participants,
                                                                  authors, conversationsMap,
                                                                  APIManager.userId)
                        }
                        if (!realm.isClosed) realm.close()
                        // Filtering happens after resolution, so hidden conversations still get
                        // their peers resolved.
                        val items = if (skipFiltering) result.items
                                    else filterExcluded(result.items)
                        adapter.items.addAll(items)
                        if (adapter.items.size >= 10000) {
                            isEndReached = true
                        }
                        // The "30" returned as the next-page token leads to a non-null page, which
                        // this method rejects, so no second page is ever fetched.
                        listener?.success("30")
                    } else {
                        // Reached when the adapter is missing or is not a ConversationAdapter; the
                        // page then fails with code -5.
                        listener?.fail(VKApiExecutionException(-5, "SearchDialogsTabFragmen.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                    }
                }
            })
    }
}
