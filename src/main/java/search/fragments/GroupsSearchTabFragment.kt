/*
 * Fragment tab that lists groups matching a query: the owner's groups filtered by name on the
 * first page, followed by a paged global group search. The owner's groups are cached before
 * filtering, so later queries can filter again without another fetch. The signed-in user's groups
 * go in the shared GroupSearch store, while another user's groups go in this fragment's groups
 * list, with groupsCached marking that list as filled. The base class calls requestPage with a
 * null page on refresh and with the offset string reported by searchGroups when scrolling.
 * isEndReached gates those scroll requests, and the list is built only once the tab is both
 * visible and has a view.
 */
package search.fragments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.UserListAdapter
import app.data.GroupSearch
import app.util.SectionItem
import app.vk.api.GroupsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList
import kotlin.jvm.internal.Ref
import app.settings.BaseLifecycleFragment
import ui.callback.EndlessScrollListener

class GroupsSearchTabFragment : BaseLifecycleFragment<VKApiOwner>() {
    private var selected: Boolean = false
    /**
     * Set once another user's groups have been fetched into groups and never reset, so that list
     * is reused for every later query in this fragment.
     */
    private var groupsCached = false
    /**
     * Groups of a user other than the signed-in one; the signed-in user's groups are kept in
     * GroupSearch instead.
     */
    private val groups = VKList<Group>()
    /**
     * Stays 0 unless the arguments carry the user key, and decides which cache and fetch path
     * requestPage takes.
     */
    private var userId: Int = 0
    private var searchQuery: String = ""

    private fun initList() {
        bindViewLifecycle()

        arguments?.let {
            if (it.containsKey("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user")) {
                userId = it.getInt("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user")
            }
        }

        // Only the first initList creates the adapter and triggers the initial refresh.
        val shouldLoad = adapter == null

        if (shouldLoad) {
            adapter = UserListAdapter(Glide.with(this))
        }

        // Skips this step when the view already has the adapter, so each view gets the scroll
        // listener once.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter as UserListAdapter

            recyclerView?.addOnScrollListener(object : EndlessScrollListener(layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    load(true)
                }

            })
        }

        if (shouldLoad) {
            refresh()
        }
    }


    /**
     * Either this method or onViewCreated may run last, and whichever one does builds the list.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        selected = isVisibleToUser

        if (selected && view != null) {
            initList()
        }
    }

    /**
     * Unlike the friends tab, a changed query is applied with force, so it goes to lifecycleHelper
     * whenever a view exists.
     */
    override fun showError(query: String) {
        if (searchQuery == query) return

        updateStatus(query, true)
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

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (adapter as? UserListAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_extended_scrollable_tab
    }

    /**
     * Without a view, only searchQuery changes, and the next requestPage uses the new value.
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
        // A refresh with a null page is never blocked by the end flag.
        if (isEndReached && page != null) {
            callback?.fail(VKApiExecutionException(
                    -7, "MyGroupsSearchTabFragment.willRefresh",
                    false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        // The offset is 0 on the first page; later pages parse the offset that searchGroups
        // reported, which must be numeric.
        val offset = Ref.IntRef()
        if (page != null && adapter is UserListAdapter) {
            offset.element = page.toInt()
        }

        if (page == null) {
            val adapter = adapter as? UserListAdapter
            adapter?.items?.clear()

            // Fetches only when the cache for this owner is empty: GroupSearch for the signed-in
            // user, groups for anyone else. Otherwise the cached list is filtered again below with
            // no request.
            if ((!GroupSearch.isLoaded() && userId == APIManager.userId) || (!groupsCached && userId != APIManager.userId)) {
                // A failed fetch leaves the cache unmarked, so the next refresh tries again, and
                // the global search still runs.
                GroupsApi.getGroups(userId, 0, 1000, false, false, false, object : VKApiCallback<VKApiGetGroupsResponse> {
                    override fun success(response: VKApiGetGroupsResponse) {
                        val items = response.items
                        // With no adapter, the fetched groups are neither cached nor filtered, and
                        // the loaded flags stay unset.
                        adapter?.let {
                            if (userId == APIManager.userId) {
                                // Cleared first so a refetch does not add duplicate groups to the
                                // shared store.
                                GroupSearch.getGroups().clear()
                                GroupSearch.getGroups().addAll(items)
                                GroupSearch.setLoaded(true)

                                // Matches for the current query go into the adapter's items, which
                                // were cleared above, ahead of the global section.
                                GroupSearch.filterGroups(searchQuery, it.items, GroupSearch.getGroups())
                            } else {
                                groups.clear()
                                groups.addAll(items)
                                groupsCached = true

                                GroupSearch.filterGroups(searchQuery, it.items, groups)
                            }
                        }

                        searchGroups(page, offset.element, 25, callback)
                    }

                    override fun fail(error: VKApiExecutionException) {
                        searchGroups(page, offset.element, 25, callback)
                    }
                })
            } else {
                // On a cache hit there is no request, only filtering of the cached list for the
                // current query.
                adapter?.let {
                    if (userId == APIManager.userId) {
                        GroupSearch.filterGroups(searchQuery, it.items, GroupSearch.getGroups())
                    } else {
                        GroupSearch.filterGroups(searchQuery, it.items, groups)
                    }
                }

                searchGroups(page, offset.element, 25, callback)
            }
        } else {
            searchGroups(page, offset.element, 25, callback)
        }
    }

    /**
     * Appends one page of global results. The next page is always offset + 25 whatever limit is,
     * and every caller passes 25; offset 50, for example, reports "75".
     */
    private fun searchGroups(page: String?, offset: Int, limit: Int, callback: VKApiCallback<in String>?) {
        GroupsApi.search(searchQuery, null, null, null, null, null,
                0, offset, limit, object : VKApiCallback<VKApiGetGroupsResponse> {
            override fun success(result: VKApiGetGroupsResponse) {
                isEndReached = false
                val items = result.items
                val listAdapter = adapter as? UserListAdapter
                if (listAdapter != null) {
                    // An empty page marks the end. The header is added only for a non-empty first
                    // page, so it appears once, below the owner's group matches.
                    if (items.size == 0) {
                        isEndReached = true
                    } else {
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
                            -5, "MyGroupsSearchTabFragment.willRefresh",
                            false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // Any failure ends paging until a later successful search clears the flag.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    companion object
}
