/*
 * Shows the photo attachments of one chat as a paged grid-like list with spacing between items,
 * and opens a tapped photo through NavigationUtils. setupRecycler reads the peer id, creates the
 * PhotosAdapter once, and attaches the click listener, the spacing decoration and the scroll
 * listener. It then starts the first load, and it runs once the tab is visible and its view
 * exists. requestPage and loadPhotoSize both go through loadPhotos, which fetches "photo"
 * attachments, keeps the Photo items and reports the next-page cursor. loadPhotoSize also keeps
 * the fragment's query, loading state and lastError up to date around that call.
 */
package app.chat.attachments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.vk.api.MessagesApi
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryAttachmentsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import decoration.SpacingItemDecoration
import app.kontakt.extensions.NavigationUtils
import ui.callback.EndlessScrollListener
import java.lang.ref.WeakReference

class ChatPhotosTabFragment : RefreshListFragment<Any>() {
    private var visibleToUser: Boolean = false
    private var peerId: Long = 0L
    /**
     * The adapter gets this listener only through a WeakReference, so this field is what keeps the
     * listener alive for as long as the fragment lives.
     */
    private val attachmentListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(view: View, post: Post?, message: Message?, comment: Comment?, which: Int, forMessageId: Int, forUserId: String?) {
            NavigationUtils.showAttachmentFragment(which, forMessageId, forUserId, post, message, comment, childFragmentManager)
        }
    }

    private fun setupRecycler() {
        arguments?.let { args ->
            if (args.containsKey("ChatActivity.peer_id"))
                peerId = args.getLong("ChatActivity.peer_id")
        }

        var isFragmentDataRestored: Boolean = true
        // A surviving adapter keeps its photos and skips the refresh at the end.
        if (adapter == null) {
            adapter = PhotosAdapter(Glide.with(this))
            isFragmentDataRestored = false
        }
        (adapter as? PhotosAdapter)?.setListener(WeakReference(attachmentListener))
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            // The decoration count guard stops spacing from being added twice. Without a context
            // the spacing is 0.
            if (recyclerView?.itemDecorationCount == 0) {
                recyclerView?.addItemDecoration(SpacingItemDecoration((context?.resources?.getDimension(R.dimen.padding_smaller)?.toInt()
                        ?: 0)))
            }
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
        // setupRecycler waits for both visibility and a view; this covers visibility arriving
        // first.
        if (visibleToUser && this.view != null) setupRecycler()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (adapter as? PhotosAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId() = R.layout.fragment_scrollable_tab

    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        loadPhotos(query, callback)
    }

    /**
     * null starts from the first page and clears the adapter; any other value is the cursor
     * returned by an earlier success.
     */
    fun loadPhotos(query: String?, callback: VKApiCallback<in String>?) {
        if (isEndReached && query != null) {
            callback?.fail(VKApiExecutionException(-7, "ChatAttachmentsPhotosTabFragment.loadPhotosMore", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        MessagesApi.getHistoryAttachments(peerId, "photo", query, 42, object : VKApiCallback<VKApiMessagesHistoryAttachmentsResponse> {
            override fun success(result: VKApiMessagesHistoryAttachmentsResponse) {
                isEndReached = false
                val items: VKList<VKAttachments.VKApiAttachment> = result.items
                (adapter as? PhotosAdapter)?.run {
                    // result.count goes to setSourceId before the item list changes.
                    setSourceId(result.count)
                    // This checks the unfiltered page, so a page with no Photo items still counts
                    // as non-empty and paging goes on.
                    if (items.size == 0)
                        isEndReached = true
                    if (query == null)
                        this.items.clear()
                    items.indices
                            .filter { items[it] is Photo }
                            .forEach { this.items.add(items[it] as Photo) }
                    // The callback receives the cursor for the next page. The fail call below runs
                    // when the adapter is not a PhotosAdapter.
                    callback?.success(result.nextFrom!!)
                } ?: callback?.fail(VKApiExecutionException(-5, "ChatAttachmentsPhotosTabFragment.loadPhotosMore", false, "Произошла ошибка", Bundle.EMPTY))
            }

            override fun fail(error: VKApiExecutionException) {
                // This blocks later cursor requests; a null-query refresh still goes through.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * If a load is already running, this returns without calling the callback at all.
     */
    override fun loadPhotoSize(callback: VKApiCallback<String?>) {
        if (isLoading)
            return
        showLoading()
        loadPhotos(query, object : VKApiCallback<String> {
            override fun success(nextFrom: String) {
                lastError = null
                // The cursor is stored before onLoadComplete and the caller's callback, so the
                // next loadPhotoSize call continues from the new page.
                query = nextFrom
                onLoadComplete()
                callback?.success(nextFrom)
            }

            override fun fail(error: VKApiExecutionException) {
                // The error is kept in lastError. query is left as it is, so a retry asks for the
                // same page again.
                lastError = error
                onLoadComplete()
                callback?.fail(error)
            }
        })
    }

    /**
     * Each load-more event triggers the base load(true). The layout manager has to be a
     * LinearLayoutManager.
     */
    private inner class LoadMoreListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            this@ChatPhotosTabFragment.load(true)
        }
    }

    companion object
}
