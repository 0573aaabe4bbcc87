/*
 * Shows the user's liked posts from VK favourites in a paged feed list, and sets it up only once
 * the tab is both visible and has a view. setUserVisibleHint and onViewCreated both lead to
 * setupAdapter. setupAdapter creates the FeedAdapter on first use, wires click listeners and the
 * endless-scroll listener, and starts the first refresh. requestPage fetches 14 posts per page via
 * VKFave and lays each post out against the screen width on a worker thread. It then updates the
 * adapter items and reports the next offset on the UI thread. The inherited isEndReached flag
 * stops paging after an empty page or once 100 items are loaded.
 */
package app.favourites

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.showAttachmentFragment
import app.settings.BaseRecyclerFragment
import app.vk.api.VKFave
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiPostsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.AttachmentListener
import ui.callback.EndlessScrollListener
import ui.callback.VideoListener
import java.lang.ref.WeakReference

class FavouritesLikedPostsFragment : BaseRecyclerFragment<Post>() {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_extended_scrollable_tab_under_card
    }

    /**
     * Remembers the last visibility hint, so onViewCreated can finish a setup whose hint arrived
     * before the view existed.
     */
    private var userVisible = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        // Setup needs the view's recyclerView, so a visible hint that arrives before the view
        // exists is left for onViewCreated to handle.
        if (isVisibleToUser && view != null) {
            setupAdapter()
        }
    }

    /**
     * Creates the adapter only once; every later call rewires the listeners and attaches it to the
     * recycler again. refresh() runs only on the call that created the adapter, so items already
     * loaded are kept.
     */
    private fun setupAdapter() {
        var isNeedLoadData = false
        if (this.adapter == null) {
            this.adapter = FeedAdapter(Glide.with(this@FavouritesLikedPostsFragment))
            isNeedLoadData = true
        }
        (this.adapter as? FeedAdapter)?.actionListener = WeakReference(postActionListener)
        (this.adapter as? FeedAdapter)?.userListener = WeakReference(videoClickListener)
        (this.adapter as? FeedAdapter)?.photoListener = WeakReference(documentClickListener)
        this.recyclerView.adapter = this.adapter as? FeedAdapter
        // The listener's onLoadMore calls load(true) for the next page; layoutManager must be a
        // LinearLayoutManager or the cast in PostsScrollListener throws.
        this.recyclerView.addOnScrollListener(PostsScrollListener(this, layoutManager))
        if (isNeedLoadData)
            refresh()
    }

    /**
     * Redoes the layout of posts already in the adapter for the current screen width. For example,
     * widthPixels 1080 minus margins of 16 and 16 gives a target photo width of 1048.
     */
    private fun startWidthCalculation() {
        val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val metrics = resources.displayMetrics
        val margin =
            resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(
                R.dimen.right_edge_margin
            )
        val desiredPhotoWidth = metrics.widthPixels - margin
        // A copy taken here, so the worker thread walks a fixed list even if the adapter items
        // change meanwhile.
        val loadedItems = (this.adapter as? FeedAdapter)?.items?.toList()

        // Re-layout the loaded posts off the main thread, then refresh the list
        Thread(
            {
                (this@FavouritesLikedPostsFragment.adapter as? FeedAdapter)?.let {
                    // Context and activity are null-checked because the fragment may be detached
                    // by the time the thread runs; the work is then skipped.
                    this@FavouritesLikedPostsFragment.context?.let { c ->
                        loadedItems?.forEach { i ->
                            if (i is Post) {
                                i.layoutPostTreeInContext(
                                    c,
                                    desiredPhotoWidth,
                                    desiredPhotoHeight
                                )
                            }
                        }
                    }
                    // notifyDataSetChanged must run on the main thread, so it is posted there
                    // after the layout pass.
                    this@FavouritesLikedPostsFragment.activity?.runOnUiThread {
                        it.notifyDataSetChanged()
                    }
                }
            }
        ).start()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so cached post layouts match the current screen width.
        startWidthCalculation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null)
            setupAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If an adapter already exists at creation, its Glide handle is bound again to this
        // fragment, so image loads follow this fragment's lifecycle.
        if (this.adapter is FeedAdapter)
            (this.adapter as FeedAdapter).glide = Glide.with(this)
    }

    /**
     * A null offset means refresh from the start; otherwise it is the string passed back by the
     * previous success. For example, null requests offset 0 and the callback gets "14"; "14"
     * requests offset 14 and the callback gets "28".
     */
    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        var shouldBeLoading = true
        // Only next-page requests are blocked once the end is reached; a refresh with a null
        // offset always loads.
        if (isEndReached && offset != null) {
            shouldBeLoading = false
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "FavouritesLikedPostsFragment.willRefreshOrLoadNextPageWithNextItem",
                    false,
                    "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.",
                    Bundle.EMPTY
                )
            )
        }
        if (shouldBeLoading) {
            var offsetIndex = 0
            // The offset must parse as an Int, or toInt throws NumberFormatException.
            if (offset != null && this.adapter != null && this.adapter is FeedAdapter)
                offsetIndex = offset.toInt()
            // Same target photo size as in startWidthCalculation, computed on the calling thread
            // before the async request.
            val desiredPhotoHeight =
                resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val metrics = resources.displayMetrics
            val margin =
                resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(
                    R.dimen.right_edge_margin
                )
            val desiredPhotoWidth = metrics.widthPixels - margin
            VKFave.getLikedPosts(offsetIndex, 14, object : VKApiCallback<VKApiPostsResponse> {

                override fun success(result: VKApiPostsResponse) {
                    // Cleared on every success, so a refresh after reaching the end turns paging
                    // back on; it is set again below if this page ends the list.
                    isEndReached = false
                    val posts = result.items

                    val feedAdapter = (adapter as? FeedAdapter)
                    if (feedAdapter != null) {
                        // Each post is laid out off the main thread; the adapter items are touched
                        // only inside the runOnUiThread block below.
                        Thread {
                            this@FavouritesLikedPostsFragment.context?.let { c ->
                                posts.forEach {
                                    it.layoutPostTreeInContext(c, desiredPhotoWidth, desiredPhotoHeight)
                                }
                            }
                            this@FavouritesLikedPostsFragment.activity?.runOnUiThread {
                                if (posts.isEmpty())
                                    isEndReached = true
                                // A refresh replaces the list, while a next page appends to it.
                                if (offset == null)
                                    feedAdapter.items.clear()
                                feedAdapter.items.addAll(posts)
                                // Stop paging once 100 posts are loaded
                                if (feedAdapter.items.size >= 100)
                                    // Checked after appending, so the list can pass 100: seven
                                    // pages give 98 items, and the eighth brings it to 112 and
                                    // stops paging.
                                    isEndReached = true
                                // The next offset is the requested offset plus the page size, not
                                // the number of posts actually received.
                                callback?.success((offsetIndex + 14).toString())
                            }
                        }.start()
                    } else {
                        // Without a FeedAdapter there is nowhere to put the posts, so the caller
                        // gets a failure instead.
                        callback?.fail(
                            VKApiExecutionException(
                                -5,
                                "FavouritesLikedPostsFragment.willRefreshOrLoadNextPageWithNextItem",
                                false,
                                "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                                Bundle.EMPTY
                            )
                        )
                    }
                }

                // Logs and forwards the error only; isEndReached is left as it is, so a later
                // scroll can retry the same page.
                override fun fail(error: VKApiExecutionException) {
                    Log.e(
                        "FavoLikedPostsFragment",
                        error.message ?: error.toString(),
                    )
                    callback?.fail(error)
                }
            })
        }
    }

    /**
     * Opens the attachment viewer in the child fragment manager for a photo tapped in a post,
     * message or comment.
     */
    private val postActionListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(
            v: View,
            post: Post?,
            message: Message?,
            comment: Comment?,
            startPosition: Int,
            sourcePhotoIndex: Int,
            idList: String?
        ) {
            showAttachmentFragment(
                startPosition,
                sourcePhotoIndex,
                idList,
                post,
                message,
                comment,
                childFragmentManager,
            )
        }
    }

    /**
     * Passed to the adapter as userListener; opens the tapped video in the video viewer.
     */
    private val videoClickListener = object : VideoListener {
        override fun onVideoClick(v: View, video: Video) {
            openVideoViewer(video)
        }
    }

    /**
     * Passed to the adapter as photoListener; shows the document menu anchored to the tapped view.
     */
    private val documentClickListener = object : AttachmentListener {
        override fun onDocClick(v: View, document: Doc) {
            showDocMenu(v, document)
        }
    }

    /**
     * Turns end-of-list scrolling into the inherited load(true). The constructor cast throws
     * unless the layout manager is a LinearLayoutManager.
     */
    class PostsScrollListener(
        private val fragment: FavouritesLikedPostsFragment,
        layoutManager: RecyclerView.LayoutManager?,
    ) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            fragment.load(true)
        }
    }

    companion object
}
