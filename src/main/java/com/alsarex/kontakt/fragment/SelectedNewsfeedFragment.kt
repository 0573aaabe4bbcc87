/*
 * Shows a news feed limited to the source ids passed in the arguments, under a toolbar titled with
 * the passed name. requestPage asks NewsfeedApi for 20 posts from a cursor. It lays the posts out
 * on an IO coroutine, then on the main thread replaces or extends the adapter's items and reports
 * the next cursor to the caller. PagingScrollListener asks for the next page when the list is
 * scrolled near its end. The adapter survives view recreation; only a newly made adapter triggers
 * refresh. onStart lays out the already loaded posts again on a background thread and then redraws
 * the list.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.NavigationUtils
import app.util.PrefsHelper
import app.vk.api.NewsfeedApi
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.EndlessScrollListener

class SelectedNewsfeedFragment : PostFeedFragment() {
    /**
     * Read from the arguments; while it is null or empty, requestPage fails every request.
     */
    private var ids: String? = null
    private var name: String? = null

    lateinit var mToolbar: Toolbar

    override fun getLayoutResId(): Int {
        return R.layout.fragment_selected_newsfeed
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Kept because both onViewCreated and onStart recolor it.
        mToolbar = view.findViewById(R.id.toolbar) as Toolbar
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing key leaves the current value unchanged.
        arguments?.let {
            if (it.containsKey("SelectedNewsFeedActivity.ids")) {
                ids = it.getString("SelectedNewsFeedActivity.ids")
            }
            if (it.containsKey("SelectedNewsFeedActivity.name")) {
                name = it.getString("SelectedNewsFeedActivity.name")
            }
        }

        (activity as? AppCompatActivity).let {
            it?.setSupportActionBar(mToolbar)
            it?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it?.supportActionBar?.setHomeButtonEnabled(true)
            // An empty name leaves the action bar's default title in place.
            name?.let { name -> if(name.isNotEmpty()) it?.supportActionBar?.setTitle(name) }
        }

        context?.let { context ->
            val toolbarColor = NavigationUtils.getToolbarColor(context)
            mToolbar.setBackgroundColor(toolbarColor)
        }

        // A freshly created adapter is filled by a refresh below
        var isNewAdapter = false
        // An adapter left from an earlier view is reused so that loaded posts survive. A new one
        // gets the native ads before any posts arrive.
        val adapter = adapter as FeedAdapter? ?: run {
            val adapter = run {
                val glide = Glide.with(this)
                FeedAdapter(glide)
            }
            getNativeAds().forEach {
                adapter.addAd(it)
            }
            this.adapter = adapter
            isNewAdapter = true
            adapter
        }

        // The adapter holds these weakly, and the private fields below keep them alive as long as
        // this fragment.
        adapter.actionListener = WeakReference(adapterListener)
        adapter.userListener = WeakReference(videoListener)
        adapter.photoListener = WeakReference(documentListener)
        adapter.donateClickListener = WeakReference(adsClickListener)
        adapter.rateClickListener = WeakReference(reviewClickListener)
        adapter.setShowIgnore(true)

        // When the recycler already has an adapter it already has a scroll listener, so none is
        // added twice.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(PagingScrollListener(layoutManager))
        }
        // A reused adapter already holds its items, so no reload is done.
        if (isNewAdapter) {
            refresh()
        }
    }

    private val adapterListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(
            view: android.view.View,
            post: com.alsarex.kontakt.model.Post?,
            message: com.alsarex.kontakt.model.Message?,
            comment: com.alsarex.kontakt.model.Comment?,
            index: Int,
            previewSize: Int,
            previewUrl: String?
        ) {
            NavigationUtils.showAttachmentFragment(index, previewSize, previewUrl, post, message, comment, childFragmentManager)
        }
    }

    private val videoListener = object : ui.callback.VideoListener {
        override fun onVideoClick(v: android.view.View, video: com.alsarex.kontakt.model.Video) {
            NavigationUtils.openVideoViewer(this@SelectedNewsfeedFragment, video)
        }
    }

    private val documentListener = object : ui.callback.AttachmentListener {
        override fun onDocClick(v: android.view.View, doc: com.alsarex.kontakt.model.Doc) {
            showDocMenu(v, doc)
        }
    }

    /**
     * Returns the PrefsHelper setting for this context, or false when the fragment is detached.
     */
    private fun checkConnection(): Boolean {
        return context?.let { context -> PrefsHelper.isEnabledInApp(context) } ?: false
    }

    override fun onActivityCreated(savedInstanceState: android.os.Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? FeedAdapter)?.let { feedAdapter ->
            val glide = com.bumptech.glide.Glide.with(this)
            // The adapter's Glide request manager is rebound to this fragment's lifecycle.
            feedAdapter.glide = glide
        }
    }

    override fun onStart() {
        super.onStart()
        context?.let { context ->
            val toolbarColor = NavigationUtils.getToolbarColor(context)
            mToolbar.setBackgroundColor(toolbarColor)
        }
        // Posts already in the adapter are laid out again for the current screen width.
        preloadPhotos()
    }

    inner class PagingScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {

        /**
        Initiate loading the next page
         */
        override fun onLoadMore(current_page: Int, itemsCount: Int, view: RecyclerView) {
            // Always asks for the next page; requestPage decides from the cursor whether one
            // exists.
            load(true)
        }
    }

    private fun preloadPhotos() {
        val displayMetrics = resources.displayMetrics
        val desiredHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val delta = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        // For example, a 1080 px wide screen with 16 px margins on each side gives 1080 - 32 =
        // 1048 px.
        val desiredWidth = displayMetrics.widthPixels - delta
        val fragment = this
        // toList takes a copy, so the background thread iterates a snapshot while the main thread
        // may change items.
        val posts = (adapter as? FeedAdapter)?.items?.toList() ?: emptyList()

        // A plain thread not tied to the lifecycle; preloadPostPhotos reads the fragment's adapter
        // and context only when it runs.
        val myThread = Thread(Runnable {
            preloadPostPhotos(fragment, posts, desiredWidth, desiredHeight)
        })
        myThread.start()
    }

    override fun requestPage(
        nextFrom: String?,
        b: VKApiCallback<in String>?
    ) {
        // Fails the caller with code -3 without any network call.
        if (ids.isNullOrEmpty()) {
            b?.fail(
                VKApiExecutionException(
                    -3,
                    "SelectedNewsfeedFragment",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            );
            return;
        }
        // An empty cursor: the last page came without next_from, so there is no page after it.
        if (nextFrom?.isEmpty() == true) {
            b?.fail(VKApiExecutionException(-7, "SelectedNewsfeedFragment", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        val desiredHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val delta = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        val desiredWidth = resources.displayMetrics.widthPixels - delta
        // Asks for 20 posts per page; a null startFrom requests the first page.
        NewsfeedApi.getNewsfeed(
            20,
            sourceIds = ids,
            startFrom = nextFrom,
            callback = object : VKApiCallback<VKApiGetNewsfeedResponse> {
                override fun success(response: VKApiGetNewsfeedResponse) {
                    // When that setting is on, the account is marked online after each successful
                    // page.
                    if (checkConnection()) {
                        VkAccountApi.setOnline(null)
                    }

                    (adapter as? FeedAdapter)?.let { adapter ->
                        CoroutineScope(Dispatchers.IO).launch {
                            context?.let { context ->
                                response.items.forEach { post ->
                                    post?.let {
                                        NavigationUtils.layoutPostTreeInContext(
                                            it,
                                            context,
                                            desiredWidth,
                                            desiredHeight
                                        )
                                    }
                                }
                            }
                            // Items are changed only on the main thread. A null cursor means a
                            // first page or a refresh, so the old items are dropped: after two
                            // pages, a refresh replaces 40 posts with the new 20.
                            withContext(Dispatchers.Main) {
                                if (nextFrom == null) {
                                    adapter.items.clear()
                                }
                                adapter.items.addAll(response.items)
                                // The returned next_from becomes the nextFrom of the following
                                // request.
                                b?.success(response.next_from)
                                // Runs on every page once the list holds more than 10 items; a
                                // first page of 20 already qualifies.
                                if (adapter.items.size > 10) loadAds()
                            }
                        }
                    } ?: run {
                        // Reached when the adapter is not a FeedAdapter; the caller gets code -5
                        // and nothing is added.
                        b?.fail(
                            VKApiExecutionException(
                                -5,
                                "SelectedNewsfeedFragment",
                                false,
                                "Произошла ошибка",
                                Bundle.EMPTY
                            )
                        )
                    }
                }

                // The caller is told first; the log and toast follow only while attached, and the
                // toast falls back to a generic message when the error has none.
                override fun fail(error: VKApiExecutionException) {
                    b?.fail(error)
                    context?.let { context ->
                        Log.e(
                            "SelectedNewsfeedF",
                            error.message ?: error.toString()
                        )
                        Toast.makeText(
                            context,
                            error.message ?: getContext()?.getString(R.string.an_error_occurred),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        )
    }
    companion object {
        /**
         * Runs on the background thread and lays out the posts in place. The redraw is posted to
         * the UI thread, because adapter notifications must run there, and is skipped when there
         * is no activity.
         */
        private fun preloadPostPhotos(fragment: SelectedNewsfeedFragment, posts: List<Any>, desiredWidth: Int, desiredHeight: Int) {
            (fragment.adapter as? FeedAdapter)?.let { adapter ->
                fragment.context?.let { context ->
                    posts.forEach { item ->
                        if (item is Post) {
                            NavigationUtils.layoutPostTreeInContext(
                                item, context,
                                desiredWidth, desiredHeight
                            )
                        }
                    }
                }
                fragment.activity?.runOnUiThread {
                    notifyAdapter(adapter)
                }
            }
        }

        /**
         * Redraws the whole list, since the size of any post may have changed.
         */
        private fun notifyAdapter(adapter: FeedAdapter) {
            adapter.notifyDataSetChanged()
        }
    }
}
