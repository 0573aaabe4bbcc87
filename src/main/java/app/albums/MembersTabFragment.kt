/*
 * Shows the members of a group in a paged, scrollable list. For admins, it also lets each row's
 * more button open a menu to ban or remove that entry. The list is set up once the tab is both
 * visible and has a view, and scrolling calls load(true). requestPage fetches 50 members per call,
 * starting at an offset carried in the page string. RemoveUserCallback drops a removed user from
 * the adapter and counts it in removedCount, which requestPage subtracts from the next offset.
 */
package app.albums

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import dialogs.DialogHelper
import app.kontakt.extensions.openManageGroupBan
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

class MembersTabFragment : RefreshListFragment<User>() {
    companion object {}

    /**
     * Id read from the arguments in setupList and passed to GroupsApi.getMembers,
     * GroupsApi.removeUser and the ban screen; stays 0 if the key is missing.
     */
    private var userId: Int = 0
    /**
     * Only when true does setupList attach the popup menus to a newly built adapter; it is read
     * before the adapter is built, so it must be in the arguments at the first setup.
     */
    private var isAdmin: Boolean = false
    private var adminLevel: Int = 0
    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main
    /**
     * Last visibility hint; setupList runs only once this is true and the view exists, whichever
     * of the two comes last.
     */
    private var userVisible: Boolean = false
    /**
     * Members removed since the last page request; requestPage subtracts it from the next offset
     * so members that moved up after a removal are not skipped, and resets it on a fresh load.
     */
    private var removedCount: Int = 0

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.userVisible = isVisibleToUser
        // The view may not exist yet when the hint arrives, in which case onViewCreated runs the
        // setup instead.
        if (isVisibleToUser && view != null) {
            setupList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null) {
            setupList()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? CommonUserAdapter)?.apply {
            glide = Glide.with(this@MembersTabFragment)
        }
    }

    /**
     * Reads the arguments again on each call, builds the adapter and menus only the first time,
     * and refreshes only when it has just built the adapter, so coming back to the tab keeps the
     * loaded list.
     */
    private fun setupList() {
        arguments?.also { args ->
            if (args.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id")) {
                userId = args.getInt("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id")
            }
            if (args.containsKey("is_admin")) {
                isAdmin = args.getBoolean("is_admin", false)
            }
            if (args.containsKey("admin_level")) {
                adminLevel = args.getInt("admin_level", 0)
            }
        }

        var isListNeedUpdate = true
        when (adapter) {
            null -> {
                adapter = CommonUserAdapter(Glide.with(this))
                if (isAdmin) {
                    (adapter as? CommonUserAdapter)?.apply {
                        moreClickListener = object: UsersView.MoreClickListener() {
                            override fun onUserClick(view: View, user: User) {
                                // A row whose id equals APIManager.userId opens no menu at all.
                                if (user.id == APIManager.userId) {
                                    return
                                }
                                val popupMenu = PopupMenu(context, view)
                                popupMenu.inflate(R.menu.manage_group_user_more_menu)
                                popupMenu.setOnMenuItemClickListener {
                                    val id = it?.itemId
                                    when (id) {
                                        R.id.group_ban_user -> {
                                            context?.openManageGroupBan(userId, user.id, isAdmin, adminLevel)
                                        }
                                        R.id.group_remove_user -> {
                                            val summary = this@MembersTabFragment.getString(R.string.groups_remove_user_question)
                                            val yes = this@MembersTabFragment.getString(R.string.yes)
                                            val no = this@MembersTabFragment.getString(R.string.cancel)
                                            // Removal is requested only after the confirm button;
                                            // the callback updates the list and removedCount when
                                            // the server accepts it.
                                            DialogHelper.showTwoButtonDialog(context, summary, null, yes, no, DialogInterface.OnClickListener { dialog, _ ->
                                                GroupsApi.removeUser(userId, user.id, RemoveUserCallback(user))
                                                dialog.dismiss()
                                            }, DialogInterface.OnClickListener { dialog, _ ->
                                                dialog.dismiss()
                                            })
                                        }
                                    }

                                    return@setOnMenuItemClickListener false
                                }
                                popupMenu.show()
                            }

                            override fun onGroupClick(view: View, group: Group) {
                                val popupMenu = PopupMenu(context, view)
                                popupMenu.inflate(R.menu.manage_group_user_more_menu)
                                // Groups get only the ban item, since the remove item is hidden
                                // for them.
                                popupMenu.menu.findItem(R.id.group_remove_user)?.isVisible = false
                                popupMenu.setOnMenuItemClickListener {
                                    val id = it?.itemId
                                    when (id) {
                                        R.id.group_ban_user -> {
                                            // The group's id is passed negated, e.g. group 42 goes
                                            // as -42, to the same ban screen used for users.
                                            context?.openManageGroupBan(userId, -group.id, isAdmin, adminLevel)
                                        }
                                    }

                                    return@setOnMenuItemClickListener false
                                }
                                popupMenu.show()
                            }
                        }
                    }
                }
            }
            else -> {
                isListNeedUpdate = false
            }
        }

        // Binding and the scroll listener happen only while the RecyclerView has no adapter, so
        // repeated setupList calls do not stack extra scroll listeners.
        if (recyclerView2?.adapter == null) {
            recyclerView2?.adapter = adapter
            recyclerView2?.addOnScrollListener(MembersScrollListener(layoutManager))
        }

        if (isListNeedUpdate) {
            refresh()
        }
    }

    /**
     * Casts the layout manager to LinearLayoutManager, so the list must use one or construction
     * throws; the page number passed to onLoadMore is ignored and load(true) is called.
     */
    inner class MembersScrollListener(layoutManager: RecyclerView.LayoutManager?): EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    /**
     * Holds the user picked in the menu so a successful removal can take that row out of the
     * adapter.
     */
    private inner class RemoveUserCallback(val user: User) : APIManager.ActionCallback() {

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            context?.let {
                // Shows the exception text, or a generic message when it is null; nothing is shown
                // once the fragment has no context.
                Toast.makeText(it, e?.toString() ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            when (adapter) {
                is CommonUserAdapter -> {
                    (adapter as CommonUserAdapter).removeUser(user)
                    // Counted only when the row was actually removed from a CommonUserAdapter.
                    removedCount++
                }
            }
            context?.let {
                Toast.makeText(it, it.getString(R.string.groups_removed_user), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * page is null for a fresh load and otherwise the offset string passed to the previous
     * success, e.g. "50" after the first page.
     */
    override fun requestPage(page: String?, callback: VKApiCallback<in String>?) {
        // Once the end is reached, further pages fail with code -7 without a request, but a fresh
        // load with page null still goes through.
        if (isEndReached && page != null) {
            callback?.fail(VKApiExecutionException(-7, "MembersTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var offset = 0
        if (page == null) removedCount = 0
        if (page != null) {
            if (adapter != null) {
                when (adapter) {
                    is CommonUserAdapter -> {
                        // With page "100" and 3 members removed since, the request starts at 97
                        // and removedCount goes back to 0.
                        offset = page.toInt() - removedCount
                        removedCount = 0
                    }
                }
            }
        }
        val pageSize = 50
        GroupsApi.getMembers(userId, "id_asc", offset, pageSize, callback = object: VKApiCallback<VKApiGetListUsersResponse> {
            override fun success(result: VKApiGetListUsersResponse) {
                // Cleared on every success so that only an empty page, checked below, sets it
                // again.
                this@MembersTabFragment.isEndReached = false
                val uList = result.items

                when (adapter) {
                    is CommonUserAdapter -> {
                        if (uList.isEmpty()) {
                            this@MembersTabFragment.isEndReached = true
                        }
                        // A fresh load replaces the list; later pages append.
                        if (page == null)
                            (adapter as CommonUserAdapter).items.clear()

                        (adapter as CommonUserAdapter).items.addAll(uList)
                        // The next offset is offset plus 50 whatever the number of items returned,
                        // e.g. 97 gives "147".
                        callback?.success((offset + pageSize).toString())
                    }
                    else -> callback?.fail(VKApiExecutionException(-5, "MembersTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request also marks the end, so scrolling stops requesting until a fresh
                // load succeeds and clears the flag.
                this@MembersTabFragment.isEndReached = true
                callback?.fail(error)
            }
        })
    }
}
