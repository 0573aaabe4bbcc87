/*
 * Shows the user's favourite videos in a paged list, set up only once the tab is both visible and
 * has a view. setUserVisibleHint and onViewCreated lead to setupAdapter. setupAdapter creates the
 * VideoAdapter, attaches it with an endless-scroll listener once, and starts the first refresh.
 * requestPage asks VKFave for 25 videos at a time and writes them into the adapter's items
 * straight from the callback, passing the next offset back as a string. The inherited isEndReached
 * flag blocks further pages after an empty page or a failed request.
 */
package app.favourites

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.RefreshListFragment
import app.vk.api.VKFave
import com.alsarex.kontakt.adapter.VideoAdapter
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiExtendedGetFaveVideosResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener

class FavouritesLikedVideosFragment : RefreshListFragment<Any>() {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_scrollable_tab_main
    }

    /**
     * Holds the last hint, so onViewCreated can complete a setup that was put off while there was
     * no view.
     */
    private var userVisible = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (isVisibleToUser && view != null) {
            setupAdapter()
        }
    }

    /**
     * The recycler check makes the adapter attach and the scroll listener get added only once per
     * recycler, so repeated visibility changes do not stack listeners.
     */
    private fun setupAdapter() {
        var isNeedLoadData = false
        if (this.adapter == null) {
            this.adapter = VideoAdapter(Glide.with(this@FavouritesLikedVideosFragment))
            isNeedLoadData = true
        }
        if (this.recyclerView.adapter == null) {
            this.recyclerView.adapter = this.adapter
            this.recyclerView.addOnScrollListener(VideosScrollListener(this, layoutManager))
        }
        // Loads only when the adapter was just created, so items survive later visibility changes.
        if (isNeedLoadData)
            refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null)
            setupAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An adapter that already exists gets its Glide handle bound again to this fragment's
        // lifecycle.
        if (this.adapter is VideoAdapter)
            (this.adapter as VideoAdapter).glide = Glide.with(this)
    }

    /**
     * For example, a null offset requests 0 and the callback gets "25"; "25" requests 25 and the
     * callback gets "50".
     */
    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        var shouldBeLoading = true
        // A refresh with a null offset always proceeds; only next-page requests are refused after
        // the end.
        if (isEndReached && offset != null) {
            shouldBeLoading = false
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "FavouritesLikedVideosFragment.willRefreshOrLoadNextPageWithNextItem",
                    false,
                    "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.",
                    Bundle.EMPTY
                )
            )
        }
        if (shouldBeLoading) {
            var offsetIndex = 0
            if (offset != null && this.adapter != null && this.adapter is VideoAdapter)
                // The offset must be a decimal integer string; toInt throws otherwise.
                offsetIndex = offset.toInt()
            VKFave.getVideos(
                offsetIndex,
                25,
                object : VKApiCallback<VKApiExtendedGetFaveVideosResponse> {

                    override fun success(result: VKApiExtendedGetFaveVideosResponse) {
                        // Cleared on success, so a refresh can turn paging back on after an
                        // earlier end or failure.
                        isEndReached = false
                        val items = result.items
                        val videoAdapter = adapter as? VideoAdapter
                        if (videoAdapter != null) {
                            // An empty page marks the end but is still reported as a success.
                            if (items.size == 0)
                                isEndReached = true
                            if (offset == null)
                                videoAdapter.items.clear()
                            videoAdapter.items.addAll(items)
                            // The next offset adds 25 to the requested offset, whatever number of
                            // videos came back.
                            callback?.success((offsetIndex + 25).toString())
                        } else {
                            // With no VideoAdapter the caller gets a failure with the same -7 code
                            // and message as the end-of-data case.
                            callback?.fail(
                                VKApiExecutionException(
                                    -7,
                                    "FavouritesLikedVideosFragment.willRefreshOrLoadNextPageWithNextItem",
                                    false,
                                    "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.",
                                    Bundle.EMPTY
                                )
                            )
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        // A failure also marks the end, so later next-page requests fail at once
                        // until a refresh with a null offset succeeds and clears the flag.
                        isEndReached = true
                        callback?.fail(
                            error
                        )
                    }
                }
            )
        }
    }

    /**
     * Its onLoadMore calls the fragment's inherited load(true); the cast throws unless the layout
     * manager is a LinearLayoutManager.
     */
    class VideosScrollListener(private val fragment: FavouritesLikedVideosFragment, layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            fragment.load(true)
        }
    }

    companion object
}
