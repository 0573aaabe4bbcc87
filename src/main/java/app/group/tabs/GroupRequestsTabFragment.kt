/*
 * Lists the pending join requests of a group, fetched fifty per call through
 * GroupsApi.getRequests. They are shown in a CommonUserAdapter, with each user wrapped as a
 * RequestGroupUser that carries the group id. Setup happens once the tab is visible and its view
 * exists, whichever of setUserVisibleHint or onViewCreated comes last. It reads the group
 * arguments, builds the adapter and the scroll listener, and refreshes. requestPage reads
 * startFrom as a numeric offset, and the scroll listener asks for further pages through
 * load(true).
 */
package app.group.tabs

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.vk.api.GroupsApi

import app.settings.RefreshListFragment

import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.RequestGroupUser
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import ui.callback.EndlessScrollListener

class GroupRequestsTabFragment : RefreshListFragment<Any>() {
    private var groupId = 0
    private var isAdmin = false
    private var adminLevel = 0
    /**
     * Set from setUserVisibleHint and checked in onViewCreated, so setup waits until the tab is
     * shown.
     */
    private var isVisible = false
    private var scrollListener: EndlessScrollListener? = null

    /**
     * Bundle keys that are absent keep the values from an earlier call.
     */
    private fun setupRecyclerView() {
        val arguments = arguments
        var hasRecyclerView = true
        if (arguments != null) {
            if (arguments.containsKey("group_id")) groupId = arguments.getInt("group_id")
            if (arguments.containsKey("is_admin")) isAdmin = arguments.getBoolean("is_admin", false)
            if (arguments.containsKey("admin_level")) adminLevel = arguments.getInt("admin_level", 0)
        }
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
        } else {
            hasRecyclerView = false
        }
        // The adapter and listener are attached only to a RecyclerView without an adapter, which
        // keeps the scroll listener from being registered twice when visibility changes.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            if (scrollListener == null) {
                scrollListener = GroupRequestsLoadMoreListener(this, layoutManager)
            } else {
                layoutManager?.let { scrollListener?.layoutManager = it }
            }
            scrollListener?.visibleThreshold = 10
            scrollListener?.let { recyclerView?.addOnScrollListener(it) }
        }
        // the first page is loaded only when the adapter has just been created
        if (hasRecyclerView) refresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isVisible = isVisibleToUser
        if (isVisibleToUser && view != null) setupRecyclerView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isVisible && this.view != null) setupRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // An adapter kept from an earlier call is bound again to a Glide request manager for this
        // fragment.
        if (adapter is CommonUserAdapter) (adapter as CommonUserAdapter).setGlide(Glide.with(this))
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_scrollable_tab_main
    }

    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        // A refresh, with null startFrom, is never blocked here; only follow-up pages are refused,
        // with code -7.
        if (isLoadingOrEnded() && startFrom != null) {
            if (callback != null) {
                callback.fail(VKApiExecutionException(-7,
                        "GroupRequestsTabFragment.willRefresh", false,
                        "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            }
            return
        }
        var start = 0
        // The offset is used as it is: startFrom "50" requests from 50, and a non-numeric value
        // makes toInt throw.
        if (startFrom != null && adapter is CommonUserAdapter) start = startFrom.toInt()
        GroupsApi.getRequests(groupId, start, 50, object : VKApiCallback<VKApiGetListUsersResponse> {
            override fun success(result: VKApiGetListUsersResponse) {
                isEndReached = false
                val adapter = adapter
                if (adapter is CommonUserAdapter) {
                    // Only an empty page marks the end; a short page leaves paging open.
                    if (result.items.size == 0) isEndReached = true
                    if (startFrom == null) {
                        adapter.items.clear()
                        adapter.addedFlags.clear()
                        adapter.requestedFlags.clear()
                    }
                    for (item in result.items) {
                        // Each row stores the group id with the user, next to two false flags that
                        // keep the three adapter lists the same length.
                        adapter.items.add(RequestGroupUser(item, groupId))
                        adapter.addedFlags.add(false)
                        adapter.requestedFlags.add(false)
                    }
                    // The returned offset always grows by 50, however many requests came back:
                    // start 50 gives "100".
                    callback?.success((start + 50).toString())
                } else {
                    callback?.fail(VKApiExecutionException(-5,
                            "GroupRequestsTabFragment.willRefresh",
                            false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failure sets the end flag before the error reaches the caller.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * The layout manager must be a non-null LinearLayoutManager, because the constructor casts to
     * it. onLoadMore ignores its arguments and calls load(true).
     */
    private class GroupRequestsLoadMoreListener(tab: GroupRequestsTabFragment, layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(

            layoutManager as LinearLayoutManager) {
        private val tab: GroupRequestsTabFragment

        init {
            this.tab = tab
        }

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            tab.load(true)
        }
    }

    companion object
}
