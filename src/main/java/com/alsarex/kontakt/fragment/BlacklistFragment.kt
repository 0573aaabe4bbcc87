/*
 * Shows the account's banned users and groups in a paged list and lets each entry be taken off
 * that list from a popup menu. requestPage loads 25 entries at a time through
 * VkAccountApi.getBanned, using the running offset, as a string, as the page token, and
 * BlacklistScrollListener asks for more pages while scrolling. Each unban request carries a
 * BlacklistUserCallback or BlacklistGroupCallback, which on success goes through the companion
 * functions to remove the matching row from the shared CommonUserAdapter. mToolbar is set in
 * onCreateView and must be set before onViewCreated or onResume use it.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.vk.api.VkAccountApi
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.KListUsersGroupsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.getToolbarColor

class BlacklistFragment : RefreshListFragment<User>() {

    /**
     * Assigned in onCreateView; because it is lateinit, reading it before then throws.
     */
    private lateinit var mToolbar: Toolbar

    /**
     * Removes the first row that is a User with the same id; the type check keeps a Group with the
     * same number in place. A null argument or no match leaves the list unchanged.
     */
    private fun removeUserFromAdapter(u: User?) {
        if (u == null) {
            return
        }
        val adapter = adapter as CommonUserAdapter
        // Searching over indices gives the position that notifyItemRemoved needs, with -1 when
        // nothing matches.
        val index = adapter.items.indices.firstOrNull {
            val item = adapter.items[it]
            item is User && item.id == u.id
        } ?: -1
        if (index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    /**
     * Works like removeUserFromAdapter but matches only Group rows.
     */
    private fun removeGroupFromAdapter(g: Group?) {
        if (g == null) {
            return
        }
        val adapter = adapter as CommonUserAdapter
        val index = adapter.items.indices.firstOrNull {
            val item = adapter.items[it]
            item is Group && item.id == g.id
        } ?: -1
        if (index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    /**
     * Reapplies the color from getToolbarColor each time the fragment resumes, not only when the
     * view is created.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            this.mToolbar.setBackgroundColor(it.getToolbarColor())
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Records whether an adapter already existed before this call; only a newly built adapter
        // leads to the refresh at the end.
        var adapterNonNull = true

        (this.activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(mToolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
            it.supportActionBar?.setTitle(it.getString(R.string.black_list))
        }


        context?.let {
            this.mToolbar.setBackgroundColor(it.getToolbarColor())
        }

        if (adapter == null) {
            adapterNonNull = false

            // Built once and kept in the inherited adapter field, so the menu listeners below are
            // attached only when the adapter is first created.
            adapter = CommonUserAdapter(Glide.with(this))
            (adapter as CommonUserAdapter).moreClickListener = object :
                UsersView.MoreClickListener() {

                override fun onUserClick(view: View, user: User) {
                    // Each tap builds a new popup, and the callback below is created anew for each
                    // menu choice.
                    val popupMenu = PopupMenu(requireContext(), view)
                    popupMenu.inflate(R.menu.blacklist_more_menu)
                    popupMenu.setOnMenuItemClickListener { menuItem ->
                        val callback = BlacklistUserCallback(this@BlacklistFragment, user, view)
                        menuItem?.itemId?.let { id ->
                            when (id) {
                                R.id.more_menu_remove_blacklist -> {
                                    // The row stays in the list until BlacklistUserCallback
                                    // reports success and removes it.
                                    VkAccountApi.unbanUser(user.id, callback)
                                    return@setOnMenuItemClickListener false
                                }
                                else -> return@setOnMenuItemClickListener false
                            }
                        }
                        return@setOnMenuItemClickListener false
                    }

                    popupMenu.show()
                }

                override fun onGroupClick(view: View, group: Group) {
                    val popupMenu = PopupMenu(requireContext(), view)
                    popupMenu.inflate(R.menu.blacklist_more_menu)
                    popupMenu.setOnMenuItemClickListener { menuItem ->
                        menuItem?.itemId?.let { id ->
                            when (id) {
                                // On success, BlacklistGroupCallback removes the Group row rather
                                // than a User row.
                                R.id.more_menu_remove_blacklist -> {
                                    // Groups are unbanned by their negative owner id
                                    VkAccountApi.unbanUser(
                                        -group.id,
                                        BlacklistGroupCallback(this@BlacklistFragment, group, view)
                                    )
                                    return@setOnMenuItemClickListener false
                                }
                                else -> return@setOnMenuItemClickListener false
                            }
                        }
                        return@setOnMenuItemClickListener false
                    }

                    popupMenu.show()
                }
            }


        }

        // The adapter and scroll listener are attached only while the RecyclerView has no adapter,
        // so the same view does not get a second listener.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            val layoutManager = layoutManager
            recyclerView.addOnScrollListener(
                BlacklistScrollListener(
                    this,
                    layoutManager
                )
            )
        }

        if (!adapterNonNull) {
            this.refresh()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? CommonUserAdapter)?.apply {
            // Points the adapter's Glide at this fragment instance, because the adapter can be
            // kept from an earlier view while the view is rebuilt.
            this.glide = Glide.with(this@BlacklistFragment)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_blacklist
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // view!! throws if the base class returns no view, and the inflated layout must contain
        // R.id.toolbar.
        mToolbar = view!!.findViewById(R.id.toolbar)

        return view
    }

    override fun requestPage(
        page: String?,
        callback: VKApiCallback<in String>?
    ) {
        // Once the end is reached, only a refresh (page null) goes through; any further page
        // request fails at once with the -7 error.
        if (isEndReached && page != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "BlacklistFragment.willRefresh",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }

        // A null page starts at offset 0; otherwise page is the offset string reported by the
        // previous success, and toInt throws if it is not numeric.
        var offset = 0
        if (page != null && adapter is CommonUserAdapter) {
            offset = page.toInt()
        }

        VkAccountApi.getBanned(offset = offset, count = 25, callback = object: VKApiCallback<KListUsersGroupsResponse> {
            override fun success(result: KListUsersGroupsResponse) {
                // Any successful response clears the end flag; it is set again below only when the
                // page comes back empty.
                isEndReached = false

                // Example: the first call uses offset 0, gets 25 items and reports "25"; the next
                // call with "25" gets 10 and reports "35"; a call with "35" that gets 0 items
                // marks the end.
                val items = result.items
                (adapter as? CommonUserAdapter)?.let {
                    if (items.isEmpty()) {
                        isEndReached = true
                    }

                    // A null page replaces the list, and later pages append to it.
                    if (page == null) {
                        it.items.clear()
                    }
                    it.items.addAll(items)

                    // The next page starts after the items just loaded
                    callback?.success(items.size.plus(offset).toString())

                } ?: callback?.fail(
                    VKApiExecutionException(
                        -7,
                        "BlacklistFragment.willRefresh",
                        false,
                        "Данные уже загружаются или больше нет данных.",
                        Bundle.EMPTY
                    )
                )
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed load also sets the end flag, so later page requests fail until a
                // refresh succeeds.
                isEndReached = true

                callback?.fail(error)
            }

        })
    }

    companion object {

        /**
         * Entry points that the callback classes use to reach the private removal methods.
         */
        fun onUserUnblocked(fragment: BlacklistFragment, u: User?) {
            fragment.removeUserFromAdapter(u)
        }

        fun onGroupUnblocked(fragment: BlacklistFragment, g: Group?) {
            fragment.removeGroupFromAdapter(g)
        }
    }

}
