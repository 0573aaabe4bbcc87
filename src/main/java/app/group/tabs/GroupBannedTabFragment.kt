/*
 * Shows the users and communities banned from a group, loaded page by page through
 * GroupsApi.getBanned, and lets admins unban any row except their own. setupAdapter reads the
 * fragment arguments, creates a CommonUserAdapter once, attaches it and the scroll listener, then
 * starts the first refresh. It runs only when the tab is both visible and has a view, so whichever
 * of setUserVisibleHint and onViewCreated comes second triggers it. requestPage turns a string
 * token into an offset, fills the adapter's three parallel lists and passes the next offset back.
 * The unban callbacks remove the row and show a toast.
 */
package app.group.tabs

import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dialogs.DialogHelper
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.groups.KGroupsGetBannedResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.vk.api.GroupsApi
import ui.callback.EndlessScrollListener

class GroupBannedTabFragment : RefreshListFragment<Any>() {

    /**
     * Stays 0 until the arguments supply "group_id", and it is read before the first getBanned
     * request.
     */
    private var groupId: Int = 0
    private var isAdmin: Boolean = false
    private var adminLevel: Int = 0

    /**
     * Holds the last value given to setUserVisibleHint, so onViewCreated knows whether the tab was
     * shown before its view existed.
     */
    private var userVisible: Boolean = false
    private var scrollListener: EndlessScrollListener? = null

    /**
     * Runs on every visibility change, so arguments are read again each time, and keys that are
     * missing leave the previous values in place.
     */
    private fun setupAdapter() {
        val arguments = arguments
        if (arguments != null) {
            if (arguments.containsKey("group_id")) {
                groupId = arguments.getInt("group_id")
            }
            if (arguments.containsKey("is_admin")) {
                isAdmin = arguments.getBoolean("is_admin", false)
            }
            if (arguments.containsKey("admin_level")) {
                adminLevel = arguments.getInt("admin_level", 0)
            }
        }
        // True only when the adapter already exists, so becoming visible again reuses the loaded
        // rows instead of refreshing.
        val willRefresh: Boolean
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            willRefresh = false
            // The more-click listener is attached only when the adapter is first created, so a
            // later change to isAdmin does not add or remove it.
            if (isAdmin) {
                (adapter as? CommonUserAdapter)?.setMoreClickListener(object : UsersView.MoreClickListener() {
                    override fun onUserClick(view: View, user: User) {
                        // The current user cannot be unbanned by himself
                        if (user.id == APIManager.getUserId()) {
                            return
                        }

                        val popupMenu = PopupMenu(context, view)
                        popupMenu.inflate(R.menu.manage_group_banned_more_menu)
                        popupMenu.setOnMenuItemClickListener { item ->
                            if (item != null && item.itemId == R.id.group_unban) {
                                val title = getString(R.string.groups_unban_question)
                                val btnPositive = getString(R.string.yes)
                                val btnNegative = getString(R.string.cancel)

                                DialogHelper.showTwoButtonDialog(context, title, null, btnPositive, btnNegative,
                                    { di, _ ->
                                        GroupsApi.unban(groupIdOf(this@GroupBannedTabFragment), user.id, UnbanUserCallback(this@GroupBannedTabFragment, user))
                                        di.dismiss()
                                    },
                                    { di, _ -> di.dismiss() })
                            }
                            // Returning false reports the menu click as not consumed, even when
                            // the dialog was shown.
                            false
                        }
                        popupMenu.show()

                    }

                    override fun onGroupClick(view: View, group: Group) {
                        val popupMenu = PopupMenu(context, view)
                        popupMenu.inflate(R.menu.manage_group_banned_more_menu)
                        popupMenu.setOnMenuItemClickListener { item ->
                            if (item != null && item.itemId == R.id.group_unban) {
                                val title = getString(R.string.groups_unban_question)
                                val btnPositive = getString(R.string.yes)
                                val btnNegative = getString(R.string.cancel)

                                DialogHelper.showTwoButtonDialog(context, title, null, btnPositive, btnNegative,
                                    { di, _ ->
                                        GroupsApi.unban(groupIdOf(this@GroupBannedTabFragment), -group.id, UnbanGroupCallback(this@GroupBannedTabFragment, group))
                                        di.dismiss()
                                    },
                                    { di, _ -> di.dismiss() })
                            }
                            false
                        }
                        popupMenu.show()
                    }
                })
            }

        } else {
            willRefresh = true
        }
        // The listener is added only when the RecyclerView has no adapter yet, so a view that is
        // already set up never gets a second scroll listener.
        if (recyclerView2?.adapter == null) {
            recyclerView2?.adapter = adapter

            if (scrollListener == null) {
                // The !! throws if there is no layout manager when the first listener is created.
                scrollListener = LoadMoreListener(layoutManager!!)
            } else if (layoutManager != null) {
                // Reusing the listener after the view is recreated means pointing it at the new
                // layout manager.
                scrollListener?.layoutManager = layoutManager!!
            }
            scrollListener?.visibleThreshold = 10
            scrollListener?.let { recyclerView2?.addOnScrollListener(it) }
        }

