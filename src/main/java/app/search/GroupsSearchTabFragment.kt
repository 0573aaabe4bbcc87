/*
 * Runs a paged group search as one tab of a search screen and shows the results in a
 * CommonUserAdapter list. The query and a string map of filter parameters feed requestPage, which
 * calls GroupsApi.search with a numeric offset. It hands the next offset back as a string cursor
 * through the paging callback. The list is built only once the tab is both marked visible and has
 * a view, so setUserVisibleHint and onViewCreated each check both. Filter parameters survive
 * recreation through the saved state bundle.
 */
package app.search

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.BaseLifecycleFragment
import app.vk.api.GroupsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import ui.callback.EndlessScrollListener

class GroupsSearchTabFragment : BaseLifecycleFragment<VKApiOwner>() {
    companion object {}

    override fun getLayoutResId() = R.layout.fragment_extended_scrollable_tab_main

    private var searchQuery: String = ""
    private var visible: Boolean = false
    /**
     * Filter values keyed by API parameter name (type, country_id, city_id, sort, future, market).
     * requestPage parses the numeric ones with toInt, which throws NumberFormatException on a
     * non-numeric value.
     */
    private var searchParameters = hashMapOf<String, String>()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("parameters", searchParameters)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads back the map that onSaveInstanceState stored under the same key. Clearing first
        // means the restored entries replace whatever the field held instead of merging with it.
        savedInstanceState?.let {
            if (it.containsKey("parameters")) {
                val hashMap = it.getSerializable("parameters")
                if (hashMap is HashMap<*, *>) {
                    searchParameters.clear()
                    // Only string values are restored
                    hashMap.forEach { entry ->
                        val key = entry.key as String
                        val value = entry.value
                        if (value is String) searchParameters[key] = value
                    }
                }
            }
            if (it.containsKey("query")) {
                searchQuery = it.getString("query") ?: searchQuery
            }
        }
        // If the tab became visible before the view existed, setUserVisibleHint could not build
        // the list, so it is built here.
        if (visible && getView() != null) {
            setupAdapter()
        }
    }

    /**
     * When an adapter already exists, it is given a Glide request manager tied to this fragment
     * instance.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)

        this.visible = visible
        if (visible && getView() != null) {
            setupAdapter()
        }
    }

    override fun applyParameters(parameters: HashMap<String, String>) {
        // Stores the caller's map by reference, so later changes the caller makes to that map also
        // reach the next search.
        searchParameters = parameters
    }

    override fun getParameters(): HashMap<String, String> = searchParameters

    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        // Only follow-up pages are refused once the end is reached. A request with a null
        // startFrom is a fresh load and always goes through.
        if (isEndReached && startFrom != null) {
            if (callback != null)
                callback.fail(VKApiExecutionException(-7, "GroupsSearchTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        // A null cursor, or no CommonUserAdapter yet, starts at offset 0. Otherwise the cursor is
        // the decimal offset returned for the previous page: "50" after the first page, "100"
        // after the second.
        val offset = if (startFrom == null || adapter == null || !(adapter is CommonUserAdapter)) 0 else Integer.parseInt(startFrom)
        val type = searchParameters["type"]
        val countryId = searchParameters["country_id"]?.toInt()
        val cityId = searchParameters["city_id"]?.toInt()
        val sort = searchParameters["sort"]?.toInt() ?: 0
        // future and market are tri-state: an absent key gives null, "1" gives true, any other
        // integer gives false.
        val future: Boolean? = if (searchParameters["future"] != null) searchParameters["future"]?.toInt() == 1 else null
        val market: Boolean? = if (searchParameters["market"] != null) searchParameters["market"]?.toInt() == 1 else null
        GroupsApi.search(searchQuery, type, countryId, cityId, future, market, sort, offset, 50, object: VKApiCallback<VKApiGetGroupsResponse> {
            override fun success(result: VKApiGetGroupsResponse) {
                // The end flag is cleared first and set again if this page is empty or the list
                // has reached 1000 items, so a successful fresh load reopens paging.
                isEndReached = false
                val items = result.items
                val adapter = adapter
                if (adapter is CommonUserAdapter) {
                    if (items.size == 0) {
                        isEndReached = true
                    }
                    // A fresh load replaces the list and a follow-up page appends. The next cursor
                    // is offset + 50 even when the page was short; after 20 full pages of 50 the
                    // 1000-item cap ends paging.
                    if (startFrom == null)
                        adapter.items.clear()
                    adapter.items.addAll(items)
                    if (adapter.items.size >= 1000)
                        isEndReached = true
                    callback?.success((offset + 50).toString())
                } else {
                    callback?.fail(VKApiExecutionException(-5, "GroupsSearchTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // Any error stops follow-up pages until a fresh load succeeds.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * Manual updates hand the query to lifecycleHelper, others reload the list directly. With no
     * view, only the query is stored.
     */
    override fun updateStatus(query: String?, manual: Boolean) {
        this.searchQuery = query ?: ""
        if (getView() != null )
            if (manual)
                lifecycleHelper.setQuery(searchQuery)
            else
                refresh()
    }

    override fun showError(query: String) {
        // Reloads only when the query differs from the current one, so a repeated query starts no
        // new search.
        if (this.searchQuery == query) return
        updateStatus(query, false)
    }

    /**
     * Creates the adapter once and refreshes only on that creation; a reused adapter keeps its
     * items. The scroll listener is attached only while the RecyclerView has no adapter, so
     * repeated visibility changes do not stack listeners.
     */
    private fun setupAdapter() {
        val shouldRefresh: Boolean
        bindViewLifecycle()
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            shouldRefresh = true
        } else {
            shouldRefresh = false
        }
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter as CommonUserAdapter
            recyclerView?.addOnScrollListener(GroupsScrollListener(this, layoutManager as LinearLayoutManager))
        }
        if (shouldRefresh) {
            refresh()
        }
    }

    override fun getAttempts(): Int {
        // Reports how many filter entries are currently set.
        return searchParameters.size
    }

    /**
     * On each onLoadMore from EndlessScrollListener, asks the fragment to load with true.
     */
    class GroupsScrollListener(private val fragment: GroupsSearchTabFragment, layoutManager: LinearLayoutManager) : EndlessScrollListener(layoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            this.fragment.load(true)
        }
    }

}
