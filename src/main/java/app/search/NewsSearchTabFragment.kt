/*
 * Runs a newsfeed search for a text query as one tab of a search screen and shows the posts in a
 * FeedAdapter list. requestPage calls NewsfeedApi.getNewsfeed with the query and the opaque
 * next_from cursor. A worker thread then lays out each post's tree for the usable screen width and
 * a target photo height, and applyPosts adds the posts on the UI thread. Paging stops when the
 * cursor comes back empty, a page is empty, the list reaches 1000 posts or a request fails. On
 * each resume the photo layouts of the current items are recomputed from a snapshot and the list
 * redrawn.
 */
package app.search

import android.os.Bundle
import android.view.View
import android.util.Log
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.showAttachmentFragment
import app.settings.BaseLifecycleFragment
import app.vk.api.NewsfeedApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.EndlessScrollListener
import ui.callback.VideoListener

class NewsSearchTabFragment : BaseLifecycleFragment<Post>() {
    override fun getLayoutResId() = R.layout.fragment_extended_scrollable_tab_under_card

    private var searchQuery: String = ""
    private var visible: Boolean = false
    /**
     * Copy of the adapter's items taken on the UI thread, so the background layout pass iterates a
     * separate list instead of the adapter's live one. Volatile so the worker thread sees the
     * latest assignment.
     */
    @Volatile
    private var photoSizeSnapshot: List<*> = emptyList<Any?>()

