/*
 * Shows the user's favourite links as a paged list and lets each one be removed from favourites
 * through a popup menu. The adapter is created and attached only when the fragment is both visible
 * and has a view. Whichever of setUserVisibleHint and onViewCreated comes second does that setup,
 * and creating the adapter triggers the first refresh. requestPage turns a string offset token
 * into VKFave.getLinks calls of 30 items, fills the adapter and returns the next offset, while the
 * scroll listener asks for more near the end. Removal goes from the popup through
 * DeleteLinkCallback back into removeLink, which drops the row in place.
 */
package app.favourites

import android.os.Bundle
import android.util.Log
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
import com.alsarex.kontakt.model.FavouriteLink
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiListLinksResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener

class FavouriteLinksFragment: RefreshListFragment<Any>() {

    /**
     * One listener instance is given to the adapter; it keeps the fragment so that delete results
     * can update this list.
     */
    private val menuListener = FavouriteLinksMenuListener(this)
    /**
     * Remembers the last visibility hint, so onViewCreated can finish the setup when the hint
     * arrived before the view existed.
     */
    private var userVisible: Boolean = false


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser

        // Setup needs both visibility and a view.
        if (isVisibleToUser && view != null)
            setupAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (userVisible && this.view != null)
            setupAdapter()
    }

    /**
     * On a first creation the adapter is still null and nothing happens; only an adapter that
     * already exists gets a Glide instance bound to this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (adapter as? CommonUserAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId() = R.layout.fragment_scrollable_tab_main

    /**
     * Runs on every visibility change, but the adapter is built once and the recycler view is
     * wired with it and the scroll listener once. Later calls therefore neither reload nor add
     * more scroll listeners.
     */
    private fun setupAdapter() {
        var adapterWasSet = true
        if (adapter == null) {
            adapter = CommonUserAdapter(Glide.with(this))
            (adapter as CommonUserAdapter).setMoreClickListener(menuListener)

            adapterWasSet = false
        }

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            recyclerView?.addOnScrollListener(
                FavouriteLinksScrollListener(layoutManager))
        }

        // A freshly created adapter starts the first load
        if (!adapterWasSet)
            refresh()
    }

    /**
     * from is the token returned by the previous page, and null means a full reload from the
     * start; e.g. from "30" gives offset 30 and, on success, the next token "60".
     */
    override fun requestPage(from: String?, callback: VKApiCallback<in String>?) {
        // After an empty page or a failed request, load-more calls fail at once; only a reload
        // (from null) gets past this check.
        if (isEndReached && from != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "FavouritesLinksFragment.loadPhotosMore",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }

        val offset = if (from == null || adapter == null || adapter !is CommonUserAdapter)
            0
        else
            from.toInt()

        VKFave.getLinks(offset, 30, object : VKApiCallback<VKApiListLinksResponse> {
            override fun success(result: VKApiListLinksResponse) {
                // Cleared first so that a non-empty page re-enables paging; it is set again just
                // below when this page is empty.
                isEndReached = false

                val links = result.items
                when (val adapter = adapter) {
                    is CommonUserAdapter -> {
                        if (links.size == 0)
                            isEndReached = true

                        // A reload replaces the list instead of appending to it.
                        if (from == null) {
                            adapter.items.clear()
                        }

                        adapter.items.addAll(links)

                        // The token is offset plus page size even for an empty page; the next
                        // load-more is then refused by the isEndReached check.
                        callback?.success((offset + 30).toString())
                    }

                    else -> callback?.fail(VKApiExecutionException(
                        -7,
                        "FavouritesLinksFragment.loadPhotosMore",
                        false,
                        "Данные уже загружаются или больше нет данных.",
                        Bundle.EMPTY
                    ))
                }
            }

            // Any API error also stops load-more until the next successful reload.
            override fun fail(error: VKApiExecutionException) {
                isEndReached = true
                callback?.fail(error)
            }
        })
    }

    /**
     * The cast throws unless the fragment's layout manager is a LinearLayoutManager.
     */
    inner class FavouriteLinksScrollListener(layoutManager: RecyclerView.LayoutManager?): EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    /**
     * Opens the item popup for a link and starts deletion through VKFave.removeLink; the list
     * itself changes only when DeleteLinkCallback reports success.
     */
    class FavouriteLinksMenuListener(private val fragment: FavouriteLinksFragment): UsersView.MoreClickListener() {

        private fun removeLinkFromFave(id: String, user: FavouriteLink) {
            VKFave.removeLink(id, DeleteLinkCallback(fragment, user))
        }

        private fun onMenuItemClick(user: FavouriteLink, item: MenuItem?): Boolean {
            when {
                item?.itemId == com.alsarex.kontakt.R.id.more_menu_remove_from_fave -> {
                    removeLinkFromFave(user.linkId ?: "", user)
                }
            }
            return false
        }

        override fun onFavouriteLinkClick(view: View, link: FavouriteLink) {
            val menu = PopupMenu(fragment.context, view)
            menu.inflate(com.alsarex.kontakt.R.menu.fave_links_more_menu)
            menu.setOnMenuItemClickListener { item: MenuItem? -> onMenuItemClick(link, item) }
            menu.show()
        }

        class DeleteLinkCallback(private val fragment: FavouriteLinksFragment, private val link: FavouriteLink): VKApiCallback<Boolean> {
            /**
             * A false answer leaves the row in place and only shows a toast; toasts are skipped
             * while the fragment has no context.
             */
            override fun success(deleted: Boolean) {
                if (deleted) {
                    fragment.removeLink(link)
                    fragment.context?.let { Toast.makeText(it, R.string.fave_deleted, Toast.LENGTH_SHORT).show() }
                } else {
                    fragment.context?.let { Toast.makeText(it, R.string.fave_not_deleted, Toast.LENGTH_SHORT).show() }
                }
            }

            override fun fail(error: VKApiExecutionException) {
                Log.e("FavouritesLinkFragment", error.message ?: error.toString())
                fragment.context?.let { Toast.makeText(it, error.message ?: fragment.context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Removes the first FavouriteLink with the same linkId and notifies only that position, so the
     * other rows keep their places; when nothing matches, the list is left as it is.
     */
    private fun removeLink(link: FavouriteLink?) {
        if (link == null) return

        val adapter = adapter as CommonUserAdapter

        val limit = (adapter.items.size)
        val index = (0 until limit).firstOrNull {
            val item = adapter.items[it]
            item is FavouriteLink && item.linkId == link.linkId
        }

        if (index != null && index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    companion object
}
