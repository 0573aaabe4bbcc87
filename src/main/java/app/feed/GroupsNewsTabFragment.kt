/*
 * Shows a paged feed of posts from groups inside a tab, backed by a FeedAdapter that is created
 * lazily once the tab is both visible and has a view. setupAdapter attaches the adapter and an
 * endless scroll listener, whose onLoadMore calls load(true) to request further pages. Each
 * request goes through requestPage to loadGroupsNewsfeed, which fetches 20 items, lays out the
 * posts on the IO dispatcher, and then, on the main scope, replaces or appends the adapter items
 * and returns next_from to the callback. EventBus handlers, registered only between onStart and
 * onStop, reset the paging state or remove ad slots.
 */
package app.feed

import app.adapter.ConversationAdapter
import app.data.AdManager
import api.APIManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.showAttachmentFragment
import billing.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ui.callback.AttachmentListener
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener
import ui.callback.VideoListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.util.PrefsHelper
import app.vk.api.NewsfeedApi
import app.vk.api.VkAccountApi
import java.lang.ref.WeakReference

class GroupsNewsTabFragment : PostFeedFragment(), RefreshListener {
    /**
     * Holds the last visibility hint. setupAdapter needs both this flag and a view, so whichever
     * of setUserVisibleHint or onViewCreated arrives second triggers it.
     */
    private var userVisible = false
    private var needsRefresh = false
    /**
     * Kept across view recreation; setupAdapter reuses it and only swaps in the new layout
     * manager.
     */
    private var scrollListener: EndlessScrollListener? = null

