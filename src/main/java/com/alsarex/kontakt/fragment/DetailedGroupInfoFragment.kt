/*
 * Shows a group's details as a scrollable list: field rows first, then a contacts section, then a
 * links section, under a toolbar bound to the group. The group arrives as a parcelable argument in
 * onViewCreated, which fills the list only when it had to create the adapter. Pull-to-refresh and
 * page loads call loadGroup, which fetches the group again by id and then calls populateView.
 * populateView clears the list, fetches the users behind the group's contacts, then appends info
 * rows, contacts and links in that order. The group field is shared state: loadGroup may replace
 * it, and every list builder reads it.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.GlideAdapter
import com.alsarex.kontakt.adapter.InfoAdapter
import com.alsarex.kontakt.network.requests.GroupsApi
import com.alsarex.kontakt.network.requests.UsersApi
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.navigation.findUser
import com.alsarex.kontakt.navigation.setup
import com.alsarex.kontakt.ui.view.ToolbarUserView
import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiCommunityFull
import com.vk.sdk.api.model.VKList

import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager

class DetailedGroupInfoFragment : CommonScrollableFragment<Any>() {

    /**
     * Both views are bound by ButterKnife in onCreateView; they are lateinit, so reading either
     * before that bind throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.appbar)
    lateinit var mAppbarLayout: AppBarLayout
    @BindView(R.id.toolbar)
    lateinit var mToolbar: ToolbarUserView
    /**
     * Null until onViewCreated reads the argument; while null, loadGroup sends no request and
     * buildInfoItems adds no rows.
     */
    private var group: Group? = null

    /**
     * Both paging arguments are ignored: each page request reloads the whole group, and the given
     * callback is never invoked.
     */
    override fun loadPageData(nextFrom: String?, callback: VKApiCallback<String>?) {
        loadGroup()
    }

    override val layoutRes: Int
        get() = R.layout.fragment_detailed_info

    /**
     * Rows are collected in a local list and appended in one addAll, and only when at least one
     * was built; blank or null fields get no row. Example: status "", description "Club", id 42
     * and no other fields yields two rows, description then group id "42".
     */
    private fun buildInfoItems() {
        val list = mutableListOf<Any>()
        group?.let {
            // Without a context no labels can be resolved, so no rows are added at all.
            context?.let { context ->
                if (!it.status.isNullOrEmpty()) {
                    list.add(InfoAdapter.FieldValue(context.getString(R.string.status), it.status!!))
                }
                it.description?.run {
                    if (!isNullOrEmpty())
                        list.add(InfoAdapter.FieldValue(context.getString(R.string.description), this))
                }
                it.activity?.run {
                    if (!isNullOrEmpty())
                        list.add(InfoAdapter.FieldValue(context.getString(R.string.group_activity), this))
                }
                it.country?.run {
                    title?.run {
                        if (!isNullOrEmpty())
                            list.add(InfoAdapter.FieldValue(context.getString(R.string.country), this))
                    }
                }
                it.city?.run {
                    title?.run {
                        if (!isNullOrEmpty())
                            list.add(InfoAdapter.FieldValue(context.getString(R.string.city), this))
                    }
                }
                it.site?.run {
                    if (!isNullOrEmpty())
                        list.add(InfoAdapter.FieldValue(context.getString(R.string.group_site), this))
                }
                // An id of 0 counts as absent and gets no row.
                if (0 != it.id) {
                    it.id.toString().run {
                        list.add(InfoAdapter.FieldValue(context.getString(R.string.group_id), this))
                    }
                }
                it.screen_name?.run {
                    if (!isNullOrEmpty())
                        list.add(InfoAdapter.FieldValue(context.getString(R.string.group_screen_name), this))
                }
                // The type row is only shown for groups that have a screen name
                when (it.type) {
                    // Type 0 is labelled as a group, 1 as a page and 2 as an event; any other
                    // value adds no type row. For example type 1 with screen name "club" adds a
                    // type row holding the page label.
                    0 -> {
                        it.screen_name?.run {
                            if (!isNullOrEmpty())
                                list.add(InfoAdapter.FieldValue(context.getString(R.string.group_type),
                                        getString(R.string.group_type_group)))
                        }
                    }
                    1 -> {
                        it.screen_name?.run {
                            if (!isNullOrEmpty())
                                list.add(InfoAdapter.FieldValue(context.getString(R.string.group_type),
                                        getString(R.string.group_type_page)))
                        }
                    }
                    2 -> {
                        it.screen_name?.run {
                            if (!isNullOrEmpty())
                                list.add(InfoAdapter.FieldValue(context.getString(R.string.group_type),
                                        getString(R.string.group_type_event)))
                        }
                    }
                }
            }
        }
        if (list.size > 0) {
            (adapter as? InfoAdapter)?.items?.addAll(list)
        }
    }

    /**
     * Shows the loader before checking group, then asks for the group by its id as a string;
     * success hands off to populateView, which stops the loader when its own request returns.
     */
    private fun loadGroup() {
        startLoading()
        group?.let { group ->
            GroupsApi.getById(group.id.toString(), callback = object : VKApiCallback<VKApiGroupsResponse> {
                override fun success(result: VKApiGroupsResponse) {
                    // An empty response keeps the current group, and populateView still rebuilds
                    // the list from it.
                    result.items.firstOrNull()?.let {
                        this@DetailedGroupInfoFragment.group = it
                    }
                    populateView()
                }

                // On failure the list is left untouched; only a toast is shown and the loader is
                // stopped.
                override fun fail(error: VKApiExecutionException) {
                    context?.let {
                        Toast.makeText(it, error.message
                                ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT)
                                .show()
                    }
                    stopLoading()
                }
            })
        }
    }

    /**
     * Applies the appbar and toolbar setup again on every resume, after onCreateView has already
     * applied it once.
     */
    override fun onResume() {
        super.onResume()
        context?.apply {
            this.setup(mAppbarLayout, mToolbar)
        }
    }

    /**
     * Hands the adapter a Glide request manager tied to this fragment, which also covers an
     * adapter kept from an earlier view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (adapter as? GlideAdapter)?.setGlide(Glide.with(this))
    }

    /**
     * Rebinds the toolbar to the current group, clears the list and rebuilds it once the contact
     * users request returns. Nothing happens if the host is not an AppCompatActivity.
     */
    fun populateView() {
        startLoading()
        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            mToolbar.bind(this, group)

            (adapter as? GlideAdapter)?.items?.clear()
            // Contacts hold only user ids, so the users are fetched to attach a User to each
            // contact before listing it.
            val userIds = mutableListOf<Int>()
            group?.contacts?.forEach {
                userIds.add(it.id)
            }

            UsersApi.get(userIds, callback = object : VKApiCallback<List<User>> {
                override fun success(result: List<User>) {
                    buildInfoItems()
                    group?.let {
                        if (it.contacts != null) {
                            // With an empty result the contacts keep no user but are still listed.
                            if (result.isNotEmpty()) {
                                it.contacts?.forEach {
                                    it.user = findUser(result, it.user_id)
                                }
                            }
                            addContacts(it.contacts!!)
                        }
                        if (it.links != null)
                            addLinks(it.links!!)
                    }
                    stopLoading()
                }

                // On failure the contacts section is left out entirely; the info rows and links
                // are still shown.
                override fun fail(error: VKApiExecutionException) {
                    buildInfoItems()
                    group?.let {
                        addLinks(it.links)
                    }
                    stopLoading()
                }
            })
        }
    }

    /**
     * The header is added only when a context exists, but the links are appended either way.
     */
    private fun addLinks(list: VKList<VKApiCommunityFull.Link>?) {
        if (list == null || list.isEmpty()) return
        context?.let {
            (adapter as? InfoAdapter)?.items?.add(InfoAdapter.Header(it.getString(R.string.group_links)))
        }
        (adapter as? InfoAdapter)?.items?.addAll(list)
    }

    /**
     * Same pattern as addLinks: nothing is added for a null or empty list, and the header depends
     * on having a context.
     */
    private fun addContacts(list: VKList<VKApiCommunityFull.Contact>?) {
        if (list == null || list.isEmpty()) return
        context?.let {
            (adapter as? InfoAdapter)?.items?.add(InfoAdapter.Header(it.getString(R.string.group_contacts)))
        }
        (adapter as? InfoAdapter)?.items?.addAll(list)
    }


    /**
     * Binding must happen before mToolbar and mAppbarLayout are used below.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            ButterKnife.bind(this, view)
        }

        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        context?.let { it.setup(mAppbarLayout, mToolbar) }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onOptionsItemSelected to receive the home item.
        setHasOptionsMenu(true)
    }

    /**
     * Home finishes the host activity rather than popping a back stack; returning true for every
     * item marks all of them as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) {
            super.onOptionsItemSelected(item)
        } else {
            val activity: Activity? = activity
            activity?.finish()
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // The group must be stored under this exact key, or group stays null.
            this.group = it.getParcelable<Group>("com.alsarex.kontakt.activity.DetailedGroupInfoActivity")
        }
        layoutManager = StickyHeadersLinearLayoutManager<InfoAdapter>(activity)
        var existedAdapter = true
        // An adapter kept on the fragment survives view recreation; a new one is created only when
        // none exists.
        if (adapter == null) {
            existedAdapter = false
            adapter = GlideAdapter(Glide.with(this))
        }

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
        }
        recyclerView?.layoutManager = layoutManager as StickyHeadersLinearLayoutManager<*>
        // Refresh goes through loadGroup, so it fetches fresh group data instead of only
        // rebuilding from the current one.
        refreshLayout.setOnRefreshListener {
            loadGroup()
        }

        // A freshly created adapter has no items yet
        if (!existedAdapter) {
            populateView()
        }
    }

    /**
     * Adds no entries of its own; the only item handled here is home.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }
}
