/*
 * Searches users and communities through APIManager.getOwners and shows them in a paged list with
 * CommonUserAdapter, with no item menu. The adapter is set up once the tab is visible and its view
 * exists, and a newly created adapter triggers refresh. requestPage loads 50 owners per offset,
 * replaces the list when offset is null and stops paging at 200 items, on an empty page or on any
 * failure.
 */
package app.search

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.settings.BaseLifecycleFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import ui.callback.EndlessScrollListener

class GlobalSearchTabFragment : BaseLifecycleFragment<VKApiOwner>() {
    private var visibleToUser: Boolean = false
    private var currentQuery: String = ""

    override fun getLayoutResId(): Int = R.layout.fragment_extended_scrollable_tab_main

    /**
     * Creates the adapter only when null and attaches it and the scroll listener only while the
     * RecyclerView has none, so repeated calls do not add extra listeners.
     */
    private fun setupAdapter() {
        bindViewLifecycle()
        var newAdapter = false
        if(adapter == null){
            adapter = CommonUserAdapter(Glide.with(this))
            newAdapter = true
        }
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter as CommonUserAdapter
            recyclerView.addOnScrollListener(GlobalScrollListener(layoutManager))
        }
        if (newAdapter) {
            refresh()
        }
    }

    override fun getParameters(): HashMap<String, String> {
        return HashMap()
    }

    override fun applyParameters(parameters: HashMap<String, String>) {
    }

    override fun getAttempts(): Int {
        return 0
    }

    override fun setUserVisibleHint(value: Boolean) {
        super.setUserVisibleHint(value)
        visibleToUser = value
        if (value && getView() != null) {
            setupAdapter()
        }
    }

    /**
     * A query equal to currentQuery is ignored; any other one is stored and the list is refreshed.
     */
    override fun showError(query: String) {
        if (currentQuery == query) {
            return
        }
        updateStatus(query, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Unlike the visibility path, this also requires getView() to be non-null before setup.
        if (visibleToUser && getView() != null) {
            setupAdapter()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    override fun updateStatus(query: String?, current: Boolean) {
        // The query is stored even when getView() is null, so a later refresh uses it.
        currentQuery = query ?: ""
        if (getView() != null) {
            if (current)
                lifecycleHelper.setQuery(currentQuery)
            else
                refresh()
        }
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // Only requests with a non-null offset are refused after the end; a null offset always
        // starts a fresh load.
        if (isEndReached && offset != null) {
            callback?.fail(VKApiExecutionException(-7, "GlobalSearchTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var pageOffset = 0
        if (offset != null) {
            if (adapter != null && adapter is CommonUserAdapter) {
                pageOffset = Integer.parseInt(offset)
            }
        }
        APIManager.getOwners(currentQuery, pageOffset, 50, true, object : VKApiCallback<List<VKApiOwner>> {
            override fun success(result: List<VKApiOwner>) {
                isEndReached = false
                val adapter = adapter
                if (adapter is CommonUserAdapter) {
                    if (result.isEmpty()) {
                        isEndReached = true
                    }
                    if (offset == null) {
                        adapter.items.clear()
                    }
                    adapter.items.addAll(result)
                    // Checked after adding, so 150 items plus a page of 50 reaches 200 and sets
                    // the flag at once.
                    if (adapter.items.size >= 200) {
                        isEndReached = true
                    }
                    // The next offset is this offset plus 50, e.g. "100" becomes "150".
                    callback?.success((pageOffset + 50).toString())
                } else {
                    callback?.fail(VKApiExecutionException(-5, "GlobalSearchTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // Any failure stops paging until a load with a null offset succeeds.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    inner class GlobalScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

}
