/*
 * Shows the users invited to a group as a paged list, fetched fifty at a time through
 * GroupsApi.getInvitedUsers and added to a CommonUserAdapter. Setup runs once the tab is both
 * visible and has a view, whichever of setUserVisibleHint or onViewCreated comes second. It reads
 * the group arguments, creates the adapter and the scroll listener, and starts a refresh.
 * requestPage reads its startFrom string as a numeric offset, and the scroll listener asks for
 * more pages through load(true). For admins, each row gets a popup menu that can cancel an
 * invitation after the user confirms. A successful removal drops the row locally and is counted in
 * removedCount, so the next offset moves back.
 */
package app.group.tabs

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import api.APIManager

import dialogs.DialogHelper

import app.settings.RefreshListFragment

import app.vk.api.GroupsApi

import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import ui.callback.EndlessScrollListener

class GroupInvitedTabFragment : RefreshListFragment<Any>() {
    /**
     * Filled from the "group_id" argument, and stays 0 until setupRecyclerView reads it.
     */
    private var groupId = 0
    private var isAdmin = false
    private var adminLevel = 0
    /**
     * Holds the last value passed to setUserVisibleHint, so onViewCreated does not run setup for a
     * tab the user cannot see.
     */
    private var isVisible = false
    private var scrollListener: EndlessScrollListener? = null
    /**
     * Counts the rows removed since the last page request; it is subtracted from the next offset
     * and then reset to zero.
     */
    private var removedCount = 0

