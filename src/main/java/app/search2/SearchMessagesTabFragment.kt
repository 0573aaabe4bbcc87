/*
 * Searches messages and shows the results page by page, 25 per request, with endless scrolling.
 * setupAdapter creates the ConversationAdapter once, sets the current user and click listener, and
 * attaches MessagesScrollListener, whose scroll callback calls load(true). requestPage turns the
 * page token into an offset and calls MessagesApi.search. On success it clears the list for a
 * first page or appends for later ones, resolves conversation peers and last-message authors
 * through a Realm, and filters hidden conversations. requestGeneration and isEndReached together
 * decide which responses are applied and whether further pages are requested.
 */
package app.search2

import android.os.Bundle
import android.view.View
import app.adapter.ConversationAdapter
import app.settings.BaseLifecycleFragment
import app.data.MessageShareManager
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.openMessage
import app.kontakt.extensions.resolveChatSettingsUsers
import app.kontakt.extensions.resolveConversationPeer
import app.kontakt.extensions.resolveMessageAuthors
import app.vk.api.MessagesApi
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.messages.KSearchMessagesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import ui.callback.MessageListener
import java.lang.ref.WeakReference

class SearchMessagesTabFragment : BaseLifecycleFragment<Any?>() {

    /**
     * Loaded on the first filter call and kept for the fragment's lifetime; later changes to the
     * hidden list are not seen.
     */
    private val excludedIds: List<Int> by lazy { MessageShareManager.getHiddenConversationIds() }

    /**
     * Filters out hidden conversations from the list
     */
    private fun filterExcluded(items: VKList<ConversationWithLastMessage>): List<ConversationWithLastMessage> {
        // Example: with hidden ids [3] and results for conversations 3 and 4, only the result for
        // conversation 4 remains.
        return items.filter { conversations: ConversationWithLastMessage ->
            val id = conversations!!.id
            !excludedIds.contains(id)
        }
    }

    private var userVisible = false
    private var currentQuery = ""
    /** Incremented for every first-page request; older responses are ignored. */
    private var requestGeneration = 0
    /** When set, search results are shown without filtering. */
    private var skipFiltering = false

    override fun getLayoutResId(): Int {
        return R.layout.fragment_extended_scrollable_tab
    }

    /**
     * The query is stored even without a view so a later setup uses it. A cached result is passed
     * to lifecycleHelper, while otherwise the list reloads from offset 0.
     */
    override fun updateStatus(query: String?, cached: Boolean) {
        currentQuery = query ?: ""
        if (view == null) return
        if (cached) lifecycleHelper.setQuery(currentQuery) else refresh()
    }


    override fun getParameters(): HashMap<String, String> {
        return HashMap()
    }

    override fun getAttempts(): Int {
        return 0
    }

