/*
 * Shows the user's group invitations as a paged list under a themed toolbar. onCreateView finds
 * the toolbar, and onViewCreated makes it the action bar, colours it and creates the adapter once,
 * refreshing only on that first creation. Scrolling near the end calls load(true), and requestPage
 * fetches invites 25 at a time through GroupsApi.getInvites. Each page is appended to the adapter,
 * and the next offset is passed back to the callback as a string. The inherited isEndReached flag
 * is shared between requestPage and its response callback and stops further paging.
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
import app.kontakt.extensions.NavigationUtils
import app.vk.api.GroupsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.InvitedGroup
import com.alsarex.kontakt.vk.api.model.VKApiGroupsInvitesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener

class GroupsInvitesFragment : RefreshListFragment<InvitedGroup>() {

    private var repostsOnly = false

    private lateinit var toolbar: Toolbar

    companion object {}

    /**
     * The colour is applied again on each resume, not only when the view is created.
     */
    override fun onResume() {
        super.onResume()

        context?.let {
            val toolbarColor = NavigationUtils.getToolbarColor(it)

            toolbar.setBackgroundColor(toolbarColor)
        }
    }

    /**
     * The toolbar must already be assigned by onCreateView, because reading an unset lateinit
     * field throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var shouldRefresh = false

        val hostActivity = activity

        if (hostActivity is AppCompatActivity) {
            hostActivity.setSupportActionBar(toolbar)
            hostActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            hostActivity.supportActionBar?.setHomeButtonEnabled(true)
            hostActivity.supportActionBar?.title = hostActivity.getString(R.string.groups_invites)
        }

        context?.let {
            val toolbarColor = NavigationUtils.getToolbarColor(it)

            toolbar.setBackgroundColor(toolbarColor)
        }

        val argsBundle = arguments

        argsBundle?.let {
            if (it.containsKey("LikesRepostsActivity.repostsOnly")) {
                repostsOnly = argsBundle.getBoolean("LikesRepostsActivity.repostsOnly", false)
            }
        }

        // The adapter can outlive the view, so a new adapter, and the refresh, happen only when
        // none exists yet.
        if (adapter == null) {
            val glide = Glide.with(this)
            adapter = CommonUserAdapter(glide)
            shouldRefresh = true
        }
        // The listener is added only when the adapter is first attached, so a recreated list does
        // not get a second scroll listener.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter

            recyclerView.addOnScrollListener(InvitesScrollListener(layoutManager))
        }

        if (shouldRefresh) {
            refresh()
        }
    }

    /**
     * The retained adapter gets a Glide request manager for this fragment instance, so image loads
     * follow the current lifecycle.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (adapter as? CommonUserAdapter)?.also {
            it.glide = Glide.with(this)
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_groups_invites

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        toolbar = view.findViewById(R.id.toolbar)
        return view
    }

    /**
     * A null offset means refresh: the first page is loaded and the lists are cleared. Otherwise
     * the offset is the decimal string returned by the previous page.
     */
    override fun requestPage(offset: String?, callback: com.vk.api.sdk.VKApiCallback<in String>?) {
        // Once the end is reached, only paging requests are rejected with code -7; a refresh with
        // a null offset still goes through.
        if (isEndReached && offset != null) {
            callback?.fail(VKApiExecutionException(-7, "GroupsInvitesFragment", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        var offsetInt = 0

        if (offset != null && adapter != null && adapter is CommonUserAdapter) {
            // A non-numeric offset makes parseInt throw NumberFormatException.
            offsetInt = Integer.parseInt(offset)
        }

        GroupsApi.getInvites(offsetInt, 25, object : com.vk.api.sdk.VKApiCallback<VKApiGroupsInvitesResponse> {
            override fun success(result: VKApiGroupsInvitesResponse) {
                isEndReached = false

                val inviteGroups = result.items

                val adapter = adapter as? CommonUserAdapter

                if (adapter != null) {

                    if (inviteGroups.size == 0) {
                        isEndReached = true
                    }
                    // Only a refresh clears the items, so later pages are appended.
                    if (offset == null) {
                        adapter.items.clear()
                        adapter.addedFlags.clear()
                        adapter.requestedFlags.clear()
                    }
                    adapter.items.addAll(inviteGroups)

                    // addedFlags and requestedFlags get one false entry per new item, so they stay
                    // the same length as items.
                    for (i in 0 until inviteGroups.size) {
                        adapter.addedFlags.add(false)
                        adapter.requestedFlags.add(false)
                    }

                    // For example, offset "25" requests items 25 to 49 and hands back "50" as the
                    // next offset.
                    callback?.success((offsetInt + 25).toString())
                } else {
                    callback?.fail(VKApiExecutionException(-5, "GroupsInvitesFragment", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * The layout manager must be a non-null LinearLayoutManager, or this cast throws.
     */
    inner class InvitesScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }
}
