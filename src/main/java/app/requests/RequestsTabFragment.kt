/*
 * Loads friend requests, incoming or outgoing depending on a boolean argument, into a paged user
 * list. Setup is lazy: setUserVisibleHint and onViewCreated both call setupList once the tab is
 * visible and has a view, so whichever of the two comes last does the work. setupList builds the
 * adapter and starts the first refresh, and requestPage then fetches 50 users per page and hands
 * back the next offset as a string.
 */
package app.requests

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.RefreshListFragment
import app.vk.api.FriendsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.User
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener

class RequestsTabFragment : RefreshListFragment<User>() {

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    private var outgoing = false
    private var userVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // "restore" glide
        adapter?.let { it as? CommonUserAdapter }?.setGlide(Glide.with(this))
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (isVisibleToUser && view != null)
            setupList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null)
            setupList()
    }

    private fun setupList() {
        arguments?.let {
            // The direction flag is read again on each call; if the key is missing, it keeps its
            // previous value, which starts as false.
            if (it.containsKey("FriendsRequestsFragment.out")) {
                outgoing = it.getBoolean("FriendsRequestsFragment.out")
            }
        }
        var refresh = false
        // The adapter is built only once: outgoing requests get remove mode and incoming ones get
        // add mode, and only a newly built adapter triggers refresh.
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            if (outgoing) {
                (adapter as CommonUserAdapter).setRemoveFriendMode(true)
                (adapter as CommonUserAdapter).setAddFriendMode(false)
            } else {
                (adapter as CommonUserAdapter).setRemoveFriendMode(false)
                (adapter as CommonUserAdapter).setAddFriendMode(true)
            }
            refresh = true
        }
        // Checking the view's adapter stops the scroll listener from being added twice when
        // setupList runs again for the same view.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter

            recyclerView?.addOnScrollListener(LoadMoreScrollListener(layoutManager))
        }
        if (refresh)
            refresh()
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // Once the end is reached, only a full reload with a null offset gets through, and further
        // pages fail with code -7.
        if (isEndReached && offset != null) {
            callback?.fail(
                    VKApiExecutionException(-7, "RequestsTabFragment.willRefresh", false,
                            "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        // Offsets are the decimal strings this method returns, so "50" gives start 50, and a null
        // offset starts at 0.
        val start = if (offset != null && adapter is CommonUserAdapter) offset.toInt() else 0
        FriendsApi.getFriendRequests(outgoing, start, 50, object : VKApiCallback<List<User>> {
            override fun success(result: List<User>) {
                isEndReached = false
                (adapter as? CommonUserAdapter)?.let {
                    if (result.isEmpty())
                        isEndReached = true
                    // A null offset means a fresh load, so the old items and both flag lists are
                    // cleared before adding.
                    if (offset == null) {
                        it.items.clear()
                        it.addedFlags.clear()
                        it.requestedFlags.clear()
                    }
                    it.items.addAll(result)
                    // One false entry per user in each flag list keeps both lists the same length
                    // as items and aligned by index.
                    result.forEach { _ ->
                        it.addedFlags.add(false)
                        it.requestedFlags.add(false)
                    }
                    // The next offset is start plus the page size, so start 50 reports "100".
                    callback?.success((start + 50).toString())
                } ?: callback?.fail(VKApiExecutionException(-5, "RequestsTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
            }

            override fun fail(error: VKApiExecutionException) {
                // After a failure, further pages are refused until a request with a null offset
                // succeeds.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * The layout manager is cast to LinearLayoutManager, so the list must use one; each load-more
     * event calls load(true).
     */
    private inner class LoadMoreScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }
}
