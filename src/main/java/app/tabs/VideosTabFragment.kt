/*
 * Shows the videos of the owner whose id comes from the fragment arguments in a RecyclerView,
 * loading pages of 20 through VideoApi. Setup runs only once the tab is both visible and has a
 * view, which can happen in either order, so both setUserVisibleHint and onViewCreated call
 * setupAdapter. In requestPage a null offset refreshes from the start, and any other offset is the
 * string form of the next index, with the following offset handed back through the callback.
 * Scrolling near the end makes LoadMoreListener call load(true), and isEndReached gates further
 * page requests.
 */
package app.tabs

import api.APIManager
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.RefreshListFragment
import app.vk.api.VideoApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.VideoAdapter
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiExtendedVideosResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import menu.TabMenuHandler
import ui.callback.EndlessScrollListener

class VideosTabFragment : RefreshListFragment<Video>(), TabMenuHandler {

    /**
     * Requires the list's layout manager to be a LinearLayoutManager; page and count are ignored,
     * and each trigger just calls load(true) on the owning fragment.
     */
    internal class LoadMoreListener(fragment: VideosTabFragment, layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        private val fragment: VideosTabFragment = fragment

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            this.fragment.load(true)
        }
    }

    /**
     * Zero means not yet known; setupAdapter reads it from the arguments only while it is still
     * zero, so an id once set is not overwritten.
     */
    private var userId: Int = 0
    private var isVisibleToUser: Boolean = false
    private var isAdmin: Boolean = false

    /**
     * Runs each time the tab becomes visible with a view, so the adapter is created once and its
     * owner fields are refreshed on every call. The adapter and scroll listener are attached only
     * while the RecyclerView has no adapter, which keeps a second listener from being added. Only
     * a freshly created adapter triggers refresh().
     */
    private fun setupAdapter() {
        val args = arguments
        if (args != null) {
            if (userId == 0 && args.containsKey("FriendsGroupsFragment.user")) {
                userId = args.getInt("FriendsGroupsFragment.user")
            }
            if (args.containsKey("is_admin")) {
                isAdmin = args.getBoolean("is_admin")
            }
        }
        // A newly created adapter has no data yet, so the first page is loaded below.
        var adapterExisted = true
        if (adapter == null) {
            adapter = VideoAdapter(Glide.with(this))
            adapterExisted = false
        }
        val adapter = adapter as? VideoAdapter
        adapter?.groupListener = WeakReference(this)
        // For example, userId 5 with logged-in user 5 gives true, as does any id when is_admin was
        // passed as true.
        adapter?.owner = userId == APIManager.getUserId() || isAdmin
        adapter?.ownerId = userId
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            recyclerView?.addOnScrollListener(LoadMoreListener(this, layoutManager))
        }
        if (!adapterExisted) {
            refresh()
        }
    }

    /**
     * Covers the tab becoming visible after its view already exists.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        if (isVisibleToUser && view != null) {
            setupAdapter()
        }
    }

    /**
     * Covers the tab having been marked visible before its view was created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isVisibleToUser && this.view != null) {
            setupAdapter()
        }
    }

    /**
     * The adapter can outlive the view, so its Glide request manager is rebound to this fragment
     * after state restore.
     */
    override fun onViewStateRestored(bundle: Bundle?) {
        super.onViewStateRestored(bundle)
        val adapter = adapter as? VideoAdapter
        if (adapter != null) {
            adapter.glide = Glide.with(this)
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    /**
     * Example: offset "40" requests videos 40 to 59 and reports "60" as the next offset; a null
     * offset requests from 0, clears the list on success and reports "20".
     */
    public override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        val v = this
        // Once the end is reached, paging requests fail with code -7 without a network call, but a
        // refresh with a null offset still goes through.
        if (isEndReached && offset != null) {
            callback?.fail(VKApiExecutionException(-7, "VideosTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var off = 0
        if (offset != null) {
            val adapter = adapter
            // The offset is parsed only when the adapter is a VideoAdapter, otherwise paging
            // restarts at 0; toInt throws on a non-numeric string.
            if (adapter is VideoAdapter) off = offset.toInt()
        }
        VideoApi.getVideos(userId, off, 20, object : VKApiCallback<VKApiExtendedVideosResponse> {
            override fun success(result: VKApiExtendedVideosResponse) {
                // Each success clears the end flag first, and only an empty page sets it again, so
                // a short but non-empty page still allows one more request.
                isEndReached = false
                val items = result.items
                if (v.adapter != null) {
                    if (items.size == 0) {
                        isEndReached = true
                    }
                    val adapter = v.adapter as VideoAdapter
                    // Clearing only on refresh makes a null offset replace the list, while paged
                    // results are appended.
                    if (offset == null) {
                        adapter.items.clear()
                    }
                    adapter.items.addAll(items)
                    // The next offset always advances by 20, however many items came back.
                    callback?.success((off + 20).toString())
                } else {
                    // If the adapter is gone when the response arrives, nothing is stored and the
                    // caller gets code -5.
                    callback?.fail(VKApiExecutionException(-5, "VideosTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failure blocks further paging until a success resets the flag; because a
                // refresh ignores the flag, it is the way out.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    companion object
}
