/*
 * Shows the current user's stored sessions in a settings list, read from the default Realm in one
 * pass rather than paged. onCreateView finds the toolbar, and onViewCreated styles it and creates
 * the adapter only once, starting the first refresh when it does. requestPage replaces the
 * adapter's items with every session and sets isEndReached. After that, any later request with a
 * non-null offset fails at once.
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
import app.kontakt.extensions.loadSessions
import app.kontakt.extensions.openDefaultRealm
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.SessionsAdapter
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener

/**
 * Settings Fragment
 * Sessions
 */
class SessionsFragment : RefreshListFragment<Any>() {

    /**
     * Set in onCreateView, which must run before onViewCreated and onResume read it.
     */
    private lateinit var mToolbar: Toolbar

    override fun getLayoutResId(): Int =
        R.layout.fragment_blacklist

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        mToolbar = view.findViewById(R.id.toolbar)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)

            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
            (activity as AppCompatActivity).supportActionBar?.title = (activity as AppCompatActivity).getString(R.string.settings_sessions)
        }

        context?.let { ctx ->
            mToolbar.setBackgroundColor(ctx.getToolbarColor())
        }

        // Only a newly created adapter starts a refresh, so a recreated view keeps the items it
        // already has.
        var shouldRefresh = false

        if (adapter == null) {
            adapter = SessionsAdapter()
            shouldRefresh = true
        }

        // The check stops a second scroll listener being added when the view already shows the
        // adapter.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(SessionsScrollListener(layoutManager))
        }

        if (shouldRefresh) {
            refresh()
        }
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // A null offset, as on refresh, still reloads even after the end is reached. Only
        // follow-up page requests are rejected with the error callback.
        if (isEndReached && offset != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7, "SessionsFragment.willRefresh",
                    false, "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }

        (adapter as? SessionsAdapter)?.items?.clear()

        val realm = openDefaultRealm()

        (adapter as? SessionsAdapter)?.items?.let {
            // Items were cleared just above, so each call leaves exactly the full stored list, not
            // an appended page.
            it.addAll(realm?.let { r -> r.loadSessions(APIManager.getUserId()) } ?: emptyList())
        }

        if (realm.isClosed.not()) {
            realm.close()
        }

        // Every session arrives in this single read, so the first load is also the last.
        isEndReached = true

        callback?.success("Success")
    }

    override fun onResume() {
        super.onResume()

        // The colour is applied again on resume, so the toolbar shows the current getToolbarColor
        // value when the user returns.
        context?.let { ctx ->
            mToolbar.setBackgroundColor(ctx.getToolbarColor())
        }
    }

    private inner class SessionsScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {

        /**
         * Page and item count are ignored. Each scroll to the end just calls load with true.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    companion object

}