        if (!willRefresh) {
            refresh()
        }
    }

    override fun setUserVisibleHint(value: Boolean) {
        super.setUserVisibleHint(value)

        userVisible = value
        if (userVisible && view != null) {
            setupAdapter()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (userVisible && this.view != null) {
            setupAdapter()
        }
    }

    /**
     * If the adapter outlived an earlier instance, it is rebound to this fragment's Glide request
     * manager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (adapter is CommonUserAdapter) {
            (adapter as CommonUserAdapter).setGlide(Glide.with(this))
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    /**
     * A null b asks for the first page; otherwise b is the offset string returned by the previous
     * success. Once the end is reached, later pages fail at once with code -7, but a null token
     * still loads, so refresh keeps working.
     */
    override fun requestPage(b: String?, c: VKApiCallback<in String>?) {
        if (isEndReached && b != null) {
            c?.fail(VKApiExecutionException(-7, "GroupBannedTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        // Example: token "50" gives offset 50 and asks for items 50 to 99. A non-numeric token
        // makes parseInt throw.
        val offset = if (b != null && adapter != null && adapter is CommonUserAdapter) Integer.parseInt(b) else 0
        GroupsApi.getBanned(groupId, offset, 50, null, object : VKApiCallback<KGroupsGetBannedResponse> {
            override fun success(result: KGroupsGetBannedResponse) {
                // The flag is cleared first and set again only when this page comes back empty.
                isEndReached = false

                val usersView = adapter as? CommonUserAdapter
                if (usersView != null) {
                    if (result.items.size == 0) {
                        isEndReached = true
                    }

                    // On a first-page load, all three lists are cleared together so their indexes
                    // stay aligned.
                    if (b == null) {
                        usersView.items.clear()
                        usersView.addedFlags.clear()
                        usersView.requestedFlags.clear()
                    }

                    usersView.items.addAll(result.items)

                    // Adds one false to each flag list per item, so the flag lists stay the same
                    // length as items.
                    for (banned in result.items) {
                        usersView.addedFlags.add(false)
                        usersView.requestedFlags.add(false)
                    }

                    // The next token is always offset + 50, whatever the page size; 30 items at
                    // offset 0 still give "50".
                    c?.success((offset + 50).toString())
                } else {
                    c?.fail(VKApiExecutionException(-5, "GroupBannedTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            // Any failure blocks further paging until a request with a null token succeeds.
            override fun fail(error: VKApiExecutionException) {
                isEndReached = true
                c?.fail(error)
            }
        })
    }

    /**
     * Holds the fragment strongly; once it is detached its context is null, so the toast is
     * skipped.
     */
    class UnbanUserCallback internal constructor(private val fragment: GroupBannedTabFragment, private val user: User) : APIManager.ActionCallback() {
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val context = fragment.context
            if (context != null) {
                // Shows the exception text if there is one, or else a generic message.
                Toast.makeText(context, e?.toString() ?: context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            (adapterOf(fragment) as? CommonUserAdapter)?.removeUser(user)
            val context = fragment.context
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.groups_unbanned_user), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Works like UnbanUserCallback but removes a group row and uses the group message.
     */
    class UnbanGroupCallback internal constructor(private val fragment: GroupBannedTabFragment, private val group: Group) : APIManager.ActionCallback() {
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val context = fragment.context
            if (context != null) {
                Toast.makeText(context, e?.toString() ?: context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            (adapterOf(fragment) as? CommonUserAdapter)?.removeGroup(group)
            val context = fragment.context
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.groups_unbanned_group), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The cast throws a ClassCastException if the RecyclerView uses a layout manager other than
     * LinearLayoutManager.
     */
    private inner class LoadMoreListener(layoutManager: RecyclerView.LayoutManager) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    companion object {

        /**
         * Lets the nested, non-inner callback classes reach the fragment's adapter.
         */
        internal fun adapterOf(fragment: GroupBannedTabFragment): RecyclerView.Adapter<*>? {
            return fragment.adapter
        }

        /**
         * Returns the id that was last read from the arguments, which stays 0 if "group_id" was
         * never given.
         */
        internal fun groupIdOf(fragment: GroupBannedTabFragment): Int {
            return fragment.groupId
        }
    }
}
