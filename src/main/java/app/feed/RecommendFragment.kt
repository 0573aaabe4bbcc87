/*
 * Shows a feed of recommended posts: `requestPage` asks `NewsfeedApi.getNewsfeed` for pages of 20
 * with `recommended = true`, and the results go into a `FeedAdapter` bound to
 * `playerRecyclerView`. The adapter is set up only once the fragment is both visible and has a
 * view, so `setUserVisibleHint` and `onViewCreated` each check the other's state. A new adapter
 * triggers `refresh`, and scrolling to the end calls `load(true)` for the next page. Each page's
 * posts are laid out on a worker thread before the adapter is changed on the UI thread. Ad slots
 * are removed when `FeatureFlags` reports a purchase, both on resume and through EventBus events
 * received between `onStart` and `onStop`.
 */
package app.feed

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import billing.FeatureFlags
import ui.callback.AttachmentListener
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener
import ui.callback.VideoListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.alsarex.kontakt.fragment.PostFeedFragment
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.data.AdManager
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.showAttachmentFragment
import java.lang.ref.WeakReference
import app.vk.api.NewsfeedApi

class RecommendFragment : PostFeedFragment(), RefreshListener {
    /**
     * Holds the latest visibility hint, because the hint can arrive before the view exists;
     * `onViewCreated` reads it so that setup runs after whichever of the two happens last.
     */
    private var userVisible: Boolean = false

    /**Listeners*/
    private val postListener = object : PhotosAdapter.OnPhotoClickListener {

        override fun onClick(
            view: View,
            group: Post?,
            post: Message?,
            profile: Comment?,
            items: Int,
            position: Int,
            title: String?
        ) {
            // Switch to Photo Gallery
            val fm = childFragmentManager
            // The child fragment manager makes the gallery a child of this fragment.
            showAttachmentFragment(items, position, title, group, fragmentManager = fm)
        }

    }
    private val videoListener = object : VideoListener {

        override fun onVideoClick(view: View, video: Video) {
            openVideoViewer(video)
        }

    }
    private val documentListener =
        object : AttachmentListener {

            override fun onDocClick(view: View, document: Doc) {
                showDocMenu(view, document)
            }

        }

    /**
     * Sets up only when the view already exists; otherwise `onViewCreated` does it later by
     * reading `userVisible`.
     */
    override fun setUserVisibleHint(isUserVisible: Boolean) {
        super.setUserVisibleHint(isUserVisible)

        this.userVisible = isUserVisible

        if (isUserVisible && view != null)
            setupAdapter()
    }

    /**
     * Runs each time the fragment becomes visible. The adapter is created only once, the listeners
     * are reassigned on every call, and the RecyclerView gets the adapter and scroll listener only
     * while it has no adapter, so the scroll listener is not added twice.
     */
    private fun setupAdapter() {
        var newAdapter = false
        if (adapter == null) {
            adapter = FeedAdapter(Glide.with(this))
            newAdapter = true
        }

        val adapter = adapter as FeedAdapter

        adapter.adOffset = AdManager.getAdLimit()
        // The adapter holds these listeners only through weak references; the fields of this
        // fragment keep them reachable.
        adapter.actionListener = WeakReference(postListener)
        adapter.userListener = WeakReference(videoListener)
        adapter.photoListener = WeakReference(documentListener)
        adapter.donateClickListener = WeakReference(adsClickListener)
        adapter.groupListener = WeakReference(this)
        adapter.rateClickListener = WeakReference(reviewClickListener)

        if (playerRecyclerView?.adapter == null) {
            playerRecyclerView?.adapter = adapter
            playerRecyclerView?.addOnScrollListener(LoadMoreScrollListener(layoutManager))
        }

        // Only a newly created adapter loads its first page; an adapter that already existed keeps
        // its items.
        if (newAdapter)
            this.refresh()

        updateCurrentUser()
    }

    private fun updateCurrentUser() {
        val currentUser = APIManager.getCurrentUser()
        val adapter = adapter as FeedAdapter
        adapter.currentUser= currentUser
        // Only position 0 is rebound to show the new `currentUser`; an empty adapter is left
        // untouched.
        if (adapter.itemCount > 0) {
            adapter.notifyItemChanged(0)
        }
    }

    /**
     * Sizes are read on the UI thread, and the items are copied with `toList` before the thread
     * starts, so the worker iterates over a snapshot. For example, a 1080 px screen with 16 px
     * edge margins gives photoWidth 1048.
     */
    private fun prefetchPhotos() {
        val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val dm = resources.displayMetrics
        val photoMargins = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        val photoWidth = dm.widthPixels - photoMargins

        val posts = (adapter as? FeedAdapter)?.items?.toList() ?: emptyList()
        Thread {
            measurePhotos(this@RecommendFragment, posts, photoWidth, desiredPhotoHeight)
        }.start()
    }

