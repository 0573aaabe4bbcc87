/*
 * Shows video search results in a list that loads 25 at a time as the user scrolls. The query and
 * a string parameter map (sort, hd, adult, search_own, filters) are saved to the Bundle and
 * restored on recreation. setupAdapter runs once the view exists and the tab is visible, whichever
 * happens second, and starts the first refresh. requestPage passes its offset through a string
 * token: each success hands back the next offset for the following call.
 */
package app.search

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.BaseLifecycleFragment
import app.vk.api.VideoApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.VideoAdapter
import com.alsarex.kontakt.vk.api.model.VKApiExtendedVideosResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import ui.callback.EndlessScrollListener

class VideosSearchTabFragment : BaseLifecycleFragment<VKApiOwner>() {

    override fun getLayoutResId(): Int = R.layout.fragment_extended_scrollable_tab_main

    /**
     * Search text sent by requestPage; set by updateStatus and restored from saved state.
     */
    private var currentQuery: String = ""

    private var searchParameters = HashMap<String, String>()

    override fun getParameters(): HashMap<String, String>
        = searchParameters
    /**
     * Set by setUserVisibleHint; onViewCreated builds the adapter only when this is already true.
     */
    private var userVisible = false

    override fun applyParameters(parameters: HashMap<String, String>) {
        searchParameters = parameters
    }

    /**
     * Without a view only the query is stored. With one, reload goes through
     * lifecycleHelper.setQuery, otherwise refresh runs directly.
     */
    override fun updateStatus(query: String?, reload: Boolean) {
        currentQuery = query ?: ""
        if (view == null) return
        if (reload) {
            this.lifecycleHelper.setQuery(currentQuery)
        }else {
            refresh()
        }
    }

    override fun showError(query: String) {
        // A query equal to the current one is ignored, so no request is repeated.
        if (currentQuery == query) return
        updateStatus(query, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The copy means later changes to searchParameters do not reach the saved Bundle.
        val parameters = HashMap<String, String>()
        for ((key, value) in searchParameters) {
            parameters[key] = value
        }
        outState.putSerializable("parameters", parameters)
        outState.putString("query", currentQuery)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            if (it.containsKey("parameters")) {
                // The cast is unchecked. Existing entries are cleared only if it succeeds, and
                // values that are not Strings are skipped.
                val parameters = it.getSerializable("parameters") as? HashMap<String, *>
                if (parameters != null) {
                    searchParameters.clear()
                    for ((key, value) in parameters) {
                        if (value is String) {
                            searchParameters[key] = value
                        }
                    }
                }
            }
            if (it.containsKey("query")) {
                currentQuery = it.getString("query") ?: currentQuery
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same restore runs again after the view exists, so state is in place before
        // setupAdapter.
        savedInstanceState?.let {
            if (it.containsKey("parameters")) {
                val parameters = it.getSerializable("parameters") as? HashMap<String, *>
                if (parameters != null) {
                    searchParameters.clear()
                    for ((key, value) in parameters) {
                        if (value is String) {
                            searchParameters[key] = value
                        }
                    }
                }
            }
            if (it.containsKey("query")) {
                currentQuery = it.getString("query") ?: currentQuery
            }
        }
        if (userVisible)
            setupAdapter()
    }

    // Counts the set search parameters, each extra filter included; a sort of 0 is not counted.
    override fun getAttempts(): Int {
        // Example: filters "a,b,c" gives 3 pieces, minus 1 is 2. Sort "0" subtracts 1. The map
        // holds 2 keys, so the result is 2 - 1 + 2 = 3. A non-numeric sort throws
        // NumberFormatException.
        val filtersValue = searchParameters["filters"]
        var count = filtersValue?.split(",")?.size ?: 0
        if (count > 0) count--
        val sortValue = searchParameters["sort"]?.let { if (it.isEmpty()) 0 else it.toInt() }
        if (sortValue == 0) count--
        return count + searchParameters.size
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && view != null)
            setupAdapter()
    }

    private fun setupAdapter() {
        bindViewLifecycle()
        // Captured before the adapter is created, so only the first call triggers refresh; later
        // calls just reattach.
        val isFirstCreated = adapter == null
        if (adapter == null) {
            adapter = VideoAdapter(Glide.with(this))
        }
        // Attaching only when the list has no adapter keeps the scroll listener from being added
        // twice.
        if (playerRecyclerView?.getAdapter() == null) {
            playerRecyclerView?.setAdapter(adapter as VideoAdapter)
            playerRecyclerView?.addOnScrollListener(ScrollLoadListener(layoutManager as LinearLayoutManager))
        }
        if (isFirstCreated) {
            refresh()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Rebinds the adapter's Glide to this fragment.
        if (adapter is VideoAdapter) {
            (adapter as VideoAdapter).glide = Glide.with(this)
        }
    }

    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        // A null query means a fresh first page; a non-null one is the offset token from the
        // previous success. Paging while loading or ended fails with code -7.
        if (isLoadingOrEnded() && query != null) {
            callback?.fail(VKApiExecutionException(-7, "VideosSearchTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var startOffset = 0
        // Example: the first page uses offset 0 and returns "25"; the next call parses "25" and
        // returns "50".
        if (query != null && adapter != null && adapter is VideoAdapter) {
            startOffset = query.toInt()
        }
        val sortStr = searchParameters["sort"]
        // Missing or empty values become 0; non-numeric ones throw NumberFormatException.
        val sort = if (sortStr.isNullOrEmpty()) 0 else sortStr.toInt()
        val hdStr = searchParameters["hd"]
        val hd = if (hdStr.isNullOrEmpty()) 0 else hdStr.toInt()
        val adultStr = searchParameters["adult"]
        val adult = if (adultStr.isNullOrEmpty()) 0 else adultStr.toInt()
        val searchOwnStr = searchParameters["search_own"]
        val searchOwn = if (searchOwnStr.isNullOrEmpty()) 0 else searchOwnStr.toInt()
        val filters = searchParameters["filters"]
        val apiCallback = object : VKApiCallback<VKApiExtendedVideosResponse> {
            override fun success(result: VKApiExtendedVideosResponse) {
                // A page with items clears the end flag; an empty page sets it.
                isEndReached = false
                val items = result.items
                val adapter = adapter as? VideoAdapter
                if (adapter != null) {
                    if (items.size == 0) {
                        isEndReached = true
                    }
                    // A fresh load replaces the list, while paging appends.
                    if (query == null) {
                        adapter.items.clear()
                    }
                    adapter.items.addAll(items)
                    callback?.success((startOffset + 25).toString())
                } else {
                    // With no VideoAdapter attached, the result is discarded and code -5 is
                    // reported.
                    callback?.fail(VKApiExecutionException(-5, "VideosSearchTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request marks the end as reached, just as an empty page does.
                isEndReached = true
                callback?.fail(error)
            }
        }
        VideoApi.searchVideos(currentQuery, sort, hd, adult, filters, searchOwn, offset = startOffset, count = 25, callback = apiCallback)
    }

    private inner class ScrollLoadListener(layoutManager: LinearLayoutManager) : EndlessScrollListener(layoutManager) {
        /**
         * page and totalItemsCount are ignored; load(true) continues from the stored offset token.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            this@VideosSearchTabFragment.load(true)
        }
    }

    companion object
}
