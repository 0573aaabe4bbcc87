/*
 * Fragment tab that lists people matching a query: friend matches first, then a paged global user
 * search. The base fragment drives it by calling requestPage with a null page on refresh and with
 * an offset string when scrolling loads more. The first page clears the list, adds friend matches
 * and then appends global results through searchUsers. Friend matches are filtered locally for the
 * signed-in user or fetched remotely for anyone else. Later pages only append global results.
 * State shared across these calls is the adapter's items, searchQuery, userId and the base class's
 * isEndReached flag.
 */
package search.fragments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.UserListAdapter
import app.data.FriendSectioner
import app.util.SectionItem
import app.vk.api.FriendsApi
import app.vk.api.VKUsers
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import kotlin.jvm.internal.Ref
import app.settings.BaseLifecycleFragment
import ui.callback.EndlessScrollListener

class FriendsSearchTabFragment : BaseLifecycleFragment<VKApiOwner>() {
    /**
     * Holds the last visibility hint; initList runs only while this is true and a view exists.
     */
    private var selected: Boolean = false
    /**
     * Stays 0 unless the arguments carry the user key. requestPage compares it with
     * APIManager.userId to choose between local filtering and a remote friend search.
     */
    private var userId: Int = 0
    /**
     * Never null, because updateStatus maps a null query to an empty string.
     */
    private var searchQuery: String = ""

    private fun initList() {
        bindViewLifecycle()

        arguments?.let {
            if (it.containsKey("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user")) {
                userId = it.getInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user")
            }
        }

        // Captured before the adapter is created, so refresh runs only on the first initList and
        // not each time the tab becomes visible again.
        val shouldLoad = adapter == null

        if (shouldLoad) {
            adapter = UserListAdapter(Glide.with(this))
        }

        // Prevents a second scroll listener from being attached when initList runs again for the
        // same view.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter as UserListAdapter
            recyclerView?.addOnScrollListener(object : EndlessScrollListener(layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    // Asks the base class for the next page, which reaches requestPage with a
                    // non-null page string.
                    load(true)
                }
            })
        }

        if (shouldLoad) {
            refresh()
        }
    }


    /**
     * The visibility hint and view creation can arrive in either order, so this method and
     * onViewCreated each check the other condition before building the list.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        selected = isVisibleToUser

        if (selected && view != null) {
            initList()
        }
    }

    /**
     * Ignores a query equal to the current one; any other query is stored and the list is
     * refreshed without force.
     */
    override fun showError(query: String) {
        if (searchQuery == query) return

        updateStatus(query, false)
    }

    override fun getParameters(): HashMap<String, String>
        = HashMap()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (selected && this.view != null) {
            initList()
        }
    }

    override fun getAttempts(): Int {
        return 0
    }

    /**
     * Points an adapter created earlier at this fragment's Glide instance; does nothing while no
     * adapter exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (adapter as? UserListAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_extended_scrollable_tab
    }

    /**
     * With a view present, force passes the query to lifecycleHelper and no force refreshes from
     * the first page. Without a view, only searchQuery changes.
     */
    override fun updateStatus(query: String?, force: Boolean) {
        searchQuery = query ?: ""

        view?.let {
            if (force) {
                lifecycleHelper.setQuery(searchQuery)
            } else {
                refresh()
            }
        }
    }

    override fun applyParameters(parameters: HashMap<String, String>) {
    }

    override fun requestPage(page: String?, callback: VKApiCallback<in String>?) {
        // Only paged requests are refused once the end is reached; a refresh with a null page
        // always proceeds, and a successful search clears the flag.
        if (isEndReached && page != null) {
            callback?.fail(VKApiExecutionException(
                    -7, "FriendsSearchTabFragment.willRefresh",
                    false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        // The mutable holder lets the callbacks below read the offset, which stays 0 on the first
        // page. A page must be a decimal string, as searchUsers reports, or toInt throws.
        val offset = Ref.IntRef()
        if (page != null && adapter is UserListAdapter) {
            offset.element = page.toInt()
        }

        // On the first page the list is rebuilt from scratch, with friend matches placed before
        // the global results.
        if (page == null) {
            val adapter = adapter as? UserListAdapter
            adapter?.items?.clear()

            if (userId == APIManager.userId) {
                adapter ?: return
                // The signed-in user's friends are filtered by name from FriendSectioner.friends
                // straight into the adapter's items, with no request.
                FriendSectioner.filterByName(searchQuery, adapter.items, FriendSectioner.friends)
                searchUsers(page, offset.element, callback)
            } else {
                // For another user, up to 1000 of their friends that match the query are fetched
                // first. A failed fetch still falls through to the global search, so global
                // results load either way.
                FriendsApi.searchFriends(searchQuery, userId, 1000, 0, object : VKApiCallback<VKApiGetListUsersResponse> {
                    override fun success(response: VKApiGetListUsersResponse) {
                        isEndReached = false
                        val users = response.items
                        if (users != null && adapter != null) {
                            adapter.items.clear()
                            // Replaces the items instead of appending to them, keeping the friend
                            // matches ahead of the global section.
                            adapter.items.addAll(users.toMutableList())
                            adapter.notifyDataSetChanged()
                        }
                        searchUsers(page, offset.element, callback)
                    }

                    override fun fail(error: VKApiExecutionException) {
                        searchUsers(page, offset.element, callback)
                    }
                })
            }
        } else {
            searchUsers(page, offset.element, callback)
        }
    }

    /**
     * Appends one page of 25 global users taken from offset, then reports offset + 25 as the next
     * page; offset 25, for example, reports "50".
     */
    private fun searchUsers(page: String?, offset: Int, callback: VKApiCallback<in String>?) {
        VKUsers.searchUsers(searchQuery, 0, offset, 25, callback = object : VKApiCallback<VKApiGetListUsersResponse> {
            override fun success(result: VKApiGetListUsersResponse) {
                isEndReached = false
                val items = result.items
                val listAdapter = adapter as? UserListAdapter
                if (listAdapter != null) {
                    if (items.size == 0) {
                        isEndReached = true
                    } else {
                        // The global header is added only for a non-empty first page, so it
                        // appears once, between the friend matches and the global users.
                        if (page == null) {
                            context?.let {
                                listAdapter.items.add(SectionItem(it.getString(R.string.search_global)))
                            }
                        }
                    }
                    listAdapter.items.addAll(items.toMutableList())
                    // stop paging after 1000 items
                    if (listAdapter.items.size >= 1000) {
                        isEndReached = true
                    }
                    callback?.success((offset + 25).toString())
                } else {
                    // Without a list adapter nothing is appended, and the callback fails instead
                    // of receiving a next page.
                    callback?.fail(VKApiExecutionException(
                            -5, "FriendsSearchTabFragment.willRefresh",
                            false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // Any failed request ends paging until a later successful search clears the flag.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    companion object
}
