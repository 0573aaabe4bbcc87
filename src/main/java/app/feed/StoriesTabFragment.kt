/*
 * Shows stories as a grid: a StoryAdapter is filled from StoryCache and laid out by a
 * GridLayoutManager whose column count and item width come from screen and view measurements.
 * setupRecyclerView builds the adapter and layout once the fragment is both visible and has a
 * view, and whichever of setUserVisibleHint or onViewCreated comes second triggers it. Refreshes
 * come from onResume, from the StoryCache listener registered in onCreate and removed in
 * onDestroy, and from StoriesUpdatedEvent. Each refresh goes through requestPage, which rebuilds
 * the adapter items from the cache synchronously.
 */
package app.feed

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.data.StoryCache
import app.kontakt.extensions.showStory
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.StoryAdapter
import com.alsarex.kontakt.events.StoriesUpdatedEvent
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.utils.KList
import com.alsarex.kontakt.utils.StoryUploadHandler
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import java.lang.ref.WeakReference
import ui.callback.RefreshListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StoriesTabFragment : RefreshListFragment<Post>(), RefreshListener {
    /**
     * Holds the latest visibility hint so onViewCreated can still build the grid when the hint
     * arrived before the view existed.
     */
    private var visibleToUser: Boolean = false
    lateinit var storyUploadHandler: StoryUploadHandler
    private var updateListener: StoryCache.StoryCacheListener? = null

    /**
     * A non-empty cursor is never needed because the whole list comes from the cache. Only an
     * empty string fails with -7, while a null startFrom is treated as a first page. Without a
     * StoryAdapter the call fails with -5, otherwise items are rebuilt and success is reported at
     * once.
     */
    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        if (startFrom?.isEmpty() == true) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "StoriesTabFragment.willRefresh",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }

        if (adapter as? StoryAdapter == null) {
            callback?.fail(
                VKApiExecutionException(
                    -5,
                    "StoriesTabFragment.willRefresh",
                    false,
                    "Произошла ошибка",
                    Bundle.EMPTY
                )
            )
            return
        }

        populateStories(StoryCache.getStories())
        callback?.success("Success")
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser
        // When the view does not exist yet, onViewCreated performs this setup instead.
        if (visibleToUser && view != null) {
            setupRecyclerView()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (visibleToUser && this.view != null) {
            setupRecyclerView()
        }
    }

    /**
     * Rebinds the adapter's Glide to this fragment, since a retained instance keeps the same
     * adapter across view recreation.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val storyAdapter = adapter as? StoryAdapter
        storyAdapter?.glide = Glide.with(this)
    }

    override fun getLayoutResId() = R.layout.fragment_stories_tab_main

    /**
     * GridLayoutManager extends LinearLayoutManager, so this cast succeeds for the grid set up
     * below.
     */
    override fun onRefresh() {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    private val storyClickListener = object : StoryAdapter.StoryClickListener {
        override fun onStoryClick(view: View, story: Story, stories: KList<KList<Story>>) {
            parentFragmentManager.showStory(story, stories)
        }

        override fun onStoryLongClick(view: View, story: Story, stories: KList<KList<Story>>) {
        }
    }

    /**
     * The upload callback may run off the main thread, so the list refresh and opening the viewer
     * are posted to the UI thread.
     */
    private val addStoryClickListener = View.OnClickListener {
        storyUploadHandler.pickAndUpload { uploadedStory, allStories ->
            activity?.runOnUiThread {
                refresh()
                parentFragmentManager.showStory(uploadedStory, allStories)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the instance retained, onCreate and onDestroy run once per instance, so the cache
        // listener is added and removed exactly once.
        setRetainInstance(true)

        updateListener = object : StoryCache.StoryCacheListener {
            override fun onStoriesUpdated() {
                activity?.runOnUiThread {
                    refreshIfStarted()
                }
            }
        }
        StoryCache.getListeners().add(updateListener!!)
    }

    /**
     * Runs on the main thread and, like the cache listener, skips the refresh while the fragment
     * is below STARTED.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStoriesUpdated(ignored: StoriesUpdatedEvent) {
        refreshIfStarted()
    }

    /**
     * A refresh skipped here is made up by onResume, which always refreshes.
     */
    private fun refreshIfStarted() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            refresh()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        updateListener?.let {
            StoryCache.getListeners().remove(it)
        }
    }

        private fun setupRecyclerView() {
            // created stays true when an adapter already existed, so only a newly built adapter
            // triggers the refresh at the end. If context is null after the adapter is built, a
            // later call sees the adapter and does not refresh from here.
            var created = true
            if (adapter == null) {
                adapter = StoryAdapter(Glide.with(this))
                created = false
            }

            val context = context ?: return

            val adapter = adapter as StoryAdapter

            val horizontalMargin = resources.getDimensionPixelSize(R.dimen.stories_tab_horizontal_margin)
            val columnSpacing = resources.getDimensionPixelSize(R.dimen.story_grid_item_horizontal_margin)

            // Example: a 1080 px screen with 300 px items gives 3.6, truncated to 3 columns.
            val spanCount = computeSpanCount(resources)

            // Example: width 1080, margin 16 and spacing 8 with 3 columns gives (1080 − 32 − 16) /
            // 3 = 344.
            var itemWidth = computeItemWidth(
                    width = measureWidth(), spanCount = spanCount,
                    horizontalMargin = horizontalMargin, columnSpacing = columnSpacing
            )

            adapter.mode = itemWidth
            // The adapter holds only weak references, and these listeners stay alive because the
            // fragment keeps them in fields.
            adapter.storyListener = WeakReference(storyClickListener)
            adapter.refreshListener = WeakReference(this)
            adapter.addStoryListener = WeakReference(addStoryClickListener)

            val storyLayoutManager = GridLayoutManager(context, spanCount)
            // Reads the adapter's items on every call, so headers added by a later populateStories
            // are spanned correctly.
            storyLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val items = (this@StoriesTabFragment.adapter as? StoryAdapter)?.items
                    // Headers take the whole row; unknown positions do as well
                    return if (items != null && position in items.indices) {
                        if (items[position] is StoryAdapter.HeaderStory) spanCount else 1
                    } else {
                        spanCount
                    }
                }
            }

            recyclerView.layoutManager = storyLayoutManager

            // Attaches the adapter only once, so repeated setups do not reset the RecyclerView's
            // adapter.
            if (recyclerView.adapter == null) {
                recyclerView.adapter = adapter
            }

            if (!created){
                refresh()
            }
        }

    /**
     * Prefers measured widths, first the list and then the root view. Before layout both are 0, so
     * it falls back to the full window or display width, and to 0 without a context or
     * WindowManager.
     */
    private fun measureWidth(): Int {
        val rootView = view
        return if (recyclerView.width != 0) {
            recyclerView.width
        } else if (rootView != null && rootView.width != 0) {
            rootView.width
        } else {
            val context = context ?: return 0
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return 0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val metrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getRealMetrics(metrics)
                metrics.widthPixels
            } else {
                val bounds = wm.currentWindowMetrics.bounds
                bounds.width()
            }
        }
    }

    private fun computeItemWidth(width: Int, spanCount: Int, horizontalMargin: Int, columnSpacing: Int): Int {
        val usableWidth = width - (horizontalMargin * 2) - ((spanCount - 1) * columnSpacing)
        // Integer division drops the remainder. A width of 0 yields a negative value, because the
        // margins are still subtracted.
        return usableWidth / spanCount
    }

    private fun computeSpanCount(resources: Resources): Int {
        val screenWidth = resources.displayMetrics.widthPixels
        val itemWidthPx = resources.getDimension(R.dimen.story_grid_item_width)
        // Float division is truncated toward zero, so a partial column is never counted.
        return (screenWidth / itemWidthPx).toInt()
    }

    /**
     * Replaces all items in a fixed order: the current user's header, a blank Story, then each
     * group with an owner header followed by its stories. Example: [[mine1, mine2], [x1]] gives
     * Header(me), Story(), mine1, mine2, Header(x's owner), x1.
     */
    private fun populateStories(storyGroups: KList<KList<Story>>) {
        val adapter = adapter as? StoryAdapter ?: return
        adapter.storyGroups = storyGroups
        adapter.items.clear()
        adapter.items.add(StoryAdapter.HeaderStory(APIManager.getCurrentUser()))
        adapter.items.add(Story())

        // The current user's own group, if first, goes under the header added above
        val startsWithCurrent = storyGroups.isNotEmpty() &&
            storyGroups.first().isNotEmpty() &&
            storyGroups.first().first().owner_id == APIManager.getUserId()

        for ((i, storyArray) in storyGroups.withIndex()) {
            // The first group's header is skipped only when that group belongs to the current
            // user, because the header added above already covers it.
            if (!startsWithCurrent || i != 0) {
                adapter.items.add(StoryAdapter.HeaderStory(storyArray.first().owner))
            }
            for (story in storyArray) {
                adapter.items.add(story)
            }
        }
    }

    private companion object
}
