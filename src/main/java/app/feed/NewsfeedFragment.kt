/*
 * Shows the main news feed: a header with stories and an upload-story button above pages of posts,
 * with more pages fetched as the user scrolls. requestPage uses the first-page call, which can
 * also return stories, when startFrom is null, and a cursor-based call otherwise. Both results go
 * through refreshNewsfeed to addNews, which drops malformed posts, lays them out on a background
 * thread and then adds them to the adapter on the main thread under a mutex. setupAdapter creates
 * the adapter once, wires its weakly held listeners and scroll paging, and starts the first
 * refresh. onResume lays every post out again, and between onStart and onStop the fragment
 * receives story, account, incognito and purchase events.
 */
package app.feed

import app.adapter.ConversationAdapter
import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import ui.callback.AttachmentListener
import ui.callback.ClickListener
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener
import ui.callback.VideoListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.HeadingFeedPostAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.adapter.StoryAdapter
import com.alsarex.kontakt.events.IncognitoChanged
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.alsarex.kontakt.events.StoriesUpdatedEvent
import com.alsarex.kontakt.events.UpdateAccountInfo
import com.alsarex.kontakt.fragment.PostFeedFragment
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.ExoPlayerRecyclerView
import com.alsarex.kontakt.utils.KList
import com.alsarex.kontakt.utils.StoryUploadHandler
import com.alsarex.kontakt.vk.api.model.KontactMainNewsfeedResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import billing.FeatureFlags
import app.data.AdManager
import app.data.StoryCache
import app.kontakt.extensions.isPrefsOptionEnabled
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.isStoriesInNewsfeedEnabled
import app.kontakt.extensions.showAttachmentFragment
import app.kontakt.extensions.showStory
import app.kontakt.extensions.startNewPostActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.vk.api.NewsfeedApi
import app.vk.api.VKStories
import app.vk.api.VkAccountApi
import java.lang.ref.WeakReference

class NewsfeedFragment : PostFeedFragment(), RefreshListener {
    /**
     * Serializes the page insert in addNews against the layout pass in makeCollage, so no page is
     * added while the existing posts are being laid out.
     */
    private val mutex = Mutex()
    /**
     * Created once and kept when the view is recreated, so only its layoutManager is swapped. It
     * is reset on every first-page request and when incognito is turned off.
     */
    private var scrollListener: EndlessScrollListener? = null
    /**
     * Latest value from setUserVisibleHint. onViewCreated reads it, so the adapter is set up by
     * whichever of "became visible" and "view created" happens last.
     */
    private var userVisible = false
    /**
     * Cleared on resume and when incognito is turned off.
     */
    private var pendingRefresh = false

    /**
     * Must be assigned before the upload-story button is clicked, otherwise onUploadStoryClick
     * throws UninitializedPropertyAccessException.
     */
    lateinit var storyUploadHandler: StoryUploadHandler

    /**
     * Job of the latest updateCollage pass. onPause cancels it so the layout pass does not run on
     * behind a paused fragment.
     */
    private var collageJob: Job? = null

    /**
     * Kept as a field because the adapter holds it only through a WeakReference; the fragment's
     * reference keeps it alive as long as the fragment lives.
     */
    private val storyListener = object : StoryAdapter.StoryClickListener {
        override fun onStoryClick(view: View, story: Story, stories: KList<KList<Story>>) {
            parentFragmentManager.showStory(story, stories)
        }

        override fun onStoryLongClick(view: View, story: Story, stories: KList<KList<Story>>) {
            showStoryMenu(view, story, stories)
        }
    }