    /**
     * Photo clicks open the attachment viewer through the child fragment manager, carrying
     * whichever of post, message or comment the click came from.
     */
    private val postActionListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(v: View, post: Post?, message: Message?, comment: Comment?, photoId: Int, ownerId: Int, transitionName: String?) {
            showAttachmentFragment(photoId, ownerId, transitionName, post, message, comment, childFragmentManager)
        }
    }

    private val videoListener = object : VideoListener {
        override fun onVideoClick(v: View, video: Video) {
            openVideoViewer(video)
        }
    }

    /**
     * Document clicks pass the clicked view and document to showDocMenu.
     */
    private val documentListener = object : AttachmentListener {
        override fun onDocClick(v: View, doc: Doc) {
            showDocMenu(v, doc)
        }
    }

    /**
     * Layout sizes depend on the display width read at that moment, so they are recomputed on
     * every resume.
     */
    override fun onResume() {
        super.onResume()
        preloadPhotoSizes()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Builds the list here when the tab was made visible before its view existed.
        if (visible && getView() != null) {
            setupAdapter()
        }
    }

    /**
     * When an adapter already exists, it is given a Glide request manager tied to this fragment
     * instance.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? FeedAdapter)?.glide = Glide.with(this)
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)

        this.visible = visible
        if (visible && getView() != null) {
            setupAdapter()
        }
    }

    /**
     * This tab has no filters: applied parameters are ignored and an empty map is reported.
     */
    override fun applyParameters(parameters: HashMap<String, String>) {
    }

    override fun getParameters(): HashMap<String, String> = hashMapOf()

    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        // Only follow-up pages are refused after the end; a fresh load with a null startFrom
        // always runs.
        if (isEndReached && startFrom != null) {
            if (callback != null)
                callback.fail(VKApiExecutionException(-7, "NewsSearchTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        val dm = resources.displayMetrics
        val desiredHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        // Usable width is the screen width minus both edge margins. For example, 1080 px minus two
        // 48 px margins gives 984 px.
        val displayWidth = dm.widthPixels - (resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin))
        // The raw startFrom string is the cursor, null for the first page.
        NewsfeedApi.getNewsfeed(14, null, searchQuery, null, false, false, startFrom, object : VKApiCallback<VKApiGetNewsfeedResponse> {
            override fun success(result: VKApiGetNewsfeedResponse) {
                val adapter = adapter
                if (adapter is FeedAdapter) {
                    // Post layout runs on a new thread; processPosts returns the results to the UI
                    // thread.
                    Thread { processPosts(adapter, this@NewsSearchTabFragment, result, displayWidth, desiredHeight, startFrom, callback) }.start()
                } else {
                    callback?.fail(VKApiExecutionException(-5, "NewsSearchTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failure stops follow-up pages and, while the fragment still has a context,
                // shows the error text as a short toast and logs it.
                isEndReached = true
                callback?.fail(error)
                if (context != null) {
                    val msg = error.toString() ?: getString(R.string.an_error_occurred)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    Log.e(TAG, msg)
                }
            }
        })
    }

    /**
     * Runs on a worker thread. It lays out each non-null post for the given width and height when
     * a context is available, then posts applyPosts to the UI thread. If the activity is gone by
     * then, applyPosts does not run and the callback is never called.
     */
    private fun processPosts(adapter: FeedAdapter?, fragment: NewsSearchTabFragment, result: VKApiGetNewsfeedResponse, displayWidth: Int, desiredHeight: Int, startFrom: String?,
                             callback: VKApiCallback<in String>?) {
        adapter?.let {
            val ctx = context
            if (ctx != null) {
                result.items.forEach {
                    it?.let { post ->
                        post.layoutPostTreeInContext(ctx, displayWidth, desiredHeight)
                    }
                }
            }
        }
        activity?.runOnUiThread { applyPosts(startFrom, adapter, result, fragment, callback) }
    }

    /**
     * Runs on the UI thread. A fresh load (null startFrom) replaces the list, a later page
     * appends. The returned next_from becomes the startFrom of the next request, while an empty
     * page or 1000 items end paging even with a non-empty cursor.
     */
    private fun applyPosts(startFrom: String?, adapter: FeedAdapter?, result: VKApiGetNewsfeedResponse, fragment: NewsSearchTabFragment, callback: VKApiCallback<in String>?) {
        if (startFrom == null)
            adapter?.items?.clear()
        // A page without a cursor is the last one; a first page that has one pages on again.
        fragment.isEndReached = result.next_from.isEmpty()
        if (result.items.isEmpty()) {
            fragment.isEndReached = true
        }
        if (startFrom == null)
            adapter?.items?.clear()
        adapter?.items?.addAll(result.items)
        if ((adapter?.items?.size ?: 0) >= 1000)
            fragment.isEndReached = true
        callback?.success((result.next_from))
    }

    override fun updateStatus(query: String?, manual: Boolean) {
        // Manual updates hand the query to lifecycleHelper, others reload the list directly. With
        // no view, only the query is stored.
        this.searchQuery = query ?: ""
        if (getView() != null)
            if (manual)
                lifecycleHelper.setQuery(searchQuery)
            else refresh()
    }

    override fun showError(query: String) {
        // Reloads only when the query differs from the current one.
        if (this.searchQuery == query) return
        updateStatus(query, false)
    }

    /**
     * Listeners are rebound on every call, not only on creation, so a reused adapter points at
     * this fragment's listener objects. They are passed as WeakReference, while the fragment's own
     * fields hold them strongly. The scroll listener is added only while the RecyclerView has no
     * adapter, so repeat calls add no more.
     */
    private fun setupAdapter() {
        val shouldRefresh: Boolean
        bindViewLifecycle()
        if (adapter == null) {
            adapter = FeedAdapter(Glide.with(this))
            shouldRefresh = true
        } else {
            shouldRefresh = false
        }
        (adapter as? FeedAdapter)?.actionListener = WeakReference(postActionListener)
        (adapter as? FeedAdapter)?.userListener = WeakReference(videoListener)
        (adapter as? FeedAdapter)?.photoListener = WeakReference(documentListener)
        (adapter as? FeedAdapter)?.groupListener = WeakReference(this)
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter as? FeedAdapter
            recyclerView?.addOnScrollListener(NewsScrollListener(this, layoutManager as LinearLayoutManager))
        }
        if (shouldRefresh) {
            refresh()
        }
    }

    override fun getAttempts(): Int {
        // Always returns 0, unlike the group tab, which reports its filter count.
        return 0
    }

    /**
     * Takes the item snapshot on the calling thread, then lays out the snapshot's posts on a new
     * thread with the current width and height.
     */
    private fun preloadPhotoSizes() {
        val dm = resources.displayMetrics
        val desiredHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val displayWidth = dm.widthPixels - (resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin))
        photoSizeSnapshot = (adapter as? FeedAdapter)?.items?.toList() ?: emptyList<Any?>()
        Thread { computePhotoSizes(this, displayWidth, desiredHeight) }.start()
    }

    class NewsScrollListener(private val fragment: NewsSearchTabFragment, layoutManager: LinearLayoutManager) : EndlessScrollListener(layoutManager) {
        /**
         * On each onLoadMore from EndlessScrollListener, asks the fragment to load with true.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            this.fragment.load(true)
        }
    }

    companion object {
        private const val TAG = "NewsSearchTabFragment"

        /**
         * Runs on the worker thread. Without a FeedAdapter nothing happens. Without a context the
         * layout pass is skipped, but the adapter is still redrawn if the activity exists.
         * Non-Post items in the snapshot are ignored.
         */
        private fun computePhotoSizes(f: NewsSearchTabFragment, w: Int, h: Int) {
            (f.adapter as? FeedAdapter)?.let { adapter ->
                f.context?.let {
                    f.photoSizeSnapshot.forEach { item ->
                        if (item is Post)
                            item.layoutPostTreeInContext(it, w, h)
                    }
                }
                f.activity?.runOnUiThread { notifyAdapterChanged(adapter) }
            }
        }

        /**
         * Redraws every row, since any post in the snapshot may have new photo sizes.
         */
        private fun notifyAdapterChanged(adapter: FeedAdapter) {
            adapter.notifyDataSetChanged()
        }
    }

}
