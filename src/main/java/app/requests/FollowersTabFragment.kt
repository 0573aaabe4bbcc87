/*
 * Shows a paged list of followers, loading 50 users per request through VKUsers.getFollowers. The
 * list is set up only once the fragment is visible and has a view, whichever comes last, and the
 * first setup creates the adapter and starts a refresh. requestPage gets the next offset as a
 * string that the previous page passed to its callback; a null query means a fresh first page that
 * replaces the items.
 */
package app.requests

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.RefreshListFragment
import app.vk.api.VKUsers
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import menu.TabMenuHandler
import ui.callback.EndlessScrollListener

/**
 * Followers of the user given by the "FriendsGroupsFragment.user" argument; without it, of the
 * signed-in user.
 */
class FollowersTabFragment : RefreshListFragment<User>(), TabMenuHandler {

    /**
     * 0 until setupList reads the argument. It is read only while still 0, so a later call keeps
     * the first id.
     */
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
        // Both this and onViewCreated call setupList, so the list appears whichever of the two
        // happens last.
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
        // Only a newly created adapter triggers the refresh; an existing adapter is reattached
        // without reloading.
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            refresh = true
        }
        // The scroll listener is added only together with the adapter, so repeated setups do not
        // stack listeners.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(LoadMoreScrollListener(layoutManager))
        }
        if (refresh)
            refresh()
    }

    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        // A page request after the end fails at once with code -7, while a refresh, which has a
        // null query, still goes through.
        if (isEndReached && query != null) {
            callback?.fail(
                    VKApiExecutionException(-7, "FollowersTabFragment.willRefresh", false,
                            "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        // For example, the first page's callback passes "50", so the next request sends query "50"
        // and loads from offset 50.
        val offset = if (query != null && adapter is CommonUserAdapter) query.toInt() else 0
        VKUsers.getFollowers(userId, offset, 50, object : VKApiCallback<VKApiGetListUsersResponse> {
            override fun success(result: VKApiGetListUsersResponse) {
                // The end flag is cleared on every success and set again only when a page comes
                // back empty.
                isEndReached = false
                (adapter as? CommonUserAdapter)?.let {
                    if (result.items.isEmpty())
                        isEndReached = true
                    // A refresh clears the old items before adding the new page; later pages
                    // append.
                    if (query == null)
                        it.items.clear()
                    it.items.addAll(result.items)
                    // The next offset is always the current one plus 50, even when fewer users
                    // came back.
                    callback?.success((offset + 50).toString())
                } ?: callback?.fail(VKApiExecutionException(-5, "FollowersTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
            }

            override fun fail(error: VKApiExecutionException) {
                // After a failure, further page loads stop until a refresh succeeds and clears the
                // flag.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * The cast requires a LinearLayoutManager and throws for any other layout manager.
     */
    private inner class LoadMoreScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // The page and item count passed in are not used here.
            load(true)
        }
    }
}
