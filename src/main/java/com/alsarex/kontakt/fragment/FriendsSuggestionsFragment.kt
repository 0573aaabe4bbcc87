/*
 * Shows a paged list of suggested friends fetched through FriendsApi.getFriendSuggestions, 24 at a
 * time by numeric offset. onCreateView finds the app bar views in the base layout. onViewCreated
 * sets up the action bar, creates the adapter once, attaches a scroll listener that asks for more
 * and triggers the first refresh. requestPage is the paging hook: a null startFrom means refresh,
 * and any other value is the offset as text. It fills the adapter and reports the next offset,
 * while the shared isEndReached flag stops further page requests after an empty page or a failure.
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
import app.kontakt.extensions.applyAppBarColor
import app.vk.api.FriendsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener

class FriendsSuggestionsFragment : RefreshListFragment<Group>() {

    /**
     * Private and never assigned in this class, so every request passes null as the field set.
     */
    private var fields: String? = null
    // Views
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: Toolbar

    /**
     * The cast has no safe fallback, so the list must use a LinearLayoutManager or creating this
     * listener throws.
     */
    private inner class LoadMoreListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    override fun onResume() {
        super.onResume()
        context?.applyAppBarColor(appBarLayout, toolbar)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity

            appCompatActivity.setSupportActionBar(toolbar)
            appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)

            appCompatActivity.supportActionBar?.title = appCompatActivity.getString(R.string.friends_suggestions)
        }

        // Runs here as well as in onResume, so the app bar is set up both when the view is built and
        // in onResume.
        context?.applyAppBarColor(appBarLayout, toolbar)
        var changed = false
        // The adapter is kept across view rebuilds, so a refresh is triggered only when it is
        // newly created here, not each time the view is rebuilt.
        if (adapter == null) {
            val glide = Glide.with(this)
            adapter = CommonUserAdapter(glide)
            changed = true
        }
        // Checked separately so a recycler that already has the adapter does not get a second
        // load-more scroll listener.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(LoadMoreListener(layoutManager))
        }
        if (changed) {
            refresh()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? CommonUserAdapter)?.glide = Glide.with(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout from getLayoutResId must contain views with ids appbar and toolbar, which the
        // lateinit fields need before onResume runs.
        val sublistView = super.onCreateView(inflater, container, savedInstanceState)!!
        appBarLayout = sublistView.findViewById(R.id.appbar)
        toolbar = sublistView.findViewById(R.id.toolbar)
        return sublistView
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_friends_suggestions
    }


    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        // Only next-page requests are refused once the end is reached; a refresh (null startFrom)
        // always goes through, and its success clears the flag again.
        if (this.isEndReached && startFrom != null) {
            callback?.fail(VKApiExecutionException(-7, "FriendsSuggestionsFragment.willRefreshOrLoadNextPageWithNextItem", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var offset = 0
        if (startFrom != null && adapter is CommonUserAdapter) {
            // startFrom must be the decimal text this method itself reported; other text makes
            // toInt throw.
            offset = startFrom.toInt()
        }
        FriendsApi.getFriendSuggestions(offset, 24, fields, object : VKApiCallback<VKApiGetListUsersResponse?> {
            override fun success(result: VKApiGetListUsersResponse?) {
                isEndReached = false
                // A null result throws here instead of reaching the callback's fail path.
                val items: VKList<User> = result!!.items
                val adp = adapter as? CommonUserAdapter
                if (adp != null) {
                    // An empty page marks the end but still reports success with an unchanged
                    // offset.
                    if (items.size == 0) {
                        isEndReached = true
                    }
                    if (startFrom == null) {
                        adp.items.clear()
                    }
                    adp.items.addAll(items)
                    // Next cursor is the old offset plus items received, e.g. offset 24 with 10
                    // items gives "34", which comes back as startFrom.
                    callback?.success((offset + items.size).toString())
                } else {
                    callback?.fail(VKApiExecutionException(-5, "FriendsSuggestionsFragment.willRefreshOrLoadNextPageWithNextItem", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // After any failure, page requests are refused until a refresh succeeds.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    companion object {

    }
}
