/*
 * Shows a scrolling list of groups for one user, filtered by role through the tab argument, and
 * loads them 25 at a time. The adapter is built once by setupAdapter, which runs when the view is
 * created or the tab becomes visible. Each page request passes the next offset back to the caller
 * as a string, and the next request parses it. isEndReached blocks further paging after an empty
 * page or a failure until a refresh call, which has a null query.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import ui.callback.EndlessScrollListener
import com.alsarex.kontakt.model.Group
import app.settings.RefreshListFragment
import app.vk.api.GroupsApi
import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class GroupsAdminTabFragment : RefreshListFragment<Group>() {

    /**
     * 0 means not yet read from the arguments; setupAdapter fills it only while it is still 0.
     */
    private var userId = 0
    private var tab: String? = null
    /**
     * Stored for reference only; the shown code never reads it.
     */
    private var userVisible = false

    companion object {
        internal const val ARGUMENT_USER_ID = "com.alsarex.kontakt.activity.UserObjectsActivity.user_id"
        internal const val ARGUMENT_TAB = "com.alsarex.kontakt.activity.GroupObjectsActivity.tab"
    }

    /**
     * The constructor casts the layout manager to LinearLayoutManager, so a null or non-linear
     * manager throws at construction.
     */
    inner class LoadMoreScrollListener(layoutManager: RecyclerView.LayoutManager?)
        : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        /**
         * The page and item counts are ignored; every scroll to the end just calls load(true).
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_scrollable_tab
    }

    /**
     * setupAdapter runs only once a view exists, so a visibility change before onViewCreated is
     * left to onViewCreated.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (isVisibleToUser && view != null) {
            setupAdapter()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        // A null query means refresh and always goes through; a paging request is rejected with -7
        // once the end is reached.
        if (!isEndReached || query == null) {
            var offset = 0
            if (query != null && adapter is CommonUserAdapter) {
                // The query is the string from the previous success, for example "25" gives offset
                // 25 and the next success returns "50". A non-numeric query throws
                // NumberFormatException.
                offset = query.toInt()
            }
            var isAdmin = false
            var isModer = false
            var isEditor = false
            // An unknown or null tab leaves all three role flags false.
            when (tab) {
                "admin" -> isAdmin = true
                "editor" -> isEditor = true
                "moder" -> isModer = true
            }

            GroupsApi.getGroups(userId, offset, 25, isAdmin, isEditor, isModer, object : VKApiCallback<VKApiGetGroupsResponse> {
                override fun success(result: VKApiGetGroupsResponse) {
                    // The flag is cleared first and set again only on an empty page. The callback
                    // still receives offset+25 in that case.
                    isEndReached = false
                    val items = result.items
                    (adapter as? CommonUserAdapter)?.let {
                        if (items.size == 0) {
                            isEndReached = true
                        }
                        // A refresh replaces the list; paging appends to it.
                        if (query == null) {
                            it.items.clear()
                        }
                        it.items.addAll(items)
                        callback?.success((offset + 25).toString())
                    } ?: callback?.fail(VKApiExecutionException(-5, "GroupsAdminTabFragment",
                            false, "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430", Bundle.EMPTY))
                }

                // Any API error ends paging until the next refresh and is reported to the caller
                // as a generic -5 error.
                override fun fail(error: VKApiExecutionException) {
                    isEndReached = true
                    callback?.fail(VKApiExecutionException(-5, "GroupsAdminTabFragment",
                            false, "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430", Bundle.EMPTY))
                }
            })
        } else {
            callback?.fail(VKApiExecutionException(-7, "GroupsAdminTabFragment",
                    false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
        }
    }

    private fun setupAdapter() {
        var isAdapterRefresh = false
        arguments?.let {
            // The arguments are read only while the fields are unset, so repeated calls keep the
            // first values.
            if (userId == 0 && it.containsKey(ARGUMENT_USER_ID)) {
                userId = it.getInt(ARGUMENT_USER_ID)
            }
            if ((tab == null || tab!!.isEmpty()) && it.containsKey(ARGUMENT_TAB)) {
                tab = it.getString(ARGUMENT_TAB)
            }
        }
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
        } else {
            isAdapterRefresh = true
        }
        // The adapter and scroll listener are attached only once, so repeated setup does not stack
        // listeners.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(LoadMoreScrollListener(layoutManager))
        }
        // a freshly created adapter is filled right away
        if (!isAdapterRefresh) {
            refresh()
        }
    }
}
