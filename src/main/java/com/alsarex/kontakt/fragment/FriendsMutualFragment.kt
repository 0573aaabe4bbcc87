/*
 * Shows, in a paged list, the mutual friends of the current account and a target user, on top of
 * CommonScrollableFragment's paging. onViewCreated sets up the toolbar and resolves the target id
 * from the arguments, falling back to the current account. It creates a CommonUserAdapter and an
 * endless-scroll listener that calls loadPosts(true), and calls reload only when the adapter is
 * new. loadPageData fetches 50 users per call from FriendsApi, using nextItem as the offset, and
 * returns the next offset as a string through the callback.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import api.APIManager
import app.vk.api.FriendsApi
import ui.callback.EndlessScrollListener
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.navigation.ThemeUtils
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import java.util.HashMap

class FriendsMutualFragment : CommonScrollableFragment<Group>() {
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    private var userId: Int = 0
    private var cache: HashMap<*, *>? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_friends_online
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume as well as at view creation, so the toolbar follows the
        // current ThemeUtils color.
        context?.let { mToolbar.setBackgroundColor(ThemeUtils.getToolbarColor(it)) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ButterKnife.bind(this, view)
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(mToolbar)
            appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
            appCompatActivity.supportActionBar?.title = appCompatActivity.getString(R.string.friends_mutual)
        }
        context?.let { mToolbar.setBackgroundColor(ThemeUtils.getToolbarColor(it)) }

        // A missing key, or a stored 0, leaves userId at 0 and falls through to the current
        // account.
        arguments?.let { bundle ->
            if (bundle.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")) {
                userId = bundle.getInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")
            }
        }
        if (userId == 0) {
            userId = APIManager.AccountManager.getCurrentUserId()
        }

        // Checked before setAdapter so reload runs only for a new adapter; a retained adapter
        // keeps its items when the view is recreated.
        val needsLoad = getAdapter() == null
        if (getAdapter() == null) {
            setAdapter(CommonUserAdapter(Glide.with(this)))
        }
        // The adapter and scroll listener are attached only when this RecyclerView has no adapter
        // yet, so listeners do not pile up.
        if (getRecyclerView()?.adapter == null) {
            getRecyclerView()?.adapter = getAdapter()
            getRecyclerView()?.addOnScrollListener(object : EndlessScrollListener(getLayoutManager() as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    this@FriendsMutualFragment.loadPosts(true)
                }
            })
            }
        if (needsLoad) {
            reload()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // After restore, the retained adapter is handed a Glide manager tied to this fragment.
        super.onViewStateRestored(savedInstanceState)
        (getAdapter() as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    override fun onLowMemory() {
        super.onLowMemory()
        loadInitialData()
    }

    override fun loadInitialData() {
        cache?.clear()
    }

    override fun loadPageData(nextItem: String?, callback: VKApiCallback<in String>) {
        // When the hasMore flag is set and a later page is asked for, the callback fails at once
        // with code -7 and no request is made.
        if (getHasMore() && nextItem != null) {
            callback?.fail(VKApiExecutionException(
                    -7,
                    "FriendsMutualFragment.willRefreshOrLoadNextPageWithNextItem",
                    false,
                    "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.",
                    Bundle.EMPTY))
            return
        }

        // nextItem is the offset string this method's success branch hands back; null means the
        // first page at offset 0.
        val offset = if (nextItem == null ||
                getAdapter() == null ||
                getAdapter() !is CommonUserAdapter) {
            0
        } else {
            nextItem.toInt()
        }

        FriendsApi.getMutualFriends(
                targetUid = Integer.valueOf(userId),
                sourceUid = APIManager.AccountManager.getCurrentUserId(),
                order = "hints",
                count = 50,
                offset = offset,
                callback = object :
                        VKApiCallback<List<User>> {
                    override fun success(result: List<User>) {
                        // Cleared on each response, then set again only for an empty page.
                        // Example: offset 50 returning 0 users sets it, so the next call with a
                        // non-null nextItem fails with -7.
                        setHasMore(false)
                        (getAdapter() as? CommonUserAdapter)?.apply {
                            if (result.isEmpty()) {
                                setHasMore(true)
                            }
                            // A null nextItem is a refresh, so the old items are replaced instead
                            // of appended to.
                            if (nextItem == null) {
                                items.clear()
                            }
                            items.addAll(result)
                            // Next offset is offset plus page size. Example: offset 50 with 50
                            // users gives "100".
                            callback?.success("${offset + result.size}")
                        } ?: callback?.fail(VKApiExecutionException(
                                -5,
                                "FriendsMutualFragment.willRefreshOrLoadNextPageWithNextItem",
                                false,
                                "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                                Bundle.EMPTY))
                    }

                    override fun fail(error: VKApiExecutionException) {
                        // A failed request sets the same flag as an empty page before the error is
                        // passed on.
                        setHasMore(true)
                        callback?.fail(error)
                    }
                })
    }

    companion object
}
