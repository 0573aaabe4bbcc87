/*
 * Shows the wall-post attachments of one chat as a paged list. setupRecycler runs once the tab is
 * visible and has a view. It reads the peer id, creates a CommonUserAdapter only when none exists,
 * attaches the adapter and scroll listener once, and refreshes only when the adapter is new.
 * requestPage loads "wall" attachments page by page, keeps the Post items and passes the next
 * cursor to the callback.
 */
package app.chat.attachments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.vk.api.MessagesApi
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryAttachmentsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import ui.callback.EndlessScrollListener

class ChatPostsTabFragment : RefreshListFragment<Post>() {
    private var visibleToUser: Boolean = false
    /**
     * This stays 0 when the arguments have no peer id key.
     */
    private var peerId: Long = 0L

    private fun setupRecycler() {
        arguments?.let { args ->
            if (args.containsKey("ChatActivity.peer_id"))
                peerId = args.getLong("ChatActivity.peer_id")
        }

        var isFragmentDataRestored: Boolean = true
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            isFragmentDataRestored = false
        }
        // Guards against adding another scroll listener when setupRecycler runs again.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            recyclerView?.addOnScrollListener(LoadMoreListener(layoutManager))
        }

        if (!isFragmentDataRestored)
            refresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.visibleToUser = isVisibleToUser
        if (isVisibleToUser && view != null)
            setupRecycler()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setUserVisibleHint handles the opposite order, where the view exists before the tab
        // turns visible.
        if (visibleToUser && this.view != null) setupRecycler()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    override fun getLayoutResId() = R.layout.fragment_scrollable_tab

    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        // Only cursor requests are refused here. A null query, meaning a fresh first page, always
        // reaches the API.
        if (isEndReached && query != null) {
            callback?.fail(VKApiExecutionException(-7, "ChatAttachmentsPostsTabFragment.loadPhotosMore", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        MessagesApi.getHistoryAttachments(peerId, "wall", query, 14, object : VKApiCallback<VKApiMessagesHistoryAttachmentsResponse> {
            override fun success(result: VKApiMessagesHistoryAttachmentsResponse) {
                isEndReached = false
                val items: VKList<VKAttachments.VKApiAttachment> = result.items
                (adapter as? CommonUserAdapter)?.run {
                    // The unfiltered page size decides the end, so a page with other attachment
                    // types but no posts keeps paging going.
                    if (items.size == 0)
                        isEndReached = true
                    // A first-page load replaces the list; a cursor load appends to it.
                    if (query == null)
                        this.items.clear()
                    items.indices
                            .filter { items[it] is Post }
                            .forEach { this.items.add(items[it] as Post) }
                    // The fail call after this block only runs when the adapter is not a
                    // CommonUserAdapter.
                    callback?.success(result.nextFrom!!)
                } ?: callback?.fail(VKApiExecutionException(-5, "ChatAttachmentsPostsTabFragment.loadPhotosMore", false, "Произошла ошибка", Bundle.EMPTY))
            }

            override fun fail(error: VKApiExecutionException) {
                // Later cursor loads are refused until a null-query request succeeds and clears
                // this flag.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * Load-more events ignore page and count and call the base load(true).
     */
    private inner class LoadMoreListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            this@ChatPostsTabFragment.load(true)
        }
    }

    companion object
}
