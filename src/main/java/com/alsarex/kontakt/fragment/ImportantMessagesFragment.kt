/*
 * Shows the user's important messages in a refreshable list, with a toolbar search box, a
 * bottom-sheet menu for each message and endless scrolling. With no search text, requestPage
 * fetches pages from MessagesApi, collects them in searchResults, merges them into mImportantItems
 * and writes them to Realm in the background. With search text, it filters mImportantItems
 * locally, after first seeding that list once from the Realm cache and resolving authors through
 * UserGroupsCallback before showMessages fills the adapter. The search box restarts loading
 * through resetList, and unmarking a message removes it from the adapter lists and saves the flag
 * to Realm.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ObjectListAdapter
import app.data.RealmDatabaseManager
import com.alsarex.kontakt.dialogs.RecyclerBottomSheetDialog
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.loadImportantMessages
import app.kontakt.extensions.openChatByPeer
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.openMessage
import app.kontakt.extensions.resolveMessageAuthors
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveImportantMessage
import app.kontakt.extensions.saveUser
import app.settings.RefreshListFragment
import app.vk.api.MessagesApi
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.dialogs.MenuItem
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiImportantMessagesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.EndlessScrollListener
import ui.callback.MessageListener

class ImportantMessagesFragment : RefreshListFragment<Message>(), RecyclerBottomSheetDialog.ItemSelectedListener {

    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarSearchView: EditText
    private lateinit var mSearchClearButton: ImageView
    /**
     * Trimmed text of the search box; a non-empty value switches requestPage to local filtering.
     */
    private var searchQuery: String? = null
    /**
     * Offset for the next network page. refresh resets it to 0, and each non-empty response sets
     * it to the request offset plus 20, so requests go 0, 20, 40.
     */
    private var offset: Int = 0
    /**
     * True while the list shows local search results. The restore path copies it into
     * isEndReached, and onTextChanged clears it first so that paging can resume.
     */
    private var searchActive: Boolean = false
    /**
     * Makes the Realm read into mImportantItems happen only once per fragment instance, on the
     * first search.
     */
    private var cacheLoaded: Boolean = false
    /**
     * Every important message known so far, from the cache and from network pages, kept unique by
     * id; local search filters this list.
     */
    private val mImportantItems = VKList<Message>()
    /**
     * Network pages collected since the last refresh, kept so that clearing the search can show
     * them again without a new request.
     */
    private val searchResults = ArrayList<Any>()
    /**
     * Click and long click both open the same menu. The field holds a strong reference because the
     * adapter only receives a WeakReference to it.
     */
    private val itemClickListener = object : MessageListener {
        override fun onMessageClick(view: View, message: Message) {
            showMessageMenu(view, message)
        }

        override fun onMessageLongClick(view: View, message: Message) {
            showMessageMenu(view, message)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_search_container
    }

    /**
     * Reads the toolbar colour again on each resume, not only when the view is created.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            mToolbar.setBackgroundColor(it.getToolbarColor())
        }
    }

    /**
     * Calls the base refresh directly and skips this class's override, so searchResults and offset
     * survive a change of search text; clearing the search then shows the pages already fetched
     * instead of starting over.
     */
    fun resetList() {
        super.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set only when the adapter is created here, so a recreated view that keeps the old
        // adapter does not reload the list.
        var needUpdate = false

        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        context?.let {
            mToolbar.setBackgroundColor(it.getToolbarColor())
        }

        if (adapter == null) {
            adapter = ObjectListAdapter(Glide.with(this))
            needUpdate = true
        }
        (adapter as? ObjectListAdapter)?.setMessageListener(WeakReference<MessageListener>(itemClickListener))
        // The adapter and scroll listener are attached only when the RecyclerView has no adapter
        // yet, which avoids registering a second LoadMoreScrollListener.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(LoadMoreScrollListener(layoutManager))
        }
        // Matches the clear button to any text the box may already hold.
        mSearchClearButton.visibility = if (TextUtils.isEmpty(mToolbarSearchView.text.toString())) View.GONE else View.VISIBLE
        mToolbarSearchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Each keystroke clears the end-of-list and search flags and restarts loading with the
            // new text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchQuery = s.trim().toString()
                isEndReached = false
                searchActive = false
                mSearchClearButton.visibility = if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
                resetList()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        mToolbarSearchView.hint = getString(R.string.search_important_message)
        // Emptying the text fires onTextChanged, which then hides the button and reloads.
        mSearchClearButton.setOnClickListener { mToolbarSearchView.setText("") }
        if (needUpdate) refresh()
    }

    /**
     * Rebinds the adapter's Glide request manager to this fragment, which matters when the adapter
     * was kept from an earlier view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState);
        (adapter as? ObjectListAdapter)?.glide = Glide.with(this)
    }

    /**
     * A full refresh drops the collected pages and the offset, so the next requestPage with a null
     * query goes to the network from offset 0.
     */
    override fun refresh() {
        searchResults.clear()
        offset = 0
        searchActive = false
        super.refresh()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base class inflates getLayoutResId. The three lateinit views are found here, so they
        // cannot be used before onCreateView runs.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        mToolbar = view.findViewById(R.id.toolbar)
        mToolbarSearchView = view.findViewById(R.id.search_view)
        mSearchClearButton = view.findViewById(R.id.search_clear)
        return view
    }

    /**
     * query is the paging token: null for the first page, otherwise the offset string an earlier
     * success returned, such as "20". Three paths follow: local search, restoring collected pages,
     * or a network request.
     */
    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        // Widened to a nullable String so that success(null) can be passed on the search path.
        val callback = callback as VKApiCallback<in String?>?
        if (!isEndReached && (!isEndReached || query == null)) {
            // The token is parsed only when the adapter is an ObjectListAdapter; otherwise the
            // request starts at 0.
            var offset = 0
            if (query != null) {
                if (adapter != null && adapter is ObjectListAdapter) {
                    offset = query.toInt()
                }
            }
            val adapter = adapter as? ObjectListAdapter
            val q = searchQuery?.trim()?.lowercase()
            // Search path: a first-page request with non-empty search text never goes to the
            // network.
            if (query == null && !q.isNullOrEmpty()) {
                if (adapter != null) {
                    val itemsFiltered = ArrayList<Any>();
                    adapter.items.clear();
                    if (!cacheLoaded) {
                        cacheLoaded = true
                        mImportantItems.clear()

                        // from cache
                        val messageAuthors = ArrayList<Int>()
                        val chatAuthors = ArrayList<Int>()
                        val keyedReplies = HashMap<Int, Message>()
                        // When realm is null, nothing is loaded from the cache and the author
                        // lists stay empty.
                        var realm = openDefaultRealm()
                        mImportantItems.addAll(realm?.let { it.loadImportantMessages(APIManager.userId) } ?: VKList())
                        // resolveMessageAuthors collects into messageAuthors and chatAuthors the
                        // ids later passed to getUsersAndGroups, and fills keyedReplies.
                        for (i in 0 until mImportantItems.size) {
                            if (realm != null) {
                                realm.resolveMessageAuthors(mImportantItems[i], messageAuthors, chatAuthors, keyedReplies, APIManager.userId)
                            }
                        }
                        // Closed right after resolving, before any asynchronous work starts.
                        if (realm != null && !realm.isClosed) realm.close()
                        // q is already lowercased, so a query "hi" matches the text "Hi there";
                        // messages with null text never match.
                        val cachedFiltered = mImportantItems.filter { it.text?.trim()?.lowercase()?.contains(q) ?: false }
                        // If any author ids were collected, the profiles are fetched first and
                        // UserGroupsCallback fills the adapter; otherwise showMessages fills it at
                        // once.
                        if (messageAuthors.size > 0 || chatAuthors.size > 0) {
                            loadProfilesThenShow(messageAuthors, chatAuthors, keyedReplies, cachedFiltered, adapter, null)
                        } else {
                            showMessages(cachedFiltered, adapter, null)
                        }
                    }

                    // Runs on every search, not only the first, and filters the whole merged list
                    // again with the current text.
                    for (l in mImportantItems) {
                        val add: Boolean = if (!q.isNullOrEmpty()) l.text?.trim()?.lowercase()?.contains(q.lowercase()) ?: false else true
                        if (add) itemsFiltered.add(l)
                    }
                    // Search results form one local page, so later scroll loads are refused until
                    // the text changes.
                    isEndReached = true
                    searchActive = true
                    (recyclerView2.adapter as? ObjectListAdapter)?.items?.clear()
                    (recyclerView2.adapter as? ObjectListAdapter)?.items?.addAll(itemsFiltered)
                    (recyclerView2.adapter as? ObjectListAdapter)?.notifyDataSetChanged()
                    // Succeeds with a null token because there is no next page to ask for.
                    callback?.success(null)
                } else {
                    // Reached only when the adapter is not an ObjectListAdapter.
                    callback?.fail(
                            VKApiExecutionException(-5,
                                    "ImportantMessagesFragment.willRefresh",
                                    false,
                                    "Произошла ошибка",
                                    Bundle.EMPTY)
                    )
                }
                return
            }
            // Restore path: a first-page request after resetList, with the search now empty,
            // reuses the pages already fetched. isEndReached follows searchActive, which
            // onTextChanged has just cleared, and the stored offset is passed back so scrolling
            // continues from there.
            if (query == null && searchResults.size > 0) {
                if (adapter != null) adapter.items.clear()
                if (adapter != null) adapter.items.addAll(searchResults)
                adapter?.notifyDataSetChanged()
                isEndReached = searchActive
                callback?.success(this.offset.toString())
            } else {
                // The adapter and the offset are captured now, so the callback uses the values of
                // this request even if the fields change before it returns.
                val adp = adapter
                val requestOffset = offset
                MessagesApi.getImportantMessages(context, APIManager.userId, offset = requestOffset, callback = object : VKApiCallback<VKApiImportantMessagesResponse> {
                    override fun success(result: VKApiImportantMessagesResponse) {
                        // Each response first opens paging again; an empty page then closes it.
                        isEndReached = false
                        searchActive = isEndReached
                        if (adp != null) {
                            if (result.items.size == 0) {
                                isEndReached = true
                                searchActive = isEndReached
                            }
                            // A first-page response replaces the collected list; a later page adds
                            // to it.
                            if (query == null) {
                                adp.items.clear()
                                searchResults.clear()
                            }
                            searchResults.addAll(result.items)
                            // The adapter always receives the whole collected list, not just the
                            // new page.
                            adp.items.clear()
                            adp.items.addAll(searchResults)
                            if (result.items.size > 0) {
                                // Example: a request at offset 20 that returns messages sets
                                // offset to 40 and passes "40" back as the next token. An empty
                                // response passes the old token back and ends paging.
                                this@ImportantMessagesFragment.offset = requestOffset + 20
                                callback?.success(this@ImportantMessagesFragment.offset.toString())
                            } else {
                                callback?.success(query)
                            }

                            for (m in result.items) {
                                // Adds only ids not yet present, so messages already seeded from
                                // the cache are not doubled.
                                if (mImportantItems.none { it.id == m.id }) mImportantItems.add(m)
                            }

                            // to cache
                            CoroutineScope(Dispatchers.IO).launch {
                                withContext(Dispatchers.IO) {
                                    RealmDatabaseManager.runTransaction(
                                            Realm.Transaction { realm ->
                                                for (m in result.items) {
                                                    realm.saveImportantMessage(m.id, m, m.peerId, APIManager.userId, true)
                                                }
                                                for (user in result.profiles) {
                                                    realm.saveUser(user.value, APIManager.userId)
                                                }
                                                for (group in result.groups) {
                                                    realm.saveGroup(group.value, APIManager.userId)
                                                }
                                            },
                                            null,
                                            null
                                    )
                                }
                                Log.i("ImportantMessagesF", "Mark as read - cache success")
                            }

                        } else {
                            // Reached only when the adapter is not an ObjectListAdapter.
                            callback?.fail(
                                    VKApiExecutionException(-5,
                                            "ImportantaMessagesFragment.willRefresh.fail",
                                            false,
                                            "Произошла ошибка",
                                            Bundle.EMPTY)
                            )
                        }
                    }

                    // A network failure ends paging and passes the error on unchanged.
                    override fun fail(error: VKApiExecutionException) {
                        isEndReached = true
                        searchActive = isEndReached
                        callback?.fail(error)
                    }
                })
            }
        } else {
            // Reached when isEndReached is already set.
            callback?.fail(
                    VKApiExecutionException(-7,
                            "ImportantMessagesFragment.willRefresh",
                            false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY)
            )
        }
    }

    /**
     * Shows the messages directly when no author ids are pending. Otherwise it asks
     * getUsersAndGroups for those authors in the "nom" name case and lets UserGroupsCallback show
     * the messages.
     */
    private fun loadProfilesThenShow(
        messageAuthors: ArrayList<Int>,
        chatAuthors: ArrayList<Int>,
        keyedReplies: HashMap<Int, Message>,
        importantMessages: List<Message>,
        adapter: ObjectListAdapter,
        callback: VKApiCallback<in String?>?
    ) {
        if (messageAuthors.isEmpty() && chatAuthors.isEmpty()) {
            showMessages(importantMessages, adapter, callback)
        } else {
            APIManager.getUsersAndGroups(messageAuthors, chatAuthors, nameCase = "nom", callback = UserGroupsCallback(messageAuthors, chatAuthors, keyedReplies, this, importantMessages, adapter, callback))
        }
    }

    /**
     * Carries everything needed to finish the display after the profile request, and holds a
     * strong reference to the fragment until that request ends.
     */
    private class UserGroupsCallback(
        private val messageAuthors: ArrayList<Int>,
        private val chatAuthors: ArrayList<Int>,
        private val keyedReplies: HashMap<Int, Message>,
        private val fragment: ImportantMessagesFragment,
        private val importantMessages: List<Message>,
        private val adapter: ObjectListAdapter,
        private val callback: VKApiCallback<in String?>?
    ) : VKApiCallback<KontactUsersGroupsResponse> {

        /**
         * Saves the returned users and groups to Realm, then resolves the authors of each keyed
         * reply again against the updated data, and only then shows the messages on the main
         * thread. The withContext blocks run in that order.
         */
        override fun success(result: KontactUsersGroupsResponse) {
            // to cache
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.IO) {
                    RealmDatabaseManager.runTransaction(
                            Realm.Transaction { realm ->
                                for (user in result.users) {
                                    realm.saveUser(user.value, APIManager.userId)
                                }
                                for (group in result.groups) {
                                    realm.saveGroup(group.value, APIManager.userId)
                                }
                            },
                            null,
                            null
                    )
                }
                withContext(Dispatchers.IO) {
                    RealmDatabaseManager.runTransaction(
                            Realm.Transaction { realm ->
                                messageAuthors.clear()
                                chatAuthors.clear()
                                for (reply in keyedReplies) {
                                    realm.resolveMessageAuthors(reply.value, messageAuthors, chatAuthors, keyedReplies, APIManager.userId)
                                }
                            },
                            null,
                            null
                    )
                }
                withContext(Dispatchers.Main) {
                    fragment.showMessages(importantMessages, adapter, callback)
                }
            }
        }

        /**
         * A failed profile request still shows the messages, just without the fetched profiles.
         */
        override fun fail(error: VKApiExecutionException) {
            fragment.showMessages(importantMessages, adapter, callback)
        }
    }

    /**
     * Fills the adapter with the given messages and reports success with the token "Success".
     */
    fun showMessages(
        importantMessages: List<Message>,
        adapter: ObjectListAdapter,
        callback: VKApiCallback<in String?>?
    ) {
        // allItems holds the full list; items is pointed at the same list once it has been filled.
        if (query == null) {
            adapter.items.clear()
            adapter.allItems.clear()
        }
        adapter.allItems.addAll(importantMessages)
        // After this, items and allItems are the same list, so a change to one shows in the other.
        adapter.items = adapter.allItems
        adapter.notifyDataSetChanged()
        callback?.success("Success")
    }

    /**
     * Sends the flag to the server first. The adapter and Realm are changed only after that
     * succeeds.
     */
    private fun markAsImportant(message: Message, mark: Boolean) {
        MessagesApi.markAsImportant(listOf(message.id), mark, object : VKApiCallback<List<Int>> {
            override fun success(result: List<Int>) {
                (adapter as? ObjectListAdapter)?.let {
                    // If the id appears more than once, every match gets the new flag but only the
                    // last one is removed.
                    var index = -1
                    for (i in 0 until it.items.size) {
                        val m = it.items[i]
                        if (m is Message && m.id == message.id) {
                            m.important = mark
                            index = i
                        }
                    }
                    // The removal is announced with notifyItemRemoved instead of redrawing the
                    // whole list.
                    if (index >= 0) {
                        it.items.removeAt(index)
                        it.notifyItemRemoved(index)
                    }
                    // allItems is updated too, so a later showMessages does not bring the message
                    // back.
                    index = -1
                    // When items and allItems are the same list, as after showMessages, the first
                    // removal has already taken the message out, so this loop finds it only if the
                    // two lists differ.
                    for (i in 0 until it.allItems.size) {
                        val m = it.allItems[i]
                        if (m is Message && m.id == message.id) {
                            m.important = mark
                            index = i
                        }
                    }
                    if (index >= 0) {
                        it.allItems.removeAt(index)
                    }
                }

                // to cache
                CoroutineScope(Dispatchers.IO).launch {
                    // Stores the new flag in the cache with the message's peer and the current
                    // user; success and failure are only logged.
                    withContext(Dispatchers.IO) {
                        RealmDatabaseManager.runTransaction(
                                Realm.Transaction { realm ->
                                    realm.saveImportantMessage(message.messageId, message, message.peerId, APIManager.userId, mark)
                                },
                                {
                                    Log.i("ImportantMessagesF", "Mark as read - cache success")
                                },
                                {
                                    Log.i("ImportantMessagesF", "Mark as read - cache error")
                                }
                        )
                    }
                }

            }

            // Shows the server's message when there is one, otherwise a generic string.
            override fun fail(error: VKApiExecutionException) {
                Log.e("ImportantMessagesF", error.message ?: error.toString())
                context?.let {
                    Toast.makeText(it, error.message ?: context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Each MenuItem carries its action code as the last argument, 7, 8 or 9, which onItemSelected
     * reads back as position. The message travels in the arguments under "object".
     */
    private fun showMessageMenu(view: View, message: Message) {
        val items = VKList<MenuItem>()
        items.add(MenuItem(R.drawable.outline_star_border_white_24, R.attr.starColor, getString(R.string.messages_delete_mark_as_important), R.attr.starColor, 7))
        items.add(MenuItem(R.drawable.outline_chat_24, R.attr.highlightLinkColor, getString(R.string.messages_go_to_conversation), R.attr.highlightLinkColor, 8))
        items.add(MenuItem(R.drawable.outline_message_24, R.attr.highlightLinkColor, getString(R.string.messages_open_message), R.attr.highlightLinkColor, 9))
        val arguments = Bundle()
        arguments.putParcelable("items", items)
        arguments.putParcelable("object", message)
        RecyclerBottomSheetDialog.newInstance(childFragmentManager, arguments).showDialog()
    }

    /**
     * The dialog hands back the Parcelable stored under "object"; anything that is not a Message
     * is ignored.
     */
    override fun onItemSelected(menuItem: MenuItem, obj: Parcelable?) {
        val message = obj as? Message
        if (message != null) {
            when (menuItem.position) {
                // Code 7 always passes false, which removes the mark.
                7 -> {
                    markAsImportant(message, false)
                }
                8 -> {
                    context?.let { it.openChatByPeer(message.peerId, message.peer) }
                }

                9 -> {
                    context?.let { it.openMessage(message) }
                }
                else -> {
                    activity?.let { Toast.makeText(it, menuItem.position, Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    /**
     * Needs a LinearLayoutManager; the cast throws for any other layout manager.
     */
    private inner class LoadMoreScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        /**
         * Ignores the page number and item count and loads the next page through the base class
         * load(true).
         */
        override fun onLoadMore(current_page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    companion object
}
