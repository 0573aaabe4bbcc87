/*
 * A photo-only news feed tab that loads pages from NewsfeedApi with photos = true into a
 * FeedAdapter and appends more as the user scrolls. setupAdapter runs once the fragment is both
 * visible and has a view. It creates the adapter if needed, wires listeners through weak
 * references and attaches an InfiniteScrollListener that calls load(true). requestPage fetches a
 * page and lays out each post on the IO dispatcher. Back on the main thread it clears the list for
 * a first page, appends the results and passes next_from to the caller's callback. EventBus events
 * arrive only between onStart and onStop; uiScope is cancelled in onDestroy.
 */
package app.feed

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.ConversationAdapter
import billing.FeatureFlags
import app.data.AdManager
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.showAttachmentFragment
import app.util.AppUtils
import app.util.PrefsHelper
import app.vk.api.NewsfeedApi
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.events.IncognitoChanged
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.alsarex.kontakt.fragment.PostFeedFragment
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.lang.ref.WeakReference
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener

class PhotosFragment : PostFeedFragment(), RefreshListener {

    companion object

    /**
     * Last value given to setUserVisibleHint; onViewCreated reads it so setup still happens when
     * the hint arrives before the view exists.
     */
    private var visibleToUser = false
    private var refreshFeed = false
    /**
     * Kept across setupAdapter calls: an existing listener is re-pointed at the current layout
     * manager instead of being recreated, and requestPage resets it for a first page.
     */
    private var scrollListener: EndlessScrollListener? = null

    @Subscribe
    fun onUpdateIncognito(event: IncognitoChanged) {
        // Only turning incognito off resets paging: clearing isEndReached and the load-failed
        // flag, then resetting the scroll listener, lets endless scrolling request pages again.
        if (!event.isTurnOn) {
            refreshFeed = false
            isEndReached = false
            (adapter as? ConversationAdapter)?.setLoadFailed(false)
            adapter?.notifyDataSetChanged()
            scrollListener?.resetState()
        }
    }

