/*
 * Shows a list of User items copied from the shared AppCache.apps, under a toolbar that becomes
 * the hosting activity's action bar. onCreateView installs and colours the toolbar, then
 * onViewCreated, and setUserVisibleHint once a view exists, call populateList, which reads the
 * arguments, sets the title and fills the adapter. AppCache.apps must already hold the users when
 * the view is created, because onDestroyView empties it.
 */
package com.alsarex.kontakt.fragment

import kotlinx.coroutines.Job
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.kontakt.extensions.applyAppBarColor as applyToolbarTheme
import app.kontakt.extensions.getToolbarColor
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.User
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import cache.AppCache

class UserAppsFragment2 : RefreshListFragment<Any>() {
    private var appId: Int = 0
    private var requestJob: Job? = null
    private val apps: ArrayList<User> = ArrayList()

    private fun populateList() {
        arguments?.apply {
            // Without an "app_id" argument, appId keeps its previous value, 0 on first use.
            if (containsKey("app_id")) {
                appId = getInt("app_id")
            }
            // getString can still return null, so the title check below uses isNullOrBlank to skip
            // both null and blank titles.
            val title = if (containsKey("title")) {
                getString("title")
            } else {
                ""
            }

            activity?.let { parentActivity ->
                if (!title.isNullOrBlank() && parentActivity is AppCompatActivity) {
                    parentActivity.supportActionBar?.title = title
                }
            }
            // Clearing first keeps repeated calls from appending the cache twice into apps.
            apps.clear()
            apps.addAll(AppCache.apps)
        }

        // The adapter is created and filled only on the first call
        with(adapter == null) {
            if (this) {
                adapter = CommonUserAdapter(Glide.with(this@UserAppsFragment2))
            }
            // Attached whenever the list has no adapter, so an existing adapter is reattached to a
            // newly inflated list without being refilled.
            if (recyclerView2.adapter == null) recyclerView2.adapter = adapter
            if (this) (adapter as? CommonUserAdapter)?.apply {
                items.addAll(apps)
                notifyDataSetChanged()
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // The hint can arrive before the view exists; in that case onViewCreated fills the list
        // instead.
        if (isVisibleToUser && view != null) {
            populateList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateList()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        with(adapter as? CommonUserAdapter?) {
            // Gives an existing adapter a Glide manager tied to this fragment again after state
            // restore.
            this?.glide = Glide.with(this@UserAppsFragment2)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_user_apps
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The layout from getLayoutResId must contain both appbar and toolbar, or these lookups
        // fail.
        val appBarLayout  =  view!!.findViewById<AppBarLayout>(R.id.appbar)
        val toolbar  =  view.findViewById<Toolbar>(R.id.toolbar)
        activity.let {
            if (it is AppCompatActivity) {
                it.setSupportActionBar(toolbar)
                it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                it.supportActionBar?.setDisplayShowHomeEnabled(true)
            }
        }
        context?.let { toolbar.setBackgroundColor(it.getToolbarColor()) }
        // Both colouring steps are skipped while no context is attached.
        context?.let { it.applyToolbarTheme(appBarLayout, toolbar) }
        return view
    }

    /**
     * Left empty, so the list gets no paged loading and shows only what populateList copied.
     */
    override fun requestPage(start: String?, callback: VKApiCallback<in String>?) {}

    override fun onDestroyView() {
        super.onDestroyView()
        requestJob?.cancel()
        // Empties the shared cache, so reopening this screen needs it filled again.
        AppCache.apps.clear()
    }

    companion object
}
