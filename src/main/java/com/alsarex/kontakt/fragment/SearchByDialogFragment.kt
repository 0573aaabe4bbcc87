/*
 * Searches messages inside one conversation as the user types in the toolbar field, listing
 * results in a ConversationAdapter with endless scrolling. Each text change stores the trimmed
 * query in searchText and passes it to the DebounceSearchViewModel. The pager's collector, bound
 * to the view lifecycle, calls refresh(). requestPage asks MessagesApi.search for 25 results at
 * the offset decoded from the cursor, appends them and returns offset + 25 as the next cursor.
 * Later pages come from the scroll listener calling load(true). isEndReached blocks further pages
 * after an empty result, 10000 accumulated items or a failure.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.ConversationAdapter
import app.kontakt.extensions.getToolbarColor
import app.vk.api.MessagesApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.messages.KSearchMessagesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.settings.DebounceSearchViewModel
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener

class SearchByDialogFragment : RefreshListFragment<Any?>() {
    /**
     * Holds the latest query; its collector, set up at the end of onViewCreated, drives the
     * refreshes.
     */
    private val pager =
        DebounceSearchViewModel()
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarSearchView: EditText
    private lateinit var searchClearButton: ImageView
    /**
     * Null until the first text change; passed as is to the search call.
     */
    private var searchText: String? = null
    /**
     * Stays 0 when the argument is missing.
     */
    private var peerId: Long = 0
    override fun getLayoutResId(): Int {
        return R.layout.fragment_search_container
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The base class inflates the layout; the non-null assertion throws if it returns null.
        val rootView: View = super.onCreateView(inflater, container, savedInstanceState)!!
        toolbar = rootView.findViewById(R.id.toolbar)
        toolbarSearchView = rootView.findViewById(R.id.search_view)
        searchClearButton = rootView.findViewById(R.id.search_clear)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val ctx = context
        if (ctx != null) {
            // The toolbar colour is set here and again in onViewCreated.
            val toolbarColor: Int = ctx.getToolbarColor()
            toolbar.setBackgroundColor(toolbarColor)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args: Bundle? = arguments
        if (args != null) {
            if (args.containsKey("com.alsarex.kontakt.activity.SearchByDialogActivity.peer_id")) {
                // The default of 0 applies when the stored value is absent.
                peerId = args.getLong("com.alsarex.kontakt.activity.SearchByDialogActivity.peer_id", 0)
            }
        }
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).apply {
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }

        }
        val ctx = context
        if (ctx != null) {
            val toolbarColor: Int = ctx.getToolbarColor()
            toolbar.setBackgroundColor(toolbarColor)
        }
        if (adapter == null) {
            adapter = ConversationAdapter(Glide.with(this))
        }
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(SearchScrollListener(layoutManager))
        }
        // Matches the clear button to any text the field already holds when the view is created.
        if (toolbarSearchView.text.toString().isNotEmpty()) {
            searchClearButton.visibility = View.VISIBLE
        } else {
            searchClearButton.visibility = View.GONE
        }
        toolbarSearchView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The query is trimmed, but visibility below uses the raw text, so whitespace-only
                // input still shows the clear button.
                val query = s.trim().toString()
                searchText = query
                searchClearButton.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
                // Only the query is updated here; the search itself runs when the pager's
                // collector calls refresh().
                pager.setQuery(query)
            }

            override fun beforeTextChanged(s: CharSequence,
                                           start: Int,
                                           count: Int,
                                           after: Int) {
            }

            override fun afterTextChanged(s: Editable) {}
        })
        toolbarSearchView.hint = getString(R.string.chat_menu_search_by_dialog)
        // Setting empty text goes through onTextChanged, so the query becomes empty and the button
        // hides.
        searchClearButton.setOnClickListener { toolbarSearchView.setText("") }
        // The view's scope and lifecycle, not the fragment's, are passed, so collection is tied to
        // the current view.
        pager.collectSearch(viewLifecycleOwner.lifecycleScope, viewLifecycleOwner.lifecycle) { refresh() }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val adapter = this.adapter
        if (adapter is ConversationAdapter) {
            // The existing adapter gets a Glide request manager bound to this fragment after state
            // restore.
            adapter.glide = Glide.with(this)
        }
    }

    override fun requestPage(nextItem: String?, callback: VKApiCallback<in String>?) {
        // Only follow-up pages are refused once the end is reached; a refresh with a null cursor
        // always proceeds.
        if (isEndReached && nextItem != null) {
            if (callback != null) {
                callback.fail(VKApiExecutionException(-7,
                    "SearchByDialogFragment",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY))
            }
            return
        }
        var offset = 0
        if (nextItem != null && adapter != null) {
            if (adapter is ConversationAdapter) {
                // The cursor is the decimal string from success below; a non-numeric value throws
                // NumberFormatException.
                offset = nextItem.toInt()
            }
        }
        // searchText may still be null here if no text has been typed.
        MessagesApi.search(this.context,
            APIManager.getUserId(),
            searchText,
            peerId,
            offset = offset,
            count = 25,
            callback = object : VKApiCallback<KSearchMessagesResponse> {
                override fun success(result: KSearchMessagesResponse) {
                    isEndReached = false
                    if (adapter is ConversationAdapter) {
                        // Clearing happens before the empty check, so a refresh with no matches
                        // empties the list.
                        if (nextItem == null) {
                            (adapter as ConversationAdapter).items.clear()
                        }
                        // An empty page marks the end, but the result is still appended (adding
                        // nothing).
                        if (result.messagesConversations.size == 0) {
                            isEndReached = true
                        }
                        (adapter as ConversationAdapter)
                            .items
                            .addAll(result.messagesConversations)
                        // search results are capped at 10000 items
                        if ((adapter as ConversationAdapter).items.size >= 10000) {
                            isEndReached = true
                        }
                        // The cursor advances by the requested 25, not the received count: offset
                        // 25 with 10 results gives "50".
                        callback?.success((offset + 25).toString())
                    } else {
                        callback?.fail(VKApiExecutionException(-5,
                            "SearchByDialogFragment",
                            false,
                            "Произошла ошибка",
                            Bundle.EMPTY))
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    // Logs the error message, or the error's string form when the message is null.
                    Log.e("SearchByDialogFragment",
                        if (error.message != null) error.message else error.toString())
                    // A failure marks the end, so further scroll loads are refused until the next
                    // refresh.
                    isEndReached = true
                    callback?.fail(error)
                }
            })
    }

    internal inner class SearchScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    companion object {
    }
}
