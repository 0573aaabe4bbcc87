/*
 * Shows the user's favourite groups in a paged list and lets each one be removed from favourites
 * through a popup menu. Setup waits until the fragment is both visible and has a view, then
 * creates or reattaches a CommonUserAdapter and an endless-scroll listener. requestPage fetches 50
 * groups at a time from VKFave and hands the next offset back as a string, while isEndReached
 * stops further paging after an empty or failed page. Removing a group calls VKFave first and
 * drops the row from the adapter only when the server reports success.
 */
package app.favourites

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.RefreshListFragment
import app.vk.api.VKFave
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGetFavePagesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener

class FavouriteGroupsFragment : RefreshListFragment<Any>() {

    private val menuListener = MenuListener()

    /**
     * update stays true when the adapter already exists, so a view recreated around a kept adapter
     * is only reattached, not reloaded; only a newly built adapter triggers the first refresh.
     */
    private fun setupAdapter() {
        var update = true
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            (adapter as? CommonUserAdapter)?.moreClickListener = menuListener
            update = false
        }

        // Guarded so that repeated calls from setUserVisibleHint and onViewCreated do not attach
        // the adapter twice or add a second scroll listener.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            recyclerView?.addOnScrollListener(ScrollListener(layoutManager))
        }
        if (!update) refresh()
    }

    override fun getLayoutResId() = R.layout.fragment_scrollable_tab_main

    /**
     * Scans for the first item with the same id, removes it and notifies only that position; a
     * null group or no match leaves the list unchanged.
     */
    private fun removeGroup(group: Group?) = group?.let { g ->
        (adapter as CommonUserAdapter).let {
            for (i in 0 until it.items.size) {
                val p = it.items[i] as? Group
                if (p?.id == g.id) {
                    it.items.removeAt(i)
                    it.notifyItemRemoved(i)
                    break
                }
            }
        }
    }

    override fun requestPage(
        startFrom: String?,
        callback: VKApiCallback<in String>?
    ) {
        // A non-null startFrom means a next-page request; once the end is flagged these fail with
        // code -7 until a refresh (null startFrom) succeeds and clears the flag.
        if (isEndReached && startFrom != null) {
            callback?.fail(VKApiExecutionException(-7, "FaveGroupsFragment.willRefreshOrLoadNextPageWithNextItem", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        // startFrom is the string this method returned earlier, e.g. "50" gives offset 50 and,
        // after success, "100" for the following page; a refresh always starts at 0.
        var offsetVal = 0
        if (startFrom != null && adapter != null && adapter is CommonUserAdapter) {
            offsetVal = startFrom.toInt()
        }
        VKFave.getGroupPages(offsetVal, 50, object : VKApiCallback<VKApiGetFavePagesResponse> {
            override fun success(result: VKApiGetFavePagesResponse) {
                FavouriteGroupsFragment@isEndReached = false

                val groups = result.items.map {  it.obj as Group }
                // The offset of the next page is passed on to the callback
                (FavouriteGroupsFragment@adapter as? CommonUserAdapter)?.run {
                    // An empty page marks the end, but the callback still receives success with
                    // the next offset.
                    if (groups.isEmpty()) FavouriteGroupsFragment@isEndReached = true
                    // Only a refresh replaces the list; page loads append to it.
                    if (startFrom == null) items.clear()
                    items.addAll(groups)
                    callback?.success("${offsetVal + 50}")
                } ?: callback?.fail(VKApiExecutionException(-7, "FavouritesGroupsFragment.willRefreshOrLoadNextPageWithNextItem", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request also blocks paging until the next refresh.
                FavouriteGroupsFragment@isEndReached = true

                callback?.fail(error)
            }
        })
    }

    private inner class ScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(current_page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    private inner class MenuListener: UsersView.MoreClickListener() {
        override fun onGroupClick(view: View, group: Group) {
            val menu = PopupMenu(context, view)

            menu.inflate(R.menu.fave_users_more_menu)


            // Both branches return false; removal runs asynchronously and the list changes only
            // later in RemoveCallback.
            fun onMenuItemSelected(fragment: FavouriteGroupsFragment, item: MenuItem?): Boolean = when(item?.itemId) {
                R.id.more_menu_remove_from_fave -> {
                    VKFave.removeGroup(group.id, RemoveCallback(fragment, group))

                    false
                }
                else -> false
            }

            menu.setOnMenuItemClickListener { onMenuItemSelected(this@FavouriteGroupsFragment, it) }

            menu.show()
        }

        /**
         * Holds the fragment and group explicitly so the result handler can update that fragment's
         * list.
         */
        private inner class RemoveCallback(private val fragment: FavouriteGroupsFragment, private val group: Group): VKApiCallback<Boolean> {
            override fun success(result: Boolean) = onRemoveResult(result)

            override fun fail(error: VKApiExecutionException) {
                fragment.context?.run {
                    // Falls back to the generic error string when the exception has no message.
                    Toast.makeText(this, error.message ?: fragment.context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }

            fun onRemoveResult(result: Boolean) {
                // false means the server did not remove the favourite, so the row stays in the
                // list.
                if (result) {
                    fragment.removeGroup(group)

                    fragment.context?.run {
                        Toast.makeText(this, R.string.fave_deleted, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    fragment.context?.run {
                        Toast.makeText(this, R.string.fave_not_deleted, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    }

    private var userVisible = false

    /**
     * Setup runs when the tab becomes visible and a view exists; onViewCreated covers the opposite
     * order, so whichever event arrives last triggers it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        userVisible = isVisibleToUser

        if (userVisible && view != null) {
            setupAdapter()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && getView() != null) {
            setupAdapter()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // If an adapter already exists when the fragment is created, it is given a Glide instance
        // tied to this fragment.
        super.onCreate(savedInstanceState)

        (adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

}
