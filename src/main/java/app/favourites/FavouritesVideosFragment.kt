/*
 * Shows the user's favourite videos as a paged list in a VideoAdapter. setupAdapter runs once the
 * fragment is visible and has a view, from whichever of setUserVisibleHint or onViewCreated comes
 * second. requestPage fetches 25 items per page on the IO dispatcher, then changes the adapter's
 * list and reports the next offset on the main thread. A scroll listener asks for more pages
 * through load(true). FavoriteListener removes a video from the list when its favourite action
 * reports an error.
 */
package app.favourites

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.RefreshListFragment
import app.vk.api.VKFave
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.VideoAdapter
import com.alsarex.kontakt.model.FavouriteObject
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiGetFavesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.EndlessScrollListener
import ui.callback.Result
import ui.callback.ResultCallback
import java.lang.ref.WeakReference

class FavouritesVideosFragment : RefreshListFragment<Any>() {

    companion object

    /**
     * Keeps the latest visibility hint, so onViewCreated can set up the adapter if the hint
     * arrived before the view existed.
     */
    private var visibleToUser = false
    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.visibleToUser = isVisibleToUser

        // The view must exist because setupAdapter touches recyclerView.
        if (this.visibleToUser && view != null) {
            setupAdapter()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (this.visibleToUser && this.view != null) {
            setupAdapter()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Retain the Glide instance
        (adapter as? VideoAdapter)?.glide = Glide.with(this)
    }

    override fun requestPage(
        nextOffset: String?,
        callback: VKApiCallback<in String>?
    ) {
        // After a page came back empty, requests for a next page fail at once, while a refresh
        // (null offset) still goes through.
        if (isEndReached && nextOffset != null) {
            callback?.fail(VKApiExecutionException(-7, "FavouritesLikedVideosFragment.willRefreshOrLoadNextPageWithNextItem", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var offset = 0
        // nextOffset is the string the previous page passed to callback.success, such as "25"
        // after the first page, and must parse as an Int.
        if (nextOffset != null) {
            when (adapter) {
                is VideoAdapter -> {
                    offset = nextOffset.toInt()
                }
            }
        }

        // The network call runs off the main thread, and every adapter or callback change switches
        // back to Dispatchers.Main.
        CoroutineScope(Dispatchers.IO).launch {
            val result = VKFave.getVideoFaves(
                offset,
                25,
                true,
                0,
                "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
            )
            // A failed fetch is logged and then reported with the same exception as the
            // end-reached case.
            if (result is Result.Failure) {
                Log.e("FavesVideosFragment", (result as Result.Failure).error)
                withContext(Dispatchers.Main) {
                    callback?.fail(
                        VKApiExecutionException(
                            -7,
                            "FavouritesVideosFragment.willRefreshOrLoadNextPageWithNextItem",
                            false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                        )
                    )
                }
                return@launch
            }

            val adapter = (adapter as? VideoAdapter)
            if (adapter == null) {
                withContext(Dispatchers.Main) {
                    callback?.fail(
                        VKApiExecutionException(
                            -7,
                            "FavouritesVideosFragment.willRefreshOrLoadNextPageWithNextItem",
                            false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                        )
                    )
                }
                return@launch
            }

            val faves = (result as Result.Success<VKApiGetFavesResponse>).result
            val items: MutableList<Video> = mutableListOf()
            // Each favourite's obj is cast straight to Video.
            for (it: FavouriteObject in faves.items) {
                val item: Video = it.obj as Video
                items.add(item)
            }

            // An empty page marks the end, so later non-null offsets are rejected by the check at
            // the top.
            isEndReached = items.size == 0

            withContext(Dispatchers.Main) {
                // A null offset means a refresh, so old items are cleared before the new page is
                // added.
                if (nextOffset == null) {
                    adapter?.items?.clear()
                }
                adapter?.items?.addAll(items)
                // The next offset is always offset + 25, whatever the page size; offset 50 gives
                // "75".
                callback?.success((offset + 25).toString())
            }

        }

    }

    private fun setupAdapter () {
        // Only a newly created adapter triggers refresh(), so an adapter that is reused keeps its
        // items.
        var adapterExists = false

        if (adapter == null) {
            val glide = Glide.with(this)
            val videoAdapter = VideoAdapter(glide)
            // The adapter gets only a weak reference, and the favoriteListener field keeps the
            // listener alive for the fragment's lifetime.
            videoAdapter.contentListener = WeakReference(favoriteListener)
            this.adapter = videoAdapter
        } else {
            adapterExists = true
        }

        // Attaching only when the RecyclerView has no adapter keeps a second pagination listener
        // from being added on a later visibility change.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = this.adapter
            recyclerView.addOnScrollListener(PaginationListener(layoutManager))
        }

        if (!adapterExists) {
            refresh()
        }

    }

    private val favoriteListener: FavoriteListener = FavoriteListener()

    private inner class FavoriteListener: ResultCallback {
        override fun onSuccess(obj: Any?) {
            (obj as? Video)?.isFavorite = true
        }

        // Clears the favourite flag, then removes the video by its equality index and notifies the
        // adapter, doing nothing if it is no longer listed.
        override fun onError(obj: Any?) {
            val adapter = adapter as? VideoAdapter ?: return
            val it = obj as? Video ?: return
            it.isFavorite = false
            val indexOf = adapter.items.indexOf(it)
            if (indexOf != -1) {
                adapter.items.removeAt(indexOf)
                adapter.notifyItemRemoved(indexOf)
            }
        }
    }

    /**
     * The layout manager must be a non-null LinearLayoutManager, or this cast throws.
     */
    private inner class PaginationListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }

    }

}
