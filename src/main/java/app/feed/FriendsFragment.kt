/*
 * Shows a paged feed of posts from friends and followed sources in a recycler list, fetched
 * through NewsfeedApi. setupAdapter builds the adapter once the fragment is both visible to the
 * user and has a view. requestPage drives paging: it hands the next_from cursor of each response
 * back to its caller, and refuses an empty cursor. Post layouts are measured on a background
 * dispatcher, and the adapter is then updated on the main thread. EventBus events, received only
 * between onStart and onStop, reset paging state or remove ad slots.
 */
package app.feed

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ConversationAdapter
import app.data.AdManager
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.isPrefsOptionEnabled
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.showAttachmentFragment
import app.util.DisplayUtils
import app.vk.api.NewsfeedApi
import app.vk.api.VkAccountApi
import api.APIManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.events.IncognitoChanged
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
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import billing.FeatureFlags
import ui.callback.AttachmentListener
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener
import ui.callback.VideoListener

class FriendsFragment : PostFeedFragment(), RefreshListener {
    override fun getLayoutResId() = R.layout.fragment_extended_scrollable_tab_under_card

    /**
     * Mirrors the last visibility hint; setupAdapter runs only when this is true and a view
     * exists, whichever of the two callbacks comes second.
     */
    private var userVisible = false
    /**
     * Cleared in onResume and when incognito is turned off.
     */
    private var refreshing = false
    /**
     * Created once in setupAdapter and kept afterwards; on later calls only its layoutManager is
     * replaced.
     */
    private var scrollListener: EndlessScrollListener? = null

