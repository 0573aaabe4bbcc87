/*
 * Shows one conversation's video attachments as a paged, refreshable list. setupList reads the
 * peer id from the arguments, creates the VideoAdapter, attaches it and the scroll listener, and
 * starts the first refresh. It runs only once the tab is both visible and has a view, whichever of
 * setUserVisibleHint or onViewCreated comes last. requestPage fetches 25 attachments per call and
 * hands the next-page cursor back to the base class.
 */
package app.chat.attachments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.vk.api.MessagesApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.VideoAdapter
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryAttachmentsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener

class ChatAttachmentsVideosTabFragment : RefreshListFragment<Any>() {
    override fun getLayoutResId(): Int {
        return R.layout.fragment_scrollable_tab
    }

    private var peerId = 0L

    /**
     * A null startFrom means a fresh load. Any other value continues from a cursor and is refused
     * once isEndReached is set.
     */
    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        if (isEndReached && startFrom != null) {
            callback?.fail(VKApiExecutionException(-7, "ChatAttachmentsVideosTabFragment.loadPhotosMore", false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        MessagesApi.getHistoryAttachments(peerId, "video", startFrom, 25, object : VKApiCallback<VKApiMessagesHistoryAttachmentsResponse> {
            override fun success(result: VKApiMessagesHistoryAttachmentsResponse) {
                // Cleared on each success, so a refresh after a failure can page again.
                isEndReached = false
                val vkList = result.items
                val adapter = adapter as? VideoAdapter

                if (adapter != null) {
                    // An empty page means there is nothing more to load
                    if (vkList.size == 0) {
                        isEndReached = true
                    }

                    // A first page replaces the old items; later pages are appended.
                    if (startFrom == null) {
                        adapter.items.clear()
                    }

                    // Only Video items are kept; other attachment types in the page are skipped.
                    for (vkAttachment in vkList) {
                        if (vkAttachment is Video) {
                            adapter.items.add(vkAttachment)
                        }
                    }

                    callback?.success(result.nextFrom!!)
                } else {
                    // Without a VideoAdapter the page has nowhere to go, so the request is
                    // reported as failed.
                    callback?.fail(VKApiExecutionException(-7, "ChatAttachmentsVideosTabFragment.loadPhotosMore", false,
                            "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request stops further paging until a later success clears the flag.
                isEndReached = true

                callback?.fail(error)
            }
        })
    }

    private var userVisible = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && view != null) setupList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null) setupList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This only takes effect if an adapter already exists; otherwise setupList passes Glide
        // when it creates one.
        super.onCreate(savedInstanceState)
        (adapter as? VideoAdapter)?.glide = Glide.with(this)
    }

    private fun setupList() {
        val arguments = arguments
        if (arguments != null && arguments.containsKey("ChatActivity.peer_id")) {
            peerId = arguments.getLong("ChatActivity.peer_id")
        }

        // Captured before the adapter is created, so only the call that creates it starts a
        // refresh and later visibility changes don't reload.
        val refresh = adapter == null
        if (adapter == null) adapter = VideoAdapter(Glide.with(this))
        // This check keeps a second scroll listener from being added when setupList runs again.
        if (recyclerView?.getAdapter() == null) {
            recyclerView?.setAdapter(adapter)
            recyclerView?.addOnScrollListener(PagingScrollListener(layoutManager as LinearLayoutManager))
        }

        if (refresh) {
            refresh()
        }
    }

    private inner class PagingScrollListener(layoutManager: LinearLayoutManager) : EndlessScrollListener(layoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // The page and count are ignored; the base class tracks the cursor itself.
            load(true)
        }
    }

    companion object
}
