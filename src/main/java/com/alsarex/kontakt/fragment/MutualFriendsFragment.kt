/*
 * Shows a paged list of the friends that the viewed user shares with the signed-in user, under a
 * toolbar that works as the activity's action bar. onCreateView finds the toolbar. onViewCreated
 * then sets up the action bar and resolves userId. It reuses any existing adapter, or creates one
 * and calls refresh() for the first load. requestPage carries the paging state: the page string is
 * the item offset, each success hands back the next offset, and the shared isEndReached flag stops
 * next-page requests once an empty page or an error arrives.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.kontakt.extensions.getToolbarColor
import app.vk.api.FriendsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener

class MutualFriendsFragment : RefreshListFragment<Group>() {

    // MARK: properties
    private var userId: Int = 0
    /**
     * Assigned in onCreateView, so onViewCreated and onStart must run after it.
     */
    private lateinit var toolbar: Toolbar

    companion object {
    }

    /**
     * Reapplies the toolbar colour on every start, not only when the view is first built.
     */
    override fun onStart() {
        super.onStart()
        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar becomes the action bar, with title and up button, only when the host is an
        // AppCompatActivity.
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).apply {
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setHomeButtonEnabled(true)
                supportActionBar?.title = getString(R.string.friends_mutual)
            }
        }

        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }

        val args = arguments
        // If the key is absent, userId keeps its current value, which starts at 0.
        if (args != null && args.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")) {
            userId = args.getInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")
        }
        // A missing or zero id falls back to the signed-in user, so the list then compares that
        // user with themselves.
        if (userId == 0) {
            userId = APIManager.getUserId()
        }

        var isDataAvailable = false

        // An adapter that already exists means items were loaded before this view was created, so
        // the refresh below is skipped.
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
        } else {
            isDataAvailable = true
        }

        // The scroll listener is added only when this RecyclerView has no adapter yet, so it is
        // not attached twice.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(LoadMoreScrollListener(layoutManager))
        }

        if (!isDataAvailable) {
            refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_friends_online
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        toolbar = view!!.findViewById(R.id.toolbar)
        return view
    }

    override fun requestPage(page: String?, callback: VKApiCallback<in String>?) {
        // Only next-page requests are refused once the end is reached; a refresh (page null)
        // always goes through.
        if (isEndReached && page != null) {
            callback?.fail(VKApiExecutionException(-7, "FriendsMutualFragment.willRefreshOrLoadNextPageWithNextItem", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        var offset = 0
        if (page != null && adapter != null && adapter is CommonUserAdapter) {
            // The page string is the offset returned by the previous success; a non-numeric string
            // would throw here.
            offset = page.toInt()
        }

        // Example: page "50" with 50 users returned passes "100" to the callback; an empty result
        // sets isEndReached and passes "50".
        FriendsApi.getMutualFriends(targetUid = userId, sourceUid = APIManager.getUserId(), order = "hints", count = 50, offset = offset, callback = object : VKApiCallback<List<User>> {
            override fun success(result: List<User>) {
                isEndReached = false
                (adapter as? CommonUserAdapter)?.let {
                    if (result.isEmpty()) {
                        isEndReached = true
                    }
                    // A refresh replaces the list, while a next page appends to it.
                    if (page == null) {
                        it.items.clear()
                    }
                    it.items.addAll(result)
                    callback?.success((offset + result.size).toString())
                } ?: run {
                    // Fails with code -5 when the adapter is not a CommonUserAdapter, so no items
                    // are stored.
                    callback?.fail(VKApiExecutionException(-5, "FriendsMutualFragment.willRefreshOrLoadNextPageWithNextItem", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // After any error, next-page requests fail fast until a refresh succeeds and
                // clears the flag.
                isEndReached = true

                callback?.fail(error)
            }
        })
    }

    private inner class LoadMoreScrollListener(layoutManager: RecyclerView.LayoutManager?)
            : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        /**
         * The page and count from the listener are ignored; load(true) decides the offset.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }
}
