/*
 * Shows the user's favourite people as a paged list, fetched 50 at a time with
 * VKFave.getUserPages, and lets each one be removed from favourites through a popup menu. Setup
 * waits until the fragment is both visible and has a view. It then creates the adapter with an
 * inline more-click listener once and triggers refresh only on that first creation. requestPage
 * maps each page entry's obj to a User and appends it, or on a reload replaces the items, then
 * returns the next offset as a string token. Deletion runs through DeletePersonCallback, which
 * calls removeUser to drop the matching row.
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
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGetFavePagesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener

class FavouritePeopleFragment: RefreshListFragment<Any>() {

    /**
     * The last visibility hint, read by onViewCreated when the hint arrived before the view
     * existed.
     */
    private var userVisible: Boolean = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser

        if (isVisibleToUser && view != null)
            setupAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Covers a fragment that became visible before its view was created.
        if (userVisible && this.view != null)
            setupAdapter()
    }

    /**
     * Only an adapter that already exists at this point gets a Glide instance bound to this
     * fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (adapter as? CommonUserAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId() = R.layout.fragment_scrollable_tab_main

    /**
     * Builds the adapter and wires the recycler view at most once each, so repeated visibility
     * changes neither reload nor add more scroll listeners.
     */
    private fun setupAdapter() {
        var adapterWasSet = true
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            (adapter as CommonUserAdapter).setMoreClickListener(object : UsersView.MoreClickListener() {

                // The user's id names the favourite to remove; the row is dropped only when
                // DeletePersonCallback gets a true answer.
                private fun removeUserFromFave(id: Int, user: User) {
                    VKFave.removeUser(id, DeletePersonCallback(this@FavouritePeopleFragment, user))

                }

                private fun onMenuItemClick(user: User, item: MenuItem?): Boolean {
                    when {
                        item?.itemId == com.alsarex.kontakt.R.id.more_menu_remove_from_fave -> {
                            removeUserFromFave(user.id, user)
                        }
                    }
                    return false
                }

                override fun onUserClick(view: View, user: User) {
                    val menu = PopupMenu(context, view)
                    menu.inflate(com.alsarex.kontakt.R.menu.fave_users_more_menu)
                    menu.setOnMenuItemClickListener { item: MenuItem? -> onMenuItemClick(user, item) }
                    menu.show()
                }

            })

            adapterWasSet = false
        }

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            recyclerView?.addOnScrollListener(
                FavouritePeopleScrollListener(layoutManager))
        }

        // A freshly created adapter starts the first load
        if (!adapterWasSet)
            refresh()
    }

    override fun requestPage(from: String?, callback: VKApiCallback<in String>?) {
        // Once a page came back empty or a request failed, load-more fails immediately until a
        // reload (from null) succeeds.
        if (isEndReached && from != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "FavouritesPeopleFragment.willRefreshOrLoadNextPageWithNextItem",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }

        // A reload starts at 0; otherwise the offset is the token from the previous success, e.g.
        // "50" after the first page.
        val offset = if (from == null || adapter == null || adapter !is CommonUserAdapter)
                        0
                    else
                        from.toInt()

        VKFave.getUserPages(offset, 50, object : VKApiCallback<VKApiGetFavePagesResponse> {
            override fun success(result: VKApiGetFavePagesResponse) {
                isEndReached = false

                // The cast throws if any page entry's obj is not a User.
                val friends = result.items.map { it.obj as User }
                when (val adapter = adapter) {
                    is CommonUserAdapter -> {
                        if (friends.isEmpty())
                            isEndReached = true

                        if (from == null) {
                            adapter.items.clear()
                        }

                        adapter.items.addAll(friends)

                        // The next token is offset plus page size, e.g. offset 50 yields "100".
                        callback?.success((offset + 50).toString())
                    }

                    else -> callback?.fail(VKApiExecutionException(
                        -7,
                        "FavouritesPeopleFragment.willRefreshOrLoadNextPageWithNextItem",
                        false,
                        "Данные уже загружаются или больше нет данных.",
                        Bundle.EMPTY
                    ))
                }
            }

            // An error also blocks further load-more calls until a reload.
            override fun fail(error: VKApiExecutionException) {
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    inner class FavouritePeopleScrollListener(layoutManager: RecyclerView.LayoutManager?): EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    class DeletePersonCallback(private val fragment: FavouritePeopleFragment, private val user: User): VKApiCallback<Boolean> {
        override fun success(deleted: Boolean) {
            if (deleted) {
                fragment.removeUser(user)
                fragment.context?.let { Toast.makeText(it, R.string.fave_deleted, Toast.LENGTH_SHORT).show() }
            } else {
                fragment.context?.let { Toast.makeText(it, R.string.fave_not_deleted, Toast.LENGTH_SHORT).show() }
            }
        }

        /**
         * A toast is shown only while the fragment has a context; it uses the error's message and
         * falls back to a generic string when the message is null.
         */
        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let { Toast.makeText(it, error.message ?: fragment.context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Removes only the first row whose User id matches and notifies that single position; rows
     * that are not User objects are skipped, and no match changes nothing.
     */
    private fun removeUser(user: User?) {
        if (user == null) return

        val adapter = adapter as CommonUserAdapter
        var index = -1

        for ((i, item) in adapter.items.withIndex()) {
            if ((item as? User)?.id == user.id) {
                index = i
                break
            }
        }
        if (index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    companion object
}
