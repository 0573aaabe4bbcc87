/*
 * Shows the users and groups banned from the news feed, and lets the person lift a ban from a
 * popup menu. onCreateView finds the toolbar. onViewCreated makes that toolbar the action bar, and
 * on first use it builds a CommonUserAdapter and calls refresh(). requestPage fetches the whole
 * ban list in one call and fills the adapter's items with profiles first, then groups. Lifting a
 * ban calls NewsfeedApi.updateBan; on success, removeUser or removeGroup drops the matching row
 * from that same items list and notifies the adapter.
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
import app.kontakt.extensions.getToolbarColor
import app.settings.RefreshListFragment
import app.vk.api.NewsfeedApi
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGroupUserListsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner

class BlacklistFragment2 : RefreshListFragment<VKApiOwner>() {

    companion object

    /**
     * Assigned in onCreateView and read in onViewCreated and onResume, so it must be set before
     * either of those runs or the lateinit access throws.
     */
    private lateinit var mToolbar: Toolbar

    override fun getLayoutResId(): Int = R.layout.fragment_blacklist

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.apply {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.title = getString(R.string.newsfeed_banned)
        }
        context?.let { mToolbar.setBackgroundColor(it.getToolbarColor()) }
        var needLoad = false
        // The adapter is built and wired only when the field is null, so the click listeners below
        // are attached once. An adapter that is already set keeps its items and listeners
        // unchanged.
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            (adapter as CommonUserAdapter).moreClickListener = object : UsersView.MoreClickListener() {
                override fun onUserClick(v: View, user: User) {
                    PopupMenu(context, v).apply {
                        inflate(R.menu.newsfeed_ban_menu)
                        // Hides the more_disable entry; of the items that remain, only more_enable
                        // is acted on.
                        menu.findItem(R.id.more_disable).isVisible = false
                        // The fragment is passed by its qualified this because inside apply the
                        // plain this is the PopupMenu.
                        setOnMenuItemClickListener { onUserMenuItemClick(user, this@BlacklistFragment2, v, it) }
                        show()
                    }
                }

                private fun onUserMenuItemClick(
                    user: User,
                    fragment: BlacklistFragment2,
                    v: View,
                    menuItem: MenuItem?
                ): Boolean {
                    // Any item other than more_enable, or a null item, does nothing. The handler
                    // returns false in every case, so the click is reported as not consumed.
                    when (menuItem?.itemId) {
                        R.id.more_enable -> {
                            // Lifts the ban by user id. On success the row is removed from the
                            // local list instead of reloading the whole list.
                            NewsfeedApi.updateBan(true, userId = user.id, callback = object : APIManager.ActionCallback() {
                                override fun onError(error: VKApiExecutionException?) {
                                    super.onError(error)
                                    // The toast is shown only while the fragment still has a
                                    // context. The text falls back to an_error_occurred when error
                                    // is null.
                                    fragment.context?.let {
                                        Toast.makeText(
                                            it,
                                            error?.toString() ?: it.getString(R.string.an_error_occurred),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }

                                override fun onSuccess() {
                                    fragment.removeUser(user)
                                    fragment.context?.let {
                                        Toast.makeText(
                                            it,
                                            v.context.getString(R.string.newsfeed_enabled),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            })
                        }
                    }
                    return false
                }

                override fun onGroupClick(v: View, group: Group) {
                    PopupMenu(context, v).apply {
                        inflate(R.menu.newsfeed_ban_menu)
                        menu.findItem(R.id.more_disable).isVisible = false
                        setOnMenuItemClickListener { onGroupMenuItemClick(group, this@BlacklistFragment2, v, it) }
                        show()
                    }
                }

                private fun onGroupMenuItemClick(
                    group: Group,
                    fragment: BlacklistFragment2,
                    v: View,
                    menuItem: MenuItem?
                ): Boolean {
                    when (menuItem?.itemId) {
                        R.id.more_enable -> {
                            // Works the same way as the user case, but is keyed by groupId and
                            // removes the row through removeGroup.
                            NewsfeedApi.updateBan(true, groupId = group.id, callback = object : APIManager.ActionCallback() {
                                override fun onError(error: VKApiExecutionException?) {
                                    super.onError(error)
                                    fragment.context?.apply {
                                        Toast.makeText(
                                            fragment.context,
                                            error?.toString() ?: fragment.context?.getString(R.string.an_error_occurred),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }

                                override fun onSuccess() {
                                    fragment.removeGroup(group)
                                    fragment.context?.apply {
                                        Toast.makeText(
                                            fragment.context,
                                            v.context.getString(R.string.newsfeed_enabled),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            })
                        }
                    }
                    return false
                }
            }
            needLoad = true
        } else {
            needLoad = false
        }
        // The adapter is attached only if the RecyclerView has none yet.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
        }
        // Load only when the adapter was created just now
        if (needLoad) {
            refresh()
        }
    }

    override fun requestPage(page: String?, callback: VKApiCallback<in String>?) {
        // Only the first page, whose token is null, is ever fetched. Any later page token fails at
        // once with code -7, so the whole list arrives in a single request.
        if (page != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "NewsfeedBanListFragment",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }
        NewsfeedApi.getBannedUsers(object : VKApiCallback<VKApiGroupUserListsResponse> {
            override fun success(result: VKApiGroupUserListsResponse) {
                // Every successful load resets isEndReached.
                isEndReached = false
                (adapter as? CommonUserAdapter)?.let {
                    // Replaces the whole list on each load. For example, with 3 profiles and 2
                    // groups, items becomes those 5 entries in that order and the callback
                    // receives "5".
                    it.items.clear()
                    it.items.addAll(result.profiles)
                    it.items.addAll(result.groups)
                    callback?.success((result.profiles.size + result.groups.size).toString())
                } ?: {
                    // This is reached only when adapter is not a CommonUserAdapter. In that case
                    // the items stay unchanged and the caller gets code -5.
                    callback?.fail(
                        VKApiExecutionException(
                            -5,
                            "NewsfeedBanListFragment",
                            false,
                            "Произошла ошибка",
                            Bundle.EMPTY
                        )
                    )
                }()
            }

            // Errors pass straight to the caller's callback, and the adapter's items are left as
            // they were.
            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Applies the toolbar color again on every resume, so a changed value from getToolbarColor
        // shows up when the person returns to this screen.
        context?.let { mToolbar.setBackgroundColor(it.getToolbarColor()) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base view is asserted non-null. The toolbar is looked up here so that mToolbar is
        // ready before onViewCreated uses it.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        mToolbar = view.findViewById(R.id.toolbar)
        return view
    }

    private fun removeUser(user: User?) {
        // A null user is ignored.
        if (user == null) return
        val adapter = (adapter as CommonUserAdapter)
        var positionToDelete = -1
        // Scans for the first User entry with the same id; Group entries are skipped even when
        // their id matches. For items [User 5, Group 5, User 7] and user 7, the position is 2.
        // With no match the position stays -1 and the list is not changed.
        for (index in 0 until adapter.items.size) {
            if (adapter.items[index] is User && (adapter.items[index] as User).id == user.id) {
                positionToDelete = index
                break
            }
        }
        if (positionToDelete >= 0) {
            adapter.items.removeAt(positionToDelete)
            // Notifying with the same index keeps the RecyclerView in step with the items list
            // without rebinding every row.
            adapter.notifyItemRemoved(positionToDelete)
        }

    }

    private fun removeGroup(group: Group?) {
        if (group == null) return
        val adapter = (adapter as CommonUserAdapter)
        var positionToDelete = -1
        for (index in 0 until adapter.items.size) {
            // Works like removeUser, but matches only Group entries by id, so a User with the same
            // id is left in place.
            if (adapter.items[index] is Group && (adapter.items[index] as Group).id == group.id) {
                positionToDelete = index
                break
            }
        }
        if (positionToDelete >= 0) {
            adapter.items.removeAt(positionToDelete)
            adapter.notifyItemRemoved(positionToDelete)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? CommonUserAdapter)?.let { it.glide = Glide.with(this) }
    }
}