    @Subscribe
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        val type = event.type
        // Only purchase events of type 1 are handled, and ad slots are removed only while
        // FeatureFlags.isEnabled.
        if (type == 1) {
            if (FeatureFlags.isEnabled)
                (adapter as? FeedAdapter)?.removeAdSlots()
        }
    }

    /**
     * Adapter listeners are held weakly, so this property is what keeps the click listener alive;
     * taps pass the post and indexes to the attachment viewer in the child fragment manager.
     */
    private val itemClickListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(
            view: View,
            post: Post?,
            message: Message?,
            comment: Comment?,
            attachmentIndex: Int,
            photoIndex: Int,
            captions: String?
        ) {
            showAttachmentFragment(
                attachmentIndex,
                photoIndex,
                captions,
                post,
                fragmentManager = childFragmentManager
            )
        }
    }

    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val coroutineContext: CoroutineDispatcher = Dispatchers.Main
    private val ioContext: CoroutineDispatcher = Dispatchers.IO

    /**
     * The adapter is created only when null, and only that creation triggers refresh(); listeners
     * and adOffset are reapplied on every call. The scroll listener is added only while the
     * recycler has no adapter, so repeated calls from onViewCreated and setUserVisibleHint do not
     * stack duplicate listeners.
     */
    private fun setupAdapter() {
        var shouldCallRefresh = false
        if (adapter == null) {
            adapter = FeedAdapter(
                Glide.with(this)
            )
            shouldCallRefresh = true
        }
        (adapter as FeedAdapter).let {
            it.adOffset = AdManager.getAdLimit()
            it.setShowIgnore(true)
            it.actionListener = WeakReference(itemClickListener)
            it.donateClickListener = WeakReference(adsClickListener)
            it.groupListener = WeakReference(this)
            it.rateClickListener = WeakReference(reviewClickListener)
            if (playerRecyclerView?.adapter == null) {
                playerRecyclerView?.setAdapter(it)
                if (scrollListener == null) {
                    // InfiniteScrollListener casts the layout manager to LinearLayoutManager, so a
                    // null or different layout manager throws here.
                    scrollListener = InfiniteScrollListener(layoutManager)
                } else {
                    layoutManager?.let { lm -> scrollListener?.layoutManager = lm }
                }
                // Non-null here because the branch above either assigned it or kept the earlier
                // instance.
                playerRecyclerView?.addOnScrollListener(scrollListener!!)
            }
        }
        if (shouldCallRefresh) {
            refresh()
        }
    }

    /**
     * Returns true when the fragment has no context; otherwise returns the
     * PrefsHelper.isEnabledInApp setting.
     */
    private fun isNetworkAvailable(): Boolean {
        var networkAvailable = true
        context?.let {
            networkAvailable = PrefsHelper.isEnabledInApp(it)
        }
        return networkAvailable
    }

    /**
     * Requires the adapter to already be a FeedAdapter; only position 0 is rebound, and an empty
     * list gets no notification.
     */
    private fun updateAdapterUser() {
        val currentUser = APIManager.getCurrentUser()
        (adapter as FeedAdapter).let {
            it.currentUser = currentUser
            if (it.itemCount > 0) {
                it.notifyItemChanged(0)
            }
        }
    }

    inner class InfiniteScrollListener(lm: RecyclerView.LayoutManager?) : EndlessScrollListener(lm as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }

    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_extended_scrollable_tab_under_card
    }

    /**
     * Only scrolls back to the top with zero offset; no data is reloaded here.
     */
    override fun onRefresh() {
        val gridLayoutManager = playerRecyclerView?.layoutManager as? LinearLayoutManager
        gridLayoutManager?.scrollToPositionWithOffset(0, 0)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Visibility and view can arrive in either order; whichever of this method and
        // setUserVisibleHint sees both conditions true performs setup.
        if (visibleToUser && this.view != null) {
            setupAdapter()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.visibleToUser = isVisibleToUser
        if (isVisibleToUser && this.view != null) {
            setupAdapter()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? FeedAdapter)?.let {
            it.glide = (
                Glide.with(
                    this
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        refreshFeed = false
        if (FeatureFlags.isEnabled) {
            (adapter as? FeedAdapter)?.removeAdSlots()
        } else {
            adapter?.notifyDataSetChanged()
        }
        // Layout width is the screen minus both edge margins, e.g. 1080 px with 16 px on each side
        // gives 1048, used with photoHeight for every post.
        val photoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val metrics = resources.displayMetrics
        val leftRightMargin = resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        val screenWidth = metrics.widthPixels - leftRightMargin
        uiScope.launch {
            // toList copies the items on the main thread, so the IO loop iterates a fixed list
            // while requestPage may append to the live one.
            val snapshot = (adapter as? FeedAdapter)?.items?.toList()
            val jobDrawContext = async(ioContext) {
                context?.also { c ->
                    snapshot?.let {
                        for (item in it) {
                            (item as? Post)?.let { p ->
                                p.layoutPostTreeInContext(
                                    c,
                                    screenWidth,
                                    photoHeight
                                )
                            }
                        }
                    }
                }
            }
            // Awaiting before notifyDataSetChanged makes the rebind use the finished layouts.
            jobDrawContext.await()
            (adapter as? FeedAdapter)?.notifyDataSetChanged()
        }
        // Paired with destroy in onPause, so the player exists only while resumed.
        playerRecyclerView?.setupPlayer()
    }

    override fun onPause() {
        super.onPause()
        playerRecyclerView?.destroy()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Cancelled before super so pending layout coroutines stop touching the adapter once the
        // fragment is destroyed.
        uiScope.cancel()
        super.onDestroy()
    }

    override fun requestPage(userPos: String?, callback: VKApiCallback<in String>?) {
        // A non-null but empty cursor fails at once with code -7; null means a first page, and any
        // other value continues from that position.
        if (userPos != null && TextUtils.isEmpty(userPos)) {
            callback?.fail(VKApiExecutionException(
                -7,
                "PhotosFragment.willRefresh",
                false,
                "Данные уже загружаются или больше нет данных.",
                Bundle.EMPTY)
            )
        } else {
            // Append the next page of data into the adapter
            if (userPos == null) {
                scrollListener?.resetState()
            }

            // First-page and next-page layouts use a 130 dp height here, while onResume relayouts
            // with desired_photo_height.
            val maxSize = AppUtils.dpToPx(context!!, 130f)
            val metrics = resources.displayMetrics
            val leftRightMargin = resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            val screenWidth = metrics.widthPixels - leftRightMargin

            // Asks for 20 items with photos only, starting from userPos, or from the start when it
            // is null.
            NewsfeedApi.getNewsfeed(20,
                photos = true, startFrom = userPos,
                callback = object : VKApiCallback<VKApiGetNewsfeedResponse> {
                    override fun success(result: VKApiGetNewsfeedResponse) {
                        // After each successful page, setOffline is called whenever
                        // isNetworkAvailable returns true.
                        if (isNetworkAvailable()) {
                            VkAccountApi.setOffline()
                        }

                        val adapter = adapter as? FeedAdapter
                        adapter?.adOffset = AdManager.getAdLimit()
                        // Without a FeedAdapter the caller gets a failure with code -5 instead of
                        // data.
                        if (adapter != null) {
                            uiScope.launch {
                                val jobDrawContext = async(ioContext) {
                                    context?.also {
                                        for (item in result.items) {
                                            item.layoutPostTreeInContext(it, screenWidth, maxSize)
                                        }
                                    }
                                }
                                jobDrawContext.await()

                                // The clear happens after layout finishes and right before addAll,
                                // so a first page replaces the list in one main-thread step.
                                if (userPos == null) {
                                    adapter.clearItems() // forced list reset
                                }
                                adapter.items.addAll(result.items)
                                // The caller receives result.next_from, the cursor for the
                                // following request.
                                callback?.success(result.next_from)
                            }
                        } else {
                            callback?.fail(VKApiExecutionException(-5, "PhotosFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                        }
                    }

                    // The error reaches the caller before logging; the toast is skipped once the
                    // fragment is detached.
                    override fun fail(error: VKApiExecutionException) {
                        callback?.fail(error)
                        Log.e("PhotosFragment", error.message ?: error.toString())
                        context?.also {
                            Toast.makeText(it, error.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )

            // Runs right after the request is sent, before any response arrives, on every call
            // that gets past the empty-cursor check.
            updateAdapterUser()
        }
    }

}