    private val postListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(
            view: View,
            post: Post?,
            message: Message?,
            comment: Comment?,
            photoIndex: Int,
            conversationId: Int,
            chatTitle: String?
        ) {
            // Only the post, photo index and chat details are passed on; message and comment are
            // not used. The viewer opens in the child fragment manager.
            showAttachmentFragment(photoIndex, conversationId, chatTitle, post, fragmentManager = childFragmentManager)
        }
    }

    private val videoListener = object : VideoListener {
        override fun onVideoClick(view: View, video: Video) {
            openVideoViewer(video)
        }
    }

    private val addStoryListener = object : ClickListener {
        override fun onViewClick(v: View) {
            // Does nothing while the fragment is not attached to a context.
            context?.let {
                it.startNewPostActivity()
            }
        }
    }

    private val attachmentListener = object : AttachmentListener {
        override fun onDocClick(view: View, document: Doc) {
            showDocMenu(view, document)
        }
    }

    /**
     * Stored once as a field so the adapter's weak reference to it stays valid.
     */
    private val uploadStoryClickListener = View.OnClickListener { view -> onUploadStoryClick(view) }

    inner class LoadMoreScrollListener(layoutManager: LinearLayoutManager) :
        EndlessScrollListener(layoutManager) {
        /**
         * Every threshold hit calls load(true); the page number and item count are not used.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    /**
     * Does its filtering and layout on Dispatchers.IO, then switches to the main thread to change
     * the adapter and report nextFrom to the callback as the cursor for the next request.
     */
    private fun addNews(newsfeed: VKList<Post>, nextFrom: String, isRefreshPage: Boolean, callback: VKApiCallback<in String>?) {
        CoroutineScope(Dispatchers.IO).launch {
            // If the fragment is detached or the adapter has another type by the time this runs,
            // the page is dropped and the callback is never called.
            val activity = this@NewsfeedFragment.activity ?: return@launch
            val adapter = this@NewsfeedFragment.adapter as? HeadingFeedPostAdapter ?: return@launch

            val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val displayMetrics = resources.displayMetrics
            val photoHorizontalMargins =
                resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            // Example: a 1080 px wide screen with 16 px left and right margins gives a target
            // photo width of 1048 px.
            val desiredPhotoWidth = displayMetrics.widthPixels - photoHorizontalMargins
            // Find invalid data
            var invalidItemIndex =
                newsfeed.indexOfFirst { post -> post.post_id == 0 || post.from_id == 0 }
            // Rescans after each removal so every post with a zero post_id or from_id goes. For
            // example, ids 5, 0, 7, 0 become 5, 7 after two removals.
            while (invalidItemIndex != -1) {
                newsfeed.removeAt(invalidItemIndex)
                invalidItemIndex = newsfeed.indexOfFirst { post -> post.post_id == 0 || post.from_id == 0 }
            }
            // Update layouts
            newsfeed.forEach { post -> post.layoutPostTreeInContext(activity, desiredPhotoWidth, desiredPhotoHeight) }

            // Adapter items, isEndReached and the callback are changed only on the main thread.
            withContext(Dispatchers.Main) {
                mutex.withLock {
                    // A first-page result replaces all rows; later pages are appended to the rows
                    // already there.
                    if (isRefreshPage)
                        adapter.clearItems()
                    adapter.items.addAll(newsfeed)
                }
                // The cursor is reported only after the items are in the adapter, so the next page
                // request follows the rows it extends.
                // A page without a cursor is the last one; a first page that has one pages on again.
                isEndReached = nextFrom.isEmpty()
                callback?.success(nextFrom)
                loadAds()
            }
        }
    }

    /**
     * Compares the cached stories with the adapter's by content and pushes them only when they
     * differ. Long click is enabled only when the cache has no stories.
     */
    private fun refreshStoryList() {
        val adapter = this@NewsfeedFragment.adapter as? HeadingFeedPostAdapter ?: return
        val stories = StoryCache.getStories()
        val currentList = adapter.stories
        if (stories.toList() != currentList?.toList()) {
            adapter.updateStories(stories)
        }
        adapter.enableLongClick = stories.isNullOrEmpty()
    }

    /**
     * Common path for first and later pages. Later pages pass null stories and isRefreshPage
     * false.
     */
    private fun refreshNewsfeed(
        newsfeed: VKList<Post>?,
        nextFrom: String,
        isRefreshPage: Boolean,
        stories: KList<KList<Story>>?,
        callback: VKApiCallback<in String>?
    ) {
        // Marks the account offline first when the preference option is on.
        if (isPrefsOptionEnabled())
            VkAccountApi.setOffline()
        val adapter = adapter as? HeadingFeedPostAdapter
        // With no feed adapter yet, the callback fails with the same error as an empty page, so
        // the caller's paging is not left waiting.
        if (adapter == null) {
            callback?.fail(
                VKApiExecutionException(
                    -5,
                    "NewsfeedFragment.willRefresh",
                    false,
                    "Произошла ошибка",
                    Bundle.EMPTY
                )
            )
            return
        }
        // The ad offset is read again from AdManager on every page.
        adapter.adOffset = AdManager.getAdLimit()
        // A null or empty page is reported as a failure and nothing is added. Stories are still
        // handled below.
        if (newsfeed != null && !newsfeed.isEmpty()) {
            addNews(newsfeed, nextFrom, isRefreshPage, callback)
        } else
            callback?.fail(
                VKApiExecutionException(
                    -5,
                    "NewsfeedFragment.willRefresh",
                    false,
                    "Произошла ошибка",
                    Bundle.EMPTY
                )
            )
        // Only the first-page call returns stories, so long click changes only when a list came
        // back. An empty list enables long click and leaves StoryCache unchanged.
        val noStories = stories == null || stories.isEmpty()
        if (stories != null)
            adapter.enableLongClick = noStories
        if (!noStories)
            // Reached only when stories is non-null and non-empty, so the !! cannot fail.
            StoryCache.setStories(stories!!)
    }

    /**
     * Safe to call repeatedly. firstRun is taken before the adapter is created, so refresh runs
     * only for the call that creates it.
     */
    private fun setupAdapter() {
        val firstRun = adapter == null
        if (adapter == null) {
            adapter = HeadingFeedPostAdapter(Glide.with(this))
            (adapter as HeadingFeedPostAdapter)
                .rateClickListener = WeakReference(reviewClickListener)
        }
        bindAdapterListeners()
        // The scroll listener is added only while the RecyclerView has no adapter, so repeated
        // calls do not register it twice.
        if (playerRecyclerView.adapter == null) {
            playerRecyclerView.adapter = adapter
            if (scrollListener == null)
                scrollListener = LoadMoreScrollListener(layoutManager as LinearLayoutManager)
            else
                layoutManager?.let { scrollListener?.layoutManager = it }
            // The next page loads once the user is within 10 items of the end.
            scrollListener?.visibleThreshold = 10
            playerRecyclerView.addOnScrollListener(scrollListener!!)
        }
        if (firstRun)
            refresh()
    }

    /**
     * Runs on every setup call, because the adapter holds all of these listeners only through
     * WeakReferences.
     */
    private fun bindAdapterListeners() {
        (adapter as? HeadingFeedPostAdapter)?.apply {
            adOffset = AdManager.getAdLimit()
            setShowIgnore(true)
            donateClickListener = WeakReference(adsClickListener)
            actionListener = WeakReference(postListener)
            userListener = WeakReference(videoListener)
            actionListenerRef = WeakReference(addStoryListener)
            photoListener = WeakReference(attachmentListener)
            groupListener = WeakReference(this@NewsfeedFragment)
            storyListenerRef = WeakReference(storyListener)
            viewClickListenerRef = WeakReference(uploadStoryClickListener)
        }
    }

    /**
     * The header is position 0. It is redrawn only when the adapter has rows and the fragment is
     * attached.
     */
    private fun updateHeader() {
        val adapter = this@NewsfeedFragment.adapter as? HeadingFeedPostAdapter
        activity?.let {
            if (adapter != null) {
                adapter.showWhatsUp = true
                adapter.currentUser = APIManager.getCurrentUser()
                if (adapter.itemCount > 0)
                    // onUpdateAccount runs on the poster's thread, so the notify is moved onto the
                    // UI thread.
                    activity?.runOnUiThread {
                        notifyFirstItemChanged(adapter)
                    }
            }
        }
    }

    private fun notifyFirstItemChanged(adapter: HeadingFeedPostAdapter) {
        adapter.notifyItemChanged(0)
    }

    private fun onUploadStoryClick(view: View) {
        storyUploadHandler.pickAndUpload { newStory, stories ->
            onStoryUploaded(newStory, stories)
        }
    }

    /**
     * The upload callback may arrive off the main thread; refresh and fragment transactions need
     * the UI thread.
     */
    private fun onStoryUploaded(newStory: Story, stories: KList<KList<Story>>) {
        activity?.runOnUiThread {
            showUploadedStory(newStory, stories)
        }
    }

    private fun showUploadedStory(newStory: Story, stories: KList<KList<Story>>) {
        // Reloads the first page, so the feed header shows the new story, before the story viewer
        // opens.
        refresh()
        parentFragmentManager.showStory(newStory, stories)
    }

    /**
     * Only the disable item has an action. True is returned for every item, so every click counts
     * as handled.
     */
    private fun onStoryMenuItemClick(story: Story, view: View, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.disable -> {
                VKStories.banOwner(
                    listOf(story.owner_id),
                    object : APIManager.ActionCallback() {
                        override fun onError(exception: VKApiExecutionException?) {
                            super.onError(exception)
                            context?.let { ctx ->
                                Toast.makeText(ctx, exception?.message ?: ctx.getString(
                                    R.string.an_error_occurred
                                ), Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onSuccess() {
                            // After the ban succeeds, the owner's stories are removed from the
                            // adapter locally without a reload.
                            hideSourceStories(story.owner_id)
                            context?.let { ctx ->
                                Toast.makeText(
                                    ctx,
                                    view.context.getString(R.string.stories_banned_source),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
            }
        }
        return true
    }

    /**
     * Weak references let the coroutine run without keeping a destroyed activity, adapter or
     * player in memory. The pass is cancelled from onPause.
     */
    private fun updateCollage(
        activityRef: WeakReference<Activity?>,
        adapterRef: WeakReference<HeadingFeedPostAdapter?>,
        playerRef: WeakReference<ExoPlayerRecyclerView?>,
        desiredPhotoWidth: Int,
        desiredPhotoHeight: Int
    ) {
        collageJob = CoroutineScope(Dispatchers.Main).launch {
            val activity = activityRef.get()
            val adapter = adapterRef.get()
            if (adapter != null && activity != null) {
                refreshStoryList()
                // A snapshot, so the background layout loop works on a fixed list while
                // adapter.items may still change.
                val items = adapter.items.toList()
                withContext(Dispatchers.IO) {
                    makeCollage(desiredPhotoWidth, desiredPhotoHeight, items, activity)
                }
            }
            // Runs even when the references were cleared, using whichever adapter is still
            // reachable, then sets up the player again.
            adapter?.notifyDataSetChanged()
            playerRef.get()?.setupPlayer()
        }
    }

    /**
     * Holds the mutex for the whole pass, so a page arriving in addNews waits until every current
     * post is laid out.
     */
    private suspend fun makeCollage(
        desiredPhotoWidth: Int,
        desiredPhotoHeight: Int,
        items: List<Any?>,
        activity: Activity
    ) {
        mutex.withLock {
            items.forEach { item ->
                if (item is Post) {
                    item.layoutPostTreeInContext(activity, desiredPhotoWidth, desiredPhotoHeight)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels only the layout job; page requests already sent still complete.
        collageJob?.cancel()
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so events arrive only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        pendingRefresh = false
        // With the flag on, ad slots are removed from the feed; otherwise the list is simply
        // rebound.
        if (FeatureFlags.isEnabled()) {
            (adapter as? FeedAdapter)?.removeAdSlots()
        } else {
            adapter?.notifyDataSetChanged()
        }
        val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val displayMetrics = resources.displayMetrics
        val photoHorizontalMargins =
            resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        // Same width calculation as addNews, so posts are laid out again for the current screen
        // size on every resume.
        val desiredPhotoWidth = displayMetrics.widthPixels - photoHorizontalMargins

        updateCollage(
            WeakReference(activity),
            WeakReference(adapter as? HeadingFeedPostAdapter),
            WeakReference(this.playerRecyclerView),
            desiredPhotoWidth,
            desiredPhotoHeight
        )
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        // A view is required because setupAdapter touches playerRecyclerView.
        if (isVisibleToUser && view != null)
            setupAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null)
            setupAdapter()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? HeadingFeedPostAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_extended_scrollable_tab_under_card
    }

    override fun onRefresh() {
        (playerRecyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    fun hideSourceStories(sourceId: Int) {
        val adapter = adapter as? HeadingFeedPostAdapter
        adapter?.removeOwnerStories(sourceId)
    }

    /**
     * Delivered on the main thread, so the adapter can be changed and notified directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStoriesUpdated(event: StoriesUpdatedEvent) {
        val adapter = adapter as? HeadingFeedPostAdapter ?: return
        adapter.updateStories(StoryCache.getStories())
        adapter.enableLongClick = adapter.stories.let { it == null || it.isEmpty() }
        adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun onUpdateAccount(event: UpdateAccountInfo) {
        updateHeader()
    }

    @Subscribe
    fun onUpdateIncognito(event: IncognitoChanged) {
        // Only turning incognito off has an effect: the end flag, failure state and paging state
        // are reset so scrolling can load again.
        if (!event.isTurnOn) {
            pendingRefresh = false
            isEndReached = false
            (adapter as? ConversationAdapter)?.setLoadFailed(false)
            adapter?.notifyDataSetChanged()
            scrollListener?.resetState()
        }
    }

    @Subscribe
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        // Ads are removed only for purchase events of type 1, and only while the feature flag is
        // on.
        if (event.type == 1 && FeatureFlags.isEnabled()) {
            (adapter as? FeedAdapter)?.removeAdSlots()
        }
    }

    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        // Once the end is reached, next-page requests fail at once with the "no more data" error.
        // A first-page request (null cursor) always goes through.
        if (isEndReached && startFrom != null) {
            val error = VKApiExecutionException(
                -7,
                "NewsfeedFragment.willRefresh",
                false,
                "Данные уже загружаются или больше нет данных.",
                Bundle.EMPTY
            )
            callback?.fail(error)
            return
        }

        // A first-page request resets paging, asks for 20 posts, and asks for stories only if they
        // are enabled for this context.
        if (startFrom == null) {
            scrollListener?.resetState()
            NewsfeedApi.getMainNewsfeed(
                context?.let { it.isStoriesInNewsfeedEnabled() } == true,
                startFrom,
                20,
                object : VKApiCallback<KontactMainNewsfeedResponse> {
                    override fun success(result: KontactMainNewsfeedResponse) {
                        val items = result.wall?.items
                        // A missing cursor becomes an empty string, which addNews treats as the
                        // last page.
                        val nextFrom = result.wall?.next_from ?: ""
                        val stories = result.stories?.items

                        refreshNewsfeed(items, nextFrom, true, stories, callback)
                        updateHeader()
                    }

                    override fun fail(error: VKApiExecutionException) {
                        callback?.fail(error)
                        context?.let {
                            Toast.makeText(
                                it,
                                error.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // The header is updated after a failure too, so it shows the current user
                        // even when no posts loaded.
                        updateHeader()
                    }
                })
        } else {
            // Later pages ask for 20 posts from the cursor and return no stories.
            NewsfeedApi.getNewsfeed(
                20,
                startFrom = startFrom,
                callback = object : VKApiCallback<VKApiGetNewsfeedResponse> {
                    override fun success(result: VKApiGetNewsfeedResponse) {
                        val items = result.items
                        val nextFrom = result.next_from
                        refreshNewsfeed(items, nextFrom, false, null, callback)
                    }

                    override fun fail(error: VKApiExecutionException) {
                        callback?.fail(error)
                        context?.let {
                            Toast.makeText(
                                it,
                                error.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
        }
    }

    fun showStoryMenu(view: View, story: Story, stories: KList<KList<Story>>) {
        // The menu appears only for stories owned by other users; a long click on the user's own
        // story does nothing.
        if (story.owner_id != APIManager.getUserId()) {
            val popupMenu = PopupMenu(view.context, view)
            popupMenu.inflate(R.menu.stories_more_menu)
            popupMenu.setOnMenuItemClickListener {
                onStoryMenuItemClick(story, view, it)
            }
            popupMenu.show()
        }
    }

    companion object

}