    // Lays out the posts already in the adapter off the UI thread, then refreshes the list
    private fun measurePhotos(fragment: RecommendFragment, posts: List<Any>, photoWidth: Int, desiredPhotoHeight: Int) {
        val adapter = fragment.adapter as? FeedAdapter
        if (adapter != null) {
            val context = fragment.context
            if (context != null) {
                // Only `Post` items are laid out and other item types are skipped; a detached
                // fragment has no context, so layout is skipped but the refresh is still posted.
                for (item in posts) {
                    if (item is Post) {
                        item.layoutPostTreeInContext(context, photoWidth, desiredPhotoHeight)
                    }
                }
            }
            // With no activity, nothing is posted and the list is not refreshed.
            fragment.activity?.runOnUiThread {
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A purchase removes the ad slots, and otherwise the whole list is rebound; in both cases
        // the posts are laid out again.
        if (FeatureFlags.isPurchased()) {
            (adapter as? FeedAdapter)?.removeAdSlots()
        } else {
            adapter?.notifyDataSetChanged()
        }
        prefetchPhotos()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (userVisible && this.view != null)
            setupAdapter()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? FeedAdapter)?.glide = Glide.with(this)
    }

    override fun onStart() {
        super.onStart()
        // Because registration is tied to onStart and onStop, `onUpdatePurchases` is called only
        // while the fragment is started.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

    override fun getLayoutResId(): Int = R.layout.fragment_extended_scrollable_tab_under_card

    /**
     * Only scrolls back to the top and does not reload data.
     */
    override fun onRefresh() {
        (playerRecyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    @org.greenrobot.eventbus.Subscribe
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        // Both conditions must hold: the event type must be 1 and `FeatureFlags` must report a
        // purchase.
        if (event.type == 1 &&
                FeatureFlags.isPurchased()) {
            (adapter as? FeedAdapter)?.removeAdSlots()
        }
    }

    /**Source*/
    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        // A null `startFrom` asks for the first page and a non-empty one continues from that
        // cursor. An empty string stops paging: the callback fails with code -7 and no request is
        // sent.
        if (startFrom != null && startFrom.isEmpty()) {
            callback?.fail(
                    VKApiExecutionException(-7,
                            "RecommendFragment.willRefresh", false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY))
            return
        }

        // Uses the same width calculation as `prefetchPhotos`, so pages and the prefetch lay out
        // posts at the same size.
        val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val dm = resources.displayMetrics
        val photoMargins = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        val photoWidth = dm.widthPixels - photoMargins

        // Captured for `applyResult`, because inside the anonymous callback `this` refers to the
        // callback object.
        val self = this

        val callbackWrapper = object : VKApiCallback<VKApiGetNewsfeedResponse> {

            override fun success(post: VKApiGetNewsfeedResponse) {
                val adapter = adapter as? FeedAdapter
                // The ad offset is refreshed before processing; if the adapter is gone, the caller
                // gets a failure with code -5.
                adapter?.adOffset = AdManager.getAdLimit()
                if (adapter != null) {
                    Thread {
                        processResult(this@RecommendFragment, post,
                                photoWidth, desiredPhotoHeight,
                                startFrom, adapter, callback)
                    }.start()
                } else {
                    callback?.fail(VKApiExecutionException(-5,
                                    "RecommendFragment.willRefresh", false,
                                    "Произошла ошибка",
                                    Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
                Log.e("RecommendFragment", error.message ?: error.toString())
            }

            private fun processResult(fragment: RecommendFragment,
                                      post: VKApiGetNewsfeedResponse, photoWidth: Int,
                                      desiredPhotoHeight: Int,
                                      startFrom: String?, adapter: FeedAdapter,
                                      callback: VKApiCallback<in String>?) {
                // Layout runs on the worker thread; without a context the posts are added without
                // layout.
                val context = fragment.context
                if (context != null) {
                    for (item in post.items) {
                        item.layoutPostTreeInContext(context, photoWidth, desiredPhotoHeight)
                    }
                }
                // If the activity is gone, the result is never applied and `callback` is never
                // invoked.
                fragment.activity?.runOnUiThread {
                    applyResult(startFrom, adapter, post, callback, self)
                }
            }

            private fun applyResult(startFrom: String?, adapter: FeedAdapter,
                                    post: VKApiGetNewsfeedResponse, callback: VKApiCallback<in String>?,
                                    self: RecommendFragment) {
                // The first page (null cursor) replaces the list and later pages append to it.
                // `next_from` goes back through the callback as the next `startFrom`: for example,
                // null gives 20 fresh items, and the returned cursor then fetches the next 20.
                if (startFrom == null)
                    adapter.clearItems()
                adapter.items.addAll(post.items)
                callback?.success(post.next_from)

                self.loadAds()
            }
        }

        // Asks for 20 posts per page from the recommended feed.
        NewsfeedApi.getNewsfeed(
                count = 20, recommended = true,
                startFrom = startFrom,
                callback = callbackWrapper)
    }

    inner class LoadMoreScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {

        /**
         * Ignores page and count and hands off to `load(true)` from `PostFeedFragment`, which
         * drives the next `requestPage`.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    companion object
}
