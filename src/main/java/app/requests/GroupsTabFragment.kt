package app.requests

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.openSearchFriendsGroups
import app.settings.RefreshListFragment
import app.vk.api.GroupsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import menu.TabMenuHandler
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener

/**
 * Communities of the user given by the "FriendsGroupsFragment.user" argument.
 */
class GroupsTabFragment : RefreshListFragment<Group>(), RefreshListener, TabMenuHandler {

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
            adapter = CommonUserAdapter(Glide.with(this))
            refresh = true
        }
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