    /**
     * The hint can arrive before the view exists; in that case onViewCreated performs the setup
     * instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && view != null) {
            setupAdapter()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null) {
            setupAdapter()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? FeedAdapter)?.let {
            // The adapter can outlive the view, so its Glide request manager is rebound to this
            // fragment after a restore.
            it.glide = Glide.with(this)
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Cancelling the scope first stops pending layout coroutines from touching the adapter
        // after the fragment is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        needsRefresh = false
        // With the flag on, ad slots are removed from the adapter; otherwise the list is only
        // rebound as it is.
        if (FeatureFlags.isEnabled()) {
            (adapter as? FeedAdapter)?.removeAdSlots()
        } else {
            adapter?.notifyDataSetChanged()
        }
        val imageSide = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val metrics = resources.displayMetrics
        val avatarSide = resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        // Available post width is the screen width minus both edge margins; for example, 1080 px
        // with margins of 72 and 16 gives 992.
        val postWidth = metrics.widthPixels - avatarSide
        val feedAdapter = adapter as? FeedAdapter
        feedAdapter?.let {
            scope.launch {
                // A copy is taken so the IO-thread layout does not iterate a list that main-thread
                // appends could change.
                val posts = it.items.toList()
                async(Dispatchers.IO) {
                    // If the fragment is detached, layout is skipped, but the adapter is still
                    // notified afterwards.
                    val context = context ?: return@async
                    posts.forEach { item -> if (item is Post) item.layoutPostTreeInContext(context, postWidth, imageSide) }
                }.await()
                it.notifyDataSetChanged()
            }
        }
    }

    @Subscribe
    fun onUpdateIncognito(event: IncognitoChanged) {
        // Only turning incognito off resets the end flag, the load-failed flag and the scroll
        // counters, so paging can resume from the current list.
        if (!event.isTurnOn) {
            needsRefresh = false
            isEndReached = false
            (adapter as? ConversationAdapter)?.setLoadFailed(false)
            adapter?.notifyDataSetChanged()
            scrollListener?.resetState()
        }
    }

    @Subscribe
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        if (event.type == 1 && FeatureFlags.isEnabled()) {
            (adapter as? FeedAdapter)?.removeAdSlots()
        }
    }

    override fun getLayoutResId() = R.layout.fragment_extended_scrollable_tab_under_card

    /**
     * Only scrolls to the top; no reload is requested here.
     */
    override fun onRefresh() {
        (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        // An empty cursor is refused with code -7 and no network request, while null means the
        // first page.
        if (startFrom?.isEmpty() == true) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "GroupsNewsTabFragment.willRefresh",
                    false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY
                )
            )
            return
        }
        // A first-page request restarts the scroll listener's counters so they match the list that
        // is about to be replaced.
        if (startFrom == null) scrollListener?.resetState()
        // The page loads only while a context exists, but the current user is updated in either
        // case.
        context?.let { loadGroupsNewsfeed(this, startFrom, callback) }
        updateCurrentUser()
    }

    private fun setupAdapter() {
        // Records whether the adapter already existed, so that only a newly created adapter
        // triggers the initial refresh.
        var adapterAlreadySet = true
        if (adapter == null) {
            adapter = FeedAdapter(Glide.with(this))
            adapterAlreadySet = false
        }
        with(adapter as FeedAdapter) {
            adOffset = AdManager.getAdLimit()
            setShowIgnore(true)
            // The adapter holds listeners weakly; the fragment's own fields keep them alive for as
            // long as the fragment lives.
            donateClickListener = WeakReference(adsClickListener)
            actionListener = WeakReference(postActionListener)
            userListener = WeakReference(videoClickListener)
            photoListener = WeakReference(docClickListener)
            groupListener = WeakReference(this@GroupsNewsTabFragment)
            rateClickListener = WeakReference(reviewClickListener)
        }
        // Attaching only when the RecyclerView has no adapter stops repeated visibility hints from
        // adding duplicate scroll listeners.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            if (scrollListener == null) {
                scrollListener = PagingScrollListener(layoutManager)
            } else layoutManager?.let { scrollListener?.layoutManager = it }
            recyclerView?.addOnScrollListener(scrollListener!!)
        }
        if (!adapterAlreadySet) refresh()
    }

    private fun updateCurrentUser() {
        (APIManager.getCurrentUser())?.let { user ->
            (adapter as FeedAdapter).apply {
                currentUser = user
                // Only the first row is redrawn for the new user, and only when the list is not
                // empty.
                if (itemCount > 0) notifyItemChanged(0)
            }
        }
    }

    /**
     * The cast throws a ClassCastException if the layout manager is not a LinearLayoutManager.
     */
    private inner class PagingScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(
            startIndex: Int, itemsCount: Int,
            view: RecyclerView
        ) {
            // The index and count are ignored; the base fragment's load(true) decides which page
            // comes next.
            load(true)
        }
    }

    private val postActionListener = object : PhotosAdapter.OnPhotoClickListener { override fun onClick(view: View, post: Post?, message: Message?, comment: Comment?, type: Int, position: Int, photoUrl: String?) {
        showAttachmentFragment(type, position, photoUrl, post, fragmentManager = childFragmentManager)
    } }

    private val videoClickListener =
        object : VideoListener { override fun onVideoClick(view: View, video: Video) {
            openVideoViewer(video)
        } }

    private val docClickListener =
        object : AttachmentListener { override fun onDocClick(view: View, doc: Doc) {
            showDocMenu(view, doc)
        } }
    /**
     * Main-thread scope owned by the fragment and cancelled in onDestroy; the companion loader
     * launches into it through the fragment.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private val backgroundDispatcher = Dispatchers.IO

    companion object {
        // Loads the groups newsfeed page, lays out its posts off the main thread and appends them to the adapter.
        private fun loadGroupsNewsfeed(
            fragment: GroupsNewsTabFragment,
            startFrom: String?,
            callback: VKApiCallback<in String>?
        ) {
            val imageSide = fragment.resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val metrics = fragment.resources.displayMetrics
            val avatarSide = fragment.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + fragment.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            val postWidth = metrics.widthPixels - avatarSide
            // Requests 20 items per page from group sources, continuing from the given cursor.
            NewsfeedApi.getNewsfeed(
                20, sourceIds = "groups", startFrom = startFrom,
                callback = object : VKApiCallback<VKApiGetNewsfeedResponse> {

                    override fun success(response: VKApiGetNewsfeedResponse) {
                        val enabledInApp = fragment.context?.let { PrefsHelper.isEnabledInApp(it) } ?: false
                        // When the preference is enabled, the account is set offline after every
                        // successful page.
                        if (enabledInApp) VkAccountApi.setOffline()
                        val adapter = fragment.adapter as? FeedAdapter
                        // The ad offset is refreshed on every page so that new items use the
                        // current limit.
                        adapter?.adOffset = AdManager.getAdLimit()
                        if (adapter != null) {
                            fragment.scope.launch {
                                async(fragment.backgroundDispatcher) {
                                    val context = fragment.context ?: return@async
                                    response.items.forEach {
                                        it.layoutPostTreeInContext(context, postWidth, imageSide)
                                    }
                                }.await()
                                // Clearing happens after layout and on the main thread, so the old
                                // items stay visible until the first page is ready to replace
                                // them.
                                if (startFrom == null) adapter.clearItems()
                                adapter.items.addAll(response.items)
                                // next_from is handed back as the cursor for the next requestPage
                                // call, and ads are loaded after the items are added.
                                callback?.success(response.next_from)
                                fragment.loadAds()
                            }
                        } else {
                            // Without a FeedAdapter the response is dropped and the callback fails
                            // with code -5.
                            callback?.fail(
                                VKApiExecutionException(
                                    -5, "GroupsNewsTabFragment.willRefresh",
                                    false, "Произошла ошибка", Bundle.EMPTY
                                )
                            )
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        // The error is forwarded to the caller before it is logged.
                        callback?.fail(error)
                        Log.e("GroupsNewsTabFragment", error.message ?: error.toString())
                    }
                })
        }
    }
}