    /**
     * The arguments are read again on every call, but a key missing from the bundle leaves the
     * earlier value in place.
     */
    private fun setupRecyclerView() {
        val arguments = arguments
        var hasRecyclerView = true
        if (arguments != null) {
            if (arguments.containsKey("group_id")) groupId = arguments.getInt("group_id")
            if (arguments.containsKey("is_admin")) isAdmin = arguments.getBoolean("is_admin", false)
            if (arguments.containsKey("admin_level")) adminLevel = arguments.getInt("admin_level", 0)
        }
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            // Only admins get the per-row menu; for other users the rows have no remove action.
            if (isAdmin) (adapter as CommonUserAdapter).setMoreClickListener(userActionListener)
        } else {
            hasRecyclerView = false
        }
        // The adapter and scroll listener are attached only when the RecyclerView has no adapter,
        // so repeated visibility changes do not add the listener twice. A listener that already
        // exists is kept and pointed at the current layoutManager.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            if (scrollListener == null) {
                scrollListener = GroupInvitedLoadMoreListener(this, layoutManager)
            } else {
                layoutManager?.let { scrollListener?.layoutManager = it }
            }
            scrollListener?.visibleThreshold = 10
            scrollListener?.let { recyclerView?.addOnScrollListener(it) }
        }
        // the first page is loaded only when the adapter has just been created
        if (hasRecyclerView) refresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isVisible = isVisibleToUser
        // Setup runs here only when a view exists; otherwise onViewCreated runs it later if the
        // tab is still visible.
        if (isVisibleToUser && view != null) setupRecyclerView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isVisible && this.view != null) setupRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // An adapter kept from earlier gets a Glide request manager tied to this fragment again.
        if (adapter is CommonUserAdapter) (adapter as CommonUserAdapter).setGlide(Glide.with(this))
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_scrollable_tab_main
    }

    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        // Only paging requests, where startFrom is not null, are refused while loading or after
        // the end. A refresh with null startFrom always goes through and starts again at offset 0.
        if (isLoadingOrEnded() && startFrom != null) {
            if (callback != null) {
                callback.fail(VKApiExecutionException(-7,
                        "GroupInvitedTabFragment.willRefresh", false,
                        "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            }
            return
        }
        // For example, startFrom "100" with two invitations removed since the last request gives
        // start 98. A non-numeric startFrom makes toInt throw.
        var start = 0
        if (startFrom != null && adapter is CommonUserAdapter) start = startFrom.toInt() - removedCount
        removedCount = 0
        GroupsApi.getInvitedUsers(groupId, start, 50, object : VKApiCallback<VKApiGetListUsersResponse> {
            override fun success(result: VKApiGetListUsersResponse) {
                // The flag is cleared on every successful reply and set again only when the page
                // is empty.
                isEndReached = false
                val adapter = adapter
                if (adapter is CommonUserAdapter) {
                    if (result.items.size == 0) isEndReached = true
                    // A refresh replaces the list, while a page request adds to it.
                    if (startFrom == null) {
                        adapter.items.clear()
                        adapter.addedFlags.clear()
                        adapter.requestedFlags.clear()
                    }
                    // items, addedFlags and requestedFlags are filled in step, with one false flag
                    // of each kind per user, so their indexes stay aligned.
                    for (item in result.items) {
                        adapter.items.add(item)
                        adapter.addedFlags.add(false)
                        adapter.requestedFlags.add(false)
                    }
                    // The next offset is start plus the page size, not plus the number of users
                    // returned: start 98 gives "148".
                    callback?.success((start + 50).toString())
                } else {
                    // Without a CommonUserAdapter nothing is added, and the caller gets error code
                    // -5.
                    callback?.fail(VKApiExecutionException(-5,
                            "GroupInvitedTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request sets the same end flag as an empty page before the error is
                // passed on.
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    private val userActionListener: UsersView.MoreClickListener = object : UsersView.MoreClickListener() {
        override fun onGroupClick(view: View, group: Group) {}
        override fun onUserClick(view: View, user: User) {
            // No menu is offered on the signed-in user's own row.
            if (user.id == APIManager.userId) return
            val menu = PopupMenu(context, view)
            menu.inflate(R.menu.manage_group_invited_more_menu)
            menu.setOnMenuItemClickListener { item: MenuItem? ->
                val id = item?.getItemId()
                if (id == R.id.group_remove) {
                    // The removal request is sent only after the user confirms with the yes
                    // button. The dialog closes right after the request is sent, without waiting
                    // for the result.
                    DialogHelper.showTwoButtonDialog(context, getString(R.string.groups_remove_invite_question), null,
                            getString(R.string.yes), getString(R.string.cancel), { dialogInterface: DialogInterface?, _: Int ->
                        GroupsApi.removeUser(groupId, user.id, object : APIManager.ActionCallback() {
                            override fun onError(error: VKApiExecutionException?) {
                                super.onError(error)
                                // The reply may arrive after the fragment has lost its context; in
                                // that case the toast is skipped.
                                val context = context
                                if (context != null) Toast.makeText(context,
                                        if (error != null) error.toString() else context.getString(R.string.an_error_occurred),
                                        Toast.LENGTH_SHORT).show()
                            }

                            override fun onSuccess() {
                                val adapter = adapter
                                // On success only the local row is removed, with no reload from
                                // the server; the next page offset is moved back by one.
                                if (adapter is CommonUserAdapter) {
                                    (adapter as CommonUserAdapter).removeUser(user)
                                    removedCount++
                                }
                                val context = context
                                if (context != null) Toast.makeText(context, context.getString(R.string.groups_removed_invite),
                                        Toast.LENGTH_SHORT).show()
                            }
                        })
                        dialogInterface?.dismiss()
                    }, { dialogInterface: DialogInterface?, _: Int -> dialogInterface?.dismiss() })
                }
                // Every menu click returns false, including the handled remove item.
                false
            }
            menu.show()
        }
    }
    /**
     * The layout manager must be a non-null LinearLayoutManager, because the cast throws
     * otherwise.
     */
    private class GroupInvitedLoadMoreListener(tab: GroupInvitedTabFragment, layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(

            layoutManager as LinearLayoutManager) {
        private val tab: GroupInvitedTabFragment

        init {
            this.tab = tab
        }

        /**
         * page and totalItemsCount are ignored; the fragment's load(true) decides what to request.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            tab.load(true)
        }
    }

    companion object
}