    override fun applyParameters(parameters: HashMap<String, String>) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Setup needs both visibility and a view; whichever arrives second performs it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && view != null) {
            setupAdapter()
        }
    }

    /**
     * When the given query equals currentQuery nothing happens; otherwise it replaces the query
     * and starts a fresh search.
     */
    override fun showError(query: String) {
        if (currentQuery == query) return
        updateStatus(query, false)
    }

    /**
     * May run on every visibility change. Only the call that creates the adapter triggers refresh,
     * and skipFiltering is re-read each time.
     */
    private fun setupAdapter() {
        bindViewLifecycle()
        skipFiltering = MessageShareManager.isSending
        var needRequest = true
        if (adapter == null) {
            adapter = ConversationAdapter(Glide.with(this))
            needRequest = false
        }
        val user = APIManager.getCurrentUser()
        if (adapter is ConversationAdapter) {
            (adapter as ConversationAdapter).setUser(user)
        }
        if (adapter is ConversationAdapter) {
            (adapter as ConversationAdapter).setMessageListener(WeakReference(messageListener))
        }
        // The scroll listener is added only together with the first attachment of the adapter, so
        // repeated setup never stacks duplicate listeners. MessagesScrollListener casts
        // layoutManager, which must therefore be a LinearLayoutManager.
        if (playerRecyclerView?.adapter == null) {
            playerRecyclerView?.adapter = adapter as ConversationAdapter
            playerRecyclerView?.addOnScrollListener(MessagesScrollListener(this, layoutManager))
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

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (adapter is ConversationAdapter) {
            (adapter as ConversationAdapter).glide = Glide.with(this)
        }
    }

    /**
     * Открыть выбранное сообщение
     */
    private val messageListener: MessageListener = object : MessageListener {
        // Nothing opens when the fragment has no context.
        override fun onMessageClick(view: View, message: Message) {
            context?.let { it.openMessage(message) }
        }
    }

    /**
     * A null page means a fresh first page. A non-null page is the offset string returned by an
     * earlier success.
     */
    override fun requestPage(page: String?, listener: VKApiCallback<in String>?) {
        // Once the end is reached, later pages are refused with code -7, but a first-page request
        // still goes through.
        if (isEndReached && page != null) {
            listener?.fail(VKApiExecutionException(-7, "SearchMessagesTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        // Example: a search for "a" takes generation 1, then "ab" takes 2. A late success for "a"
        // sees 1 ≠ 2 and is dropped, while page requests reuse the current generation.
        if (page == null) requestGeneration++
        val generation = requestGeneration
        // The page token must be a decimal integer, as produced below; otherwise toInt throws.
        var offset = 0
        if (page != null) {
            if (adapter is ConversationAdapter) {
                offset = page.toInt()
            }
        }

        MessagesApi.search(
            context,
            myId = APIManager.userId,
            searchQuery = currentQuery,
            offset = offset,
            count = 25,
            callback = object : VKApiCallback<KSearchMessagesResponse> {
                // Marks the end, so scroll-driven page requests are refused until a first-page
                // success clears the flag.
                override fun fail(error: VKApiExecutionException) {
                    isEndReached = true
                    listener?.fail(error)
                }

                override fun success(result: KSearchMessagesResponse) {
                    if (generation != requestGeneration) return
                    isEndReached = false

                    val currentAdapter = adapter
                    val adapter = if (currentAdapter is ConversationAdapter) currentAdapter else null
                    if (adapter != null) {
                        // Only a first page clears the list; later pages append to it.
                        if (page == null) {
                            adapter.items.clear()
                        }
                        // An empty page stops further paging after this response is applied.
                        if (result.messagesConversations.size == 0) {
                            isEndReached = true
                        }

                        // These collectors are filled by the resolve calls below and are not read
                        // afterwards in this method.
                        val participants = ArrayList<Int>()
                        val authors = ArrayList<Int>()
                        val forwardMap = HashMap<Int, Message>()
                        val conversationsMap = HashMap<Int, com.alsarex.kontakt.model.Conversation>()

                        val realm = openDefaultRealm()
                        // Results without a conversation object skip peer resolution, but their
                        // last message still gets its authors resolved.
                        for (conversation in result.messagesConversations) {
                            conversation.conversation?.let { conv ->
                                val chatSettings = conv.chat_settings
                                if (chatSettings != null) {
                                    realm?.resolveChatSettingsUsers(
                                        conv, chatSettings, participants, authors,
                                        conversationsMap, APIManager.userId
                                    )
                                } else {
                                    realm?.resolveConversationPeer(
                                        conv, participants, authors,
                                        conversationsMap, APIManager.userId
                                    )
                                }
                            }
                            conversation.last_message?.let { msg ->
                                realm?.resolveMessageAuthors(
                                    msg, participants, authors, forwardMap,
                                    APIManager.userId
                                )
                            }
                        }
                        if (!realm.isClosed) realm.close()

                        // Filtering runs after resolution, so hidden items are resolved but not
                        // shown.
                        val items = if (skipFiltering) result.messagesConversations
                                    else filterExcluded(result.messagesConversations)
                        adapter.items.addAll(items)
                        // Paging stops once the list holds 10000 items or more.
                        if (adapter.items.size >= 10000) {
                            isEndReached = true
                        }
                        // The next token always advances by 25 regardless of how many items
                        // arrived or were filtered out. Example: offset 0 yields "25", and the
                        // next page yields "50".
                        listener?.success((offset + 25).toString())
                    } else {
                        // Reached when the adapter is missing or is not a ConversationAdapter; the
                        // page fails with code -7.
                        listener?.fail(VKApiExecutionException(-7, "SearchMessagesTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
                    }
                }
            }
        )
    }

    /**
     * onStart and onPause only delegate to the base class; this tab adds no work to them.
     */
    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
    }
}
