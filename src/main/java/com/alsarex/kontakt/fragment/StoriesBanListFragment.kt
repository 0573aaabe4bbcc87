/*
 * Shows the users and communities whose stories are banned and lets each entry be unbanned from a
 * popup menu. onCreateView finds the toolbar, and onViewCreated makes it the action bar. When no
 * adapter exists yet, onViewCreated builds a CommonUserAdapter with its click listener and starts
 * a refresh. The base class then calls requestPage, which fills the adapter's item list from one
 * VKStories.getBanned response. A confirmed unban calls removeUser or removeGroup, which drop the
 * matching row from that same list.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import api.APIManager
import app.kontakt.extensions.getToolbarColor
import app.settings.RefreshListFragment
import app.vk.api.VKStories
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.KListUsersGroupsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import lists.ListUtils

class StoriesBanListFragment : RefreshListFragment<VKApiOwner>() {
    companion object

    private lateinit var toolbar: Toolbar

    /**
     * Finds the first entry that is a User with the same id, removes it and notifies only that
     * position. A null user, or one no longer in the list, leaves the list unchanged.
     */
    private fun removeUser(user: User?) {
        user ?: return
        val adapter = adapter as CommonUserAdapter
        val index = adapter.items.indexOfFirst { it is User && it.id == user.id }
        if (index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    /**
     * Matches only Group entries, so a user whose id equals the group's id is never removed by
     * mistake.
     */
    private fun removeGroup(group: Group?) {
        group ?: return
        val adapter = adapter as CommonUserAdapter
        val index = adapter.items.indexOfFirst { it is Group && it.id == group.id }
        if (index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    /**
     * Reads the toolbar colour again on every resume, not only when the view is created.
     */
    override fun onResume() {
        super.onResume()
        context?.let { toolbar.setBackgroundColor(it.getToolbarColor()) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stays true when the adapter already existed. False means it was just built and still
        // needs its first load.
        var isAdapterCreated = true

        if (activity is AppCompatActivity) {
            val parent = (activity as AppCompatActivity)
            // The toolbar must already have been assigned in onCreateView, or this lateinit access
            // throws.
            parent.setSupportActionBar(toolbar)
            parent.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            parent.supportActionBar?.setDisplayShowHomeEnabled(true)
            parent.supportActionBar?.title = parent.getString(R.string.stories_banned)
        }

        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }

        // The adapter and its listener are built only when the base class holds no adapter.
        if (adapter == null) {
            isAdapterCreated = false
            adapter = CommonUserAdapter(Glide.with(this))
            (adapter as CommonUserAdapter).moreClickListener = object : UsersView.MoreClickListener() {
                override fun onUserClick(view: View, user: User) {
                    val popup = PopupMenu(context, view)
                    popup.inflate(R.menu.stories_ban_menu)
                    // Only the enable action is offered, because every entry came from the banned
                    // list.
                    popup.menu.findItem(R.id.disable).isVisible = false
                    popup.setOnMenuItemClickListener { menuItem: MenuItem? ->
                        if (menuItem?.itemId == R.id.enable) {
                            VKStories.unbanOwner(ListUtils.singleIdList(user.id),
                                    object : APIManager.ActionCallback() {
                                        override fun onError(e: VKApiExecutionException?) {
                                            super.onError(e)
                                            // Shows the exception text, or a generic message if
                                            // there is none. The context check avoids a toast once
                                            // the fragment is detached.
                                            context?.let { Toast.makeText(it, e?.toString() ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
                                        }

                                        override fun onSuccess() {
                                            // The row is removed only after the server confirms
                                            // the unban.
                                            removeUser(user)
                                            context?.let { Toast.makeText(it, view.context.getString(R.string.stories_unbanned_source), Toast.LENGTH_SHORT).show() }
                                        }
                                    }
                            )
                        }
                        // Returns false, so the menu click is reported as not consumed.
                        false
                    }
                    popup.show()
                }

                override fun onGroupClick(view: View, group: Group) {
                    val popup = PopupMenu(context, view)
                    popup.inflate(R.menu.stories_ban_menu)
                    popup.menu.findItem(R.id.disable).isVisible = false
                    popup.setOnMenuItemClickListener { menuItem: MenuItem? ->
                        if (menuItem?.itemId == R.id.enable) {
                            // Communities are addressed by negative owner ids
                            VKStories.unbanOwner(ListUtils.singleIdList(-group.id),
                                    object : APIManager.ActionCallback() {
                                        override fun onError(e: VKApiExecutionException?) {
                                            super.onError(e)
                                            context?.let { Toast.makeText(it, e?.toString() ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
                                        }

                                        override fun onSuccess() {
                                            removeGroup(group)
                                            context?.let { Toast.makeText(it, view.context.getString(R.string.stories_unbanned_source), Toast.LENGTH_SHORT).show() }
                                        }
                                    }
                            )
                        }
                        false
                    }
                    popup.show()
                }
            }
        }

        // Attaches the adapter only if the RecyclerView has none yet, so a reused adapter is not
        // set twice.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
        }

        // Only a newly built adapter triggers the initial load.
        if (!isAdapterCreated) {
            refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An adapter that already exists when the fragment is created is given this fragment's
        // Glide request manager.
        if (adapter is CommonUserAdapter) {
            (adapter as CommonUserAdapter).setGlide(Glide.with(this))
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_blacklist
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base view is asserted non-null, and the toolbar is captured here for onViewCreated
        // and onResume.
        return super.onCreateView(inflater, container, savedInstanceState)!!.apply {
            this@StoriesBanListFragment.toolbar = findViewById(R.id.toolbar)
        }
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // The whole list arrives in one response, so further pages are refused
        if (offset != null) {
            // Fails the callback with an execution exception instead of calling the API.
            callback?.fail(VKApiExecutionException(-7, "StoriesBanListFragment", false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        VKStories.getBanned(callback = object : VKApiCallback<KListUsersGroupsResponse> {
            override fun success(result: KListUsersGroupsResponse) {
                // The end flag is cleared even though the list is complete. Later page requests
                // are refused by the offset check above instead.
                isEndReached = false
                if (adapter is CommonUserAdapter) {
                    (adapter as CommonUserAdapter).items.clear()
                    (adapter as CommonUserAdapter).items.addAll(result.items)
                    // Reports the item count as a string. For example, 12 banned owners gives
                    // "12".
                    callback?.success(result.items.size.toString())
                } else {
                    // Without a CommonUserAdapter there is nowhere to put the items, so the
                    // request fails.
                    callback?.fail(VKApiExecutionException(-5, "StoriesBanListFragment", false,
                            "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // API errors are passed through unchanged.
                callback?.fail(error)
            }
        })
    }
}
