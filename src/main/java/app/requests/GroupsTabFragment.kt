package app.requests

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.GroupsHeaderAdapter
import app.data.AccountCountersCache
import app.kontakt.extensions.openGroupsAdmin
import app.kontakt.extensions.openSearchFriendsGroups
import app.kontakt.extensions.startFragmentActivity
import app.settings.RefreshListFragment
import app.util.AppUtils
import app.vk.api.GroupsApi
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupsInvitesActivity
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.vk.api.model.VKApiAccountCountersResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import menu.TabMenuHandler
import ui.callback.ButtonListener
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener
import java.lang.ref.WeakReference

/**
 * Communities of the user given by the "FriendsGroupsFragment.user" argument. The signed-in
 * user's own list has a header row: invitations and the communities that the user runs.
 */
class GroupsTabFragment : RefreshListFragment<Group>(), RefreshListener, TabMenuHandler, ButtonListener {

    private var userId: Int = 0
    private var userVisible = false

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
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
            if (userId == 0 && it.containsKey(FriendsTabFragment.ARG_USER))
                userId = it.getInt(FriendsTabFragment.ARG_USER)
        }
        var refresh = false
        if (adapter == null) {
            adapter = GroupsHeaderAdapter(Glide.with(this))
            refresh = true
        }
        (adapter as? GroupsHeaderAdapter)?.callbackRef = WeakReference(this)
        (adapter as? GroupsHeaderAdapter)?.showHeader = isOwnList()
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(LoadMoreScrollListener(layoutManager))
        }
        if (refresh)
            refresh()
    }

    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        if (isEndReached && query != null) {
            callback?.fail(
                    VKApiExecutionException(-7, "GroupsTabFragment.willRefresh", false,
                            "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        val offset = if (query != null && adapter is CommonUserAdapter) query.toInt() else 0
        GroupsApi.getGroups(if (userId != 0) userId else null, offset, 50, callback = object : VKApiCallback<VKApiGetGroupsResponse> {
            override fun success(result: VKApiGetGroupsResponse) {
                isEndReached = false
                (adapter as? CommonUserAdapter)?.let {
                    if (result.items.isEmpty())
                        isEndReached = true
                    if (query == null)
                        it.items.clear()
                    it.items.addAll(result.items)
                    callback?.success((offset + 50).toString())
                } ?: callback?.fail(VKApiExecutionException(-5, "GroupsTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
            }

            override fun fail(error: VKApiExecutionException) {
                isEndReached = true
                callback?.fail(error)
            }
        })
        if (query == null && isOwnList()) {
            refreshCounters()
            refreshAdminsCount()
        }
    }

    private fun isOwnList() = userId == 0 || userId == APIManager.getUserId()

    /**
     * The invitations badge shows the account's "groups" counter, read as FriendsTabFragment reads
     * its requests counter: from the cache while it is younger than 15 s, else from the server.
     */
    private fun refreshCounters() {
        val cached = AccountCountersCache.accountCounters
        if (cached != null && AccountCountersCache.lastUpdateTime != -1L &&
            !AppUtils.isOlderThanMillis(AccountCountersCache.lastUpdateTime, 1000 * 15)) {
            showInvitesCount(cached)
            return
        }
        VkAccountApi.getCounters(object : VKApiCallback<VKApiAccountCountersResponse> {
            override fun success(response: VKApiAccountCountersResponse) {
                AccountCountersCache.accountCounters = response
                AccountCountersCache.lastUpdateTime = System.currentTimeMillis()
                showInvitesCount(response)
            }

            override fun fail(error: VKApiExecutionException) {
                Log.e("GroupsTabFragment", error.message ?: error.toString())
            }
        })
    }

    private fun showInvitesCount(counters: VKApiAccountCountersResponse) {
        (adapter as? GroupsHeaderAdapter)?.apply {
            invitesCount = counters.groups
            if (itemCount > 0) notifyItemChanged(0)
        }
    }

    /** The admin row's badge: how many communities the account runs (groups.get with the admin filter). */
    private fun refreshAdminsCount() {
        GroupsApi.getGroups(count = 1, isAdmin = true, callback = object : VKApiCallback<VKApiGetGroupsResponse> {
            override fun success(result: VKApiGetGroupsResponse) {
                (adapter as? GroupsHeaderAdapter)?.apply {
                    adminsCount = result.count
                    if (itemCount > 0) notifyItemChanged(0)
                }
            }

            override fun fail(error: VKApiExecutionException) {
                Log.e("GroupsTabFragment", error.message ?: error.toString())
            }
        })
    }

    /** The header's admin row: the communities that the signed-in user runs. */
    override fun onPrimaryClick(view: View) {
        context?.openGroupsAdmin(APIManager.getUserId(), "admin")
    }

    /** The header's invitations row. */
    override fun onSecondaryClick(view: View) {
        startFragmentActivity(GroupsInvitesActivity::class.java)
    }

    override fun onRefresh() {
        (recyclerView2.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    override fun getMenuItemIds(): List<Int> {
        return listOf(R.id.action_search)
    }

    override fun onMenuItemClick(menuItemId: Int) {
        when (menuItemId) {
            R.id.action_search -> context?.openSearchFriendsGroups(1, userId)
        }
    }

    private inner class LoadMoreScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }
}
