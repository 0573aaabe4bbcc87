/*
 * Shows the online friends of a user as a refreshable list with endless scrolling, fetched 50 at a
 * time through FriendsApi.getOnlineFriends. onCreateView finds the app bar and toolbar.
 * onViewCreated then sets up the action bar, picks the user id (from arguments, else the current
 * account) and wires the CommonUserAdapter and scroll listener. It starts a refresh only when the
 * adapter was created in that call. Later pages come from the scroll listener calling load(true).
 * requestPage turns the text cursor into an offset, fills the adapter's item list and hands back
 * offset plus received count as the next cursor, while isEndReached is set on an empty page or
 * failure and cleared on any success.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.kontakt.extensions.applyAppBarColor
import app.vk.api.FriendsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.User
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener

class FriendsOnlineFragment : RefreshListFragment<User?>() {
    /**
     * Zero means no user chosen yet; onViewCreated replaces it with the argument value or the
     * current account id.
     */
    private var userId = 0
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: Toolbar
    override fun getLayoutResId(): Int {
        return R.layout.fragment_friends_online
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The base class inflates the layout; the non-null assertion throws if it returns null.
        val rootView: View = super.onCreateView(inflater, container, savedInstanceState)!!
        appBarLayout = rootView.findViewById(R.id.appbar)
        toolbar = rootView.findViewById(R.id.toolbar)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val ctx: Context? = context
        if (ctx != null) {
            // The app bar colour is applied on every resume as well as in onViewCreated.
            ctx.applyAppBarColor(appBarLayout, toolbar)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // becomes false only when the adapter is created here, which triggers the first load
        var dataLoaded = true
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).apply {
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                supportActionBar?.title = getString(R.string.friends_online)
            }

        }
        context?.let { it.applyAppBarColor(appBarLayout, toolbar) }
        val args: Bundle? = arguments
        if (args != null) {
            // Without this key userId stays 0, so the check below falls back to the logged-in
            // user.
            if (args.containsKey("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")) {
                userId = args.getInt("com.alsarex.kontakt.activity.UserObjectsActivity.user_id")
            }
        }
        if (userId == 0) {
            userId = APIManager.getUserId()
        }
        // An adapter that already exists keeps its items and no reload is started for it.
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            dataLoaded = false
        }
        // Guarded so the scroll listener is added once per RecyclerView; adding it twice would
        // fire load(true) twice per scroll threshold.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(FriendsOnlineScrollListener(layoutManager))
        }
        if (!dataLoaded) {
            refresh()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val adapter = this.adapter
        if (adapter is CommonUserAdapter) {
            // A new Glide request manager bound to this fragment is handed to the existing adapter
            // after state restore.
            adapter.setGlide(Glide.with(this))
        }
    }

    internal inner class FriendsOnlineScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    override fun requestPage(nextItem: String?, callback: VKApiCallback<in String>?) {
        // Only follow-up pages are refused once the end is reached; a refresh (null cursor) always
        // runs.
        if (isEndReached && nextItem != null) {
            callback?.fail(VKApiExecutionException(-7,
                "FriendsOnlineFragment.willRefreshOrLoadNextPageWithNextItem",
                false,
                "Данные уже загружаются или больше нет данных.",
                Bundle.EMPTY))
            return
        }
        var offset = 0
        if (nextItem != null && adapter != null) {
            if (adapter is CommonUserAdapter) {
                // The cursor is the decimal string produced in success below; a non-numeric value
                // throws NumberFormatException.
                offset = nextItem.toInt()
            }
        }
        // The "hints" order is requested only for the logged-in user's own friends; other users
        // get the default order.
        val order = if (userId == APIManager.getUserId()) "hints" else null
        FriendsApi.getOnlineFriends(userId,
            offset,
            50,
            order,
            object : VKApiCallback<List<User>> {
                override fun success(result: List<User>) {
                    // Any success clears the end flag, so a refresh after a failure allows paging
                    // again.
                    isEndReached = false
                    if (adapter is CommonUserAdapter) {
                        if (result.isEmpty()) {
                            isEndReached = true
                        }
                        if (nextItem == null) {
                            (adapter as CommonUserAdapter).getItems().clear()
                        }
                        (adapter as CommonUserAdapter).getItems().addAll(result)
                        // Next cursor is offset plus items received: offset 50 with 30 users gives
                        // "80".
                        callback?.success((offset + result.size).toString())
                    } else {
                        callback?.fail(VKApiExecutionException(-5,
                            "FriendsOnlineFragment.willRefreshOrLoadNextPageWithNextItem",
                            false,
                            "Произошла ошибка",
                            Bundle.EMPTY))
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    // A failure marks the end, so scroll-triggered loads are refused until the
                    // next refresh.
                    isEndReached = true
                    callback?.fail(error)
                }
            })
    }

    companion object {
    }
}