    /**
     * Answers a refresh by jumping the list to its first item with no offset; does nothing if the
     * layout manager is not linear or there is no recycler.
     */
    override fun onRefresh() {
        (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    /**
     * startFrom is the paging cursor. An empty string is refused: the callback fails with code -7
     * and no request is made. The fetch is asynchronous, so updateCurrentUser runs before the new
     * page arrives.
     */
    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        if (startFrom != null && "" == startFrom) {
            callback?.fail(VKApiExecutionException(-7, "FriendsFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        } else if (startFrom == null) scrollListener?.resetState()
        loadFriendsFeed(startFrom, this, callback)
        updateCurrentUser()
    }

    /**
     * Bridges scrolling to paging: when the endless-scroll listener asks for more items, it calls
     * the fragment's load(true). The constructor casts to LinearLayoutManager, so any other
     * manager type throws.
     */
    internal inner class PagingScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        public override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    private fun setupAdapter() {
        // true when the adapter already existed before this call
        var adapterExisted = true
        // A new adapter is created only when none exists; an existing one keeps its items and is
        // just rewired below.
        if (adapter == null) {
            adapter = FeedAdapter(Glide.with(this))
            adapterExisted = false
        }
        val myAdapter = adapter as? FeedAdapter
        myAdapter?.setShowIgnore(true)
        // The adapter holds these listeners weakly, and the fragment's own fields keep them
        // reachable for as long as the fragment lives.
        myAdapter?.actionListener = WeakReference(postActionListener)
        myAdapter?.userListener = WeakReference(videoListener)
        myAdapter?.photoListener = WeakReference(documentListener)
        myAdapter?.donateClickListener = WeakReference(adsClickListener)
        myAdapter?.groupListener = WeakReference(this)
        myAdapter?.rateClickListener = WeakReference(reviewClickListener)
        myAdapter?.adOffset = AdManager.getAdLimit()
        if (myAdapter != null) context?.apply {
            val avatarSize = this.resources.getDimensionPixelSize(R.dimen.comment_avatar_size)
            val leftOutsideSize = resources.getDimensionPixelSize(R.dimen.left_edge_margin)
            val rightOutsideSize = resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            // With left 16, right 16 and avatar 40 px this gives 16*3 + 16*3 + 40 = 136, and
            // imageCornerRadius below gives 32.
            myAdapter.cardCornerRadius = leftOutsideSize * 3 + rightOutsideSize * 3 + avatarSize
            myAdapter.imageCornerRadius = leftOutsideSize + rightOutsideSize
            resources.displayMetrics?.let {
                // On a 1080 px wide screen, with the numbers above, cardSpacing is 1080 - 136 =
                // 944 and textSize is 1080 - 32 = 1048.
                myAdapter.cardSpacing = it.widthPixels - myAdapter.cardCornerRadius
                myAdapter.textSize = it.widthPixels - myAdapter.imageCornerRadius
                val outsideSize = leftOutsideSize + rightOutsideSize
                val statusbarHeight = DisplayUtils.getStatusBarHeight(this)
                val titleSize = this.getActionBarSize()
                val bottomNavHeight = DisplayUtils.getActionBarHeight(this)
                // Screen height minus the edge margins, status bar, action bar and the height from
                // getActionBarHeight, e.g. 2340 - (32 + 80 + 168 + 168) = 1892.
                myAdapter.titleSize = it.heightPixels - (outsideSize + statusbarHeight + titleSize + bottomNavHeight)
            }
        }
        // The adapter is attached only when the recycler has none, so the scroll listener is not
        // added a second time when setupAdapter runs from both the visibility and view callbacks.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = myAdapter
            if (scrollListener == null) {
                scrollListener = PagingScrollListener(layoutManager)
            } else {
                // A reused listener is given the current layout manager instead of the one it was
                // created with.
                layoutManager?.let { scrollListener?.layoutManager = it }
            }
            scrollListener?.let { recyclerView?.addOnScrollListener(it) }
        }
        // Only a freshly created adapter triggers a refresh; rewiring an existing one keeps its
        // loaded pages.
        if (!adapterExisted) refresh()
    }

    /**
     * Stores the current user from APIManager on the adapter and redraws the first row, skipping
     * the redraw when the list is empty.
     */
    private fun updateCurrentUser() {
        // adapter must already be a FeedPostAdapter here, because this cast is unchecked.
        with(adapter as FeedAdapter) {
            currentUser = APIManager.getCurrentUser()
            if (itemCount <= 0) return
            notifyItemChanged(0)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && view != null) setupAdapter()
    }

    override fun onResume() {
        super.onResume()
        refreshing = false

        // With the feature flag on, ad slots are removed; otherwise the whole list is just
        // redrawn.
        if (FeatureFlags.isEnabled) {
            (adapter as? FeedAdapter)?.removeAdSlots()
        } else {
            adapter?.notifyDataSetChanged()
        }
        (adapter as? FeedAdapter)?.apply {
            // Items are copied on the main thread before layout work moves to Dispatchers.Default,
            // so the background loop walks a snapshot. notifyDataSetChanged runs back on Main
            // after await.
            CoroutineScope(Dispatchers.Main).launch {
                val posts = items.toList()
                async(Dispatchers.Default) {
                    context?.let { context ->
                        val photoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
                        val displayMetrics = resources.displayMetrics
                        val leftOutsideSize = resources.getDimensionPixelSize(R.dimen.left_edge_margin)
                        val rightOutsideSize = resources.getDimensionPixelSize(R.dimen.right_edge_margin)
                        val outsideSize = leftOutsideSize + rightOutsideSize
                        // For a 1080 px width and 16 + 16 margins, photoWidth is 1048, which is
                        // also stored as textSize.
                        val photoWidth = displayMetrics.widthPixels - outsideSize
                        val statusbarHeight = DisplayUtils.getStatusBarHeight(context)
                        val titleSize = context.getActionBarSize()
                        val bottomNavHeight = DisplayUtils.getActionBarHeight(context)
                        imageCornerRadius = outsideSize
                        textSize = photoWidth
                        this@apply.titleSize = displayMetrics.heightPixels - (outsideSize + statusbarHeight + titleSize + bottomNavHeight)
                        // Only Post items are laid out; other item types in the snapshot are
                        // skipped.
                        posts.forEach { (it as? Post)?.layoutPostTreeInContext(context, photoWidth, photoHeight) }
                    }
                }.await()
                notifyDataSetChanged()
            }
        }
    }

    @Subscribe
    fun onUpdateIncognito(event: IncognitoChanged) {
        // Only switching incognito off does anything: the end flag, the load-failed marker and the
        // scroll listener state are cleared, so scrolling can request pages again.
        if (!event.isTurnOn) {
            refreshing = false
            isEndReached = false
            (adapter as? ConversationAdapter)?.setLoadFailed(false)
            adapter?.notifyDataSetChanged()
            scrollListener?.resetState()
        }
    }

    @Subscribe
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        // Acts only on events of type 1, and only while the feature flag is on.
        if (event.type == 1) {
            if (FeatureFlags.isEnabled) {
                (adapter as? FeedAdapter)?.removeAdSlots()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with unregister in onStop, so the @Subscribe handlers run only
        // while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers the case where the visibility hint arrived before the view existed.
        if (userVisible && this.view != null) setupAdapter()
    }

    /**
     * Binds a fresh Glide request manager to this fragment on the existing adapter.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? FeedAdapter)?.glide = Glide.with(this)
    }

    companion object {
        private val TAG = "FriendsFragment"

        /**
         * Lives in the companion, so it reaches the fragment only through the fragment parameter.
         * Requests 20 items with the filters friends and following, starting at startFrom, where
         * null means the first page.
         */
        private fun loadFriendsFeed(startFrom: String?, fragment: FriendsFragment, callback: VKApiCallback<in String>?) {
            NewsfeedApi.getNewsfeed(20, filters = "friends,following", startFrom = startFrom, callback = object : VKApiCallback<VKApiGetNewsfeedResponse> {
                override fun success(response: VKApiGetNewsfeedResponse) {
                    val barText = fragment.isPrefsOptionEnabled()

                    // When the option checked by isPrefsOptionEnabled is on, each successful page
                    // also calls VkAccountApi.setOffline.
                    if (barText) {
                        VkAccountApi.setOffline()
                    }
                    (fragment.adapter as? FeedAdapter)?.adOffset = AdManager.getAdLimit()
                    // If the adapter is missing or not a FeedAdapter, the caller gets an error
                    // with code -5, and the return leaves success without touching the list.
                    with(fragment.adapter as? FeedAdapter ?: run {
                        callback?.fail(
                                VKApiExecutionException(-5, "FriendsFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY)
                        )
                        return
                    }) {
                        // Layouts are measured off the main thread. If the fragment has no
                        // context, measuring is skipped, but the items are still added.
                        CoroutineScope(Dispatchers.Main).launch {
                            async(Dispatchers.Default) {
                                fragment.context?.let { context ->
                                    val photoHeight = fragment.resources.getDimensionPixelSize(R.dimen.desired_photo_height)
                                    val displayMetrics = fragment.resources.displayMetrics
                                    val outsideSize = fragment.resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                                            fragment.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
                                    val photoWidth = displayMetrics.widthPixels - outsideSize
                                    response.items.forEach { it.layoutPostTreeInContext(context, photoWidth, photoHeight) }
                                }
                            }.await()
                            // A first-page load replaces the list and later pages append to it.
                            // next_from goes back to the caller as the cursor for the following
                            // request.
                            if (startFrom == null) clearItems()
                            items.addAll(response.items)
                            callback?.success(response.next_from)
                            fragment.loadAds()
                        }
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    callback?.fail(error)
                    // The error is always forwarded; it is logged only while the fragment still
                    // has a context.
                    if (fragment.context != null)
                        Log.e(TAG, error.message
                                ?: error.toString())
                }
            })
        }
    }

    /**
     * Opens the attachment viewer for the tapped photo in the child fragment manager; view,
     * message and comment are not used.
     */
    private val postActionListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(view: View, post: Post?, message: Message?, comment: Comment?, postId: Int, photoIndex: Int, photoId: String?) {
            showAttachmentFragment(postId, photoIndex, photoId, post, fragmentManager = childFragmentManager)
        }
    }

    /**
     * Given to the adapter as its userListener; a video tap opens the video viewer.
     */
    private val videoListener = object : VideoListener {
        override fun onVideoClick(view: View, video: Video) {
            openVideoViewer(video)
        }
    }

    /**
     * Given to the adapter as its photoListener; a document tap shows the document menu for the
     * tapped view.
     */
    private val documentListener = object : AttachmentListener {
        override fun onDocClick(view: View, document: Doc) {
            showDocMenu(view, document)
        }
    }
}
