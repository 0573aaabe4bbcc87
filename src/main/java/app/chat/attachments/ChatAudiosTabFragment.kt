/*
 * Shows the audio attachments of one chat as a paged list. The list is built lazily:
 * setUserVisibleHint and onViewCreated both call setupList once the tab is visible and has a view.
 * setupList creates the MixedAdapter, attaches the endless-scroll listener and starts the first
 * load, each only once. requestPage asks MessagesApi for 30 audio attachments per call, passing
 * the previous page's nextFrom as query, and isEndReached stops further page requests after an
 * empty or failed response.
 */
package app.chat.attachments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.MixedAdapter
import app.settings.RefreshListFragment
import app.vk.api.MessagesApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryAttachmentsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener

class ChatAudiosTabFragment : RefreshListFragment<Any>() {

    private var visibleToUser = false
    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab

    private var peerId: Long = 0

    /**
     * Either this or onViewCreated may run first, so each checks both visibility and the view
     * before calling setupList.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.visibleToUser = isVisibleToUser
        if (this.visibleToUser && view != null) {
            this.setupList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this.visibleToUser && this.view != null) {
            this.setupList()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? MixedAdapter)?.glide = Glide.with(this)
    }

    /**
     * Can run many times. The adapter, the scroll listener and the first refresh are each set up
     * only on the first pass, while peerId is reread from the arguments every time and stays 0 if
     * the key is absent.
     */
    private fun setupList() {
        arguments?.let {
            if (it.containsKey("ChatActivity.peer_id")) {
                peerId = it.getLong("ChatActivity.peer_id")
            }
        }

        var isAdapterInitialized = true
        if (adapter == null) {
            adapter = MixedAdapter(Glide.with(this))
            isAdapterInitialized = false
        }

        // Checking the RecyclerView's own adapter keeps a second scroll listener from being added
        // on later calls.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(AudiosEndlessScrollListener(layoutManager))
        }

        // Only a freshly created adapter triggers the first load
        if (!isAdapterInitialized) {
            refresh()
        }
    }

    /**
     * A null query requests the first page and replaces the list; a non-null query is the nextFrom
     * token of the previous page. Once isEndReached is set, only the null-query path still reaches
     * the API.
     */
    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        if (isEndReached && query != null) {
            callback?.fail(VKApiExecutionException(-7, "ChatAttachmentsAudiosTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        MessagesApi.getHistoryAttachments(peerId, "audio", query, 30, object : VKApiCallback<VKApiMessagesHistoryAttachmentsResponse> {
            override fun success(result: VKApiMessagesHistoryAttachmentsResponse) {
                isEndReached = false
                val items = result.items
                val adapter = adapter as? MixedAdapter
                if (adapter != null) {
                    // An empty page marks the end, so the next scroll-triggered request fails
                    // early with code -7.
                    if (items.size == 0)
                        isEndReached = true
                    if (query == null) {
                        adapter.items.clear()
                    }
                    // Items that are not Audio are dropped, so a page of 30 attachments can add
                    // fewer than 30 rows.
                    for (item in items) {
                        if (item is Audio)
                            adapter.items.add(item)
                    }
                    callback?.success(result.nextFrom!!)
                } else {
                    callback?.fail(VKApiExecutionException(-5, "ChatAttachmentsAudiosTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failure also stops scroll paging until a refresh with a null query.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * Casts the layout manager to LinearLayoutManager, so any other manager throws
     * ClassCastException here.
     */
    internal inner class AudiosEndlessScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        /**
         * Ignores page and totalItemsCount and calls the inherited load with true.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    companion object

}
