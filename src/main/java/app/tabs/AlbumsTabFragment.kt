/*
 * Shows one user's photo albums in a tab, fetched all at once in a single request.
 * setupRecyclerView runs when the tab is both visible and has a view, whichever of
 * setUserVisibleHint and onViewCreated comes last. It reads the user id from the arguments,
 * creates the adapter on the first run, wires up the list and starts the first refresh. An
 * ObserverRegistry observer asks for a refresh: at once if the fragment is resumed, otherwise
 * deferred through pendingRefresh to onResume. requestPage fetches only when the page token is
 * null; any other token fails with code -7, so there is no second page.
 */
package app.tabs

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AlbumAdapter
import app.data.ObserverRegistry
import app.settings.RefreshListFragment
import app.vk.api.VKPhotos
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.AlbumActivity
import com.alsarex.kontakt.activity.NewAlbumOrEditActivity
import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.vk.api.model.VKApiAllAlbumsUserResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import lists.ListUtils
import java.lang.ref.WeakReference
import decoration.SpacingItemDecoration
import menu.TabMenuHandler
import ui.callback.EndlessScrollListener

class AlbumsTabFragment: RefreshListFragment<Group>(), AlbumAdapter.AlbumClickListener, TabMenuHandler {

    /**
     * Zero means not read yet; it is filled once from the arguments and then used for the album
     * request and passed on to AlbumActivity.
     */
    private var userId: Int = 0
    private var userVisible: Boolean = false
    /**
     * Set when the registry notifies while the fragment is below RESUMED; onResume refreshes and
     * clears it.
     */
    private var pendingRefresh: Boolean = false
    private val visibilityCallback = ObserverRegistry.Observer {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            refresh()
        } else {
            pendingRefresh = true
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    private fun setupRecyclerView() {
        arguments?.let {
            // Reads the argument only while the id is still 0, so a non-zero id is never
            // overwritten.
            if (userId == 0 && it.containsKey("FriendsGroupsFragment.user")) {
                userId = it.getInt("FriendsGroupsFragment.user")
            }
        }
        val isAttached = adapter != null
        if (adapter == null) adapter = AlbumAdapter(Glide.with(this))
        (adapter as? AlbumAdapter)?.setClickListener(WeakReference(this))

        // This guard stops the item decoration and scroll listener from being added again each
        // time the tab becomes visible.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addItemDecoration(
                    SpacingItemDecoration(
                            context?.resources?.getDimension(R.dimen.padding_smaller)?.toInt() ?: 0
                    )
            )
            recyclerView2.addOnScrollListener(AlbumsScrollListener(this, layoutManager))
        }

        if (!isAttached) refresh()
        // Added on every setup call; it is removed in onDestroyView.
        ObserverRegistry.addObserver(visibilityCallback)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        // The view may not exist yet; in that case onViewCreated performs the setup instead.
        if (isVisibleToUser && view != null)
            setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        if (pendingRefresh) {
            refresh()
            pendingRefresh = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers the tab becoming visible before its view was created.
        if (userVisible && getView() != null)
            setupRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? AlbumAdapter)?.glide = Glide.with(this)
    }

    override fun onAlbumClicked(album: Album, v: View) {
        val intent = Intent(v.context, AlbumActivity::class.java)
        intent.putExtra("album", album)
        // Passes the owner id under the same key this fragment reads from its arguments.
        intent.putExtra("FriendsGroupsFragment.user", userId)
        v.context.startActivity(intent)
    }

    override fun getMenuItemIds(): List<Int> = ListUtils.listOf(R.id.action_add)

    override fun onMenuItemClick(id: Int) {
        when (id) {
            R.id.action_add -> {
                // Does nothing when the fragment is not attached to an activity.
                activity?.let {
                    val intent = Intent(it, NewAlbumOrEditActivity::class.java)
                    it.startActivity(intent)
                }
            }
        }
    }

    override fun requestPage(n: String?, callBack: VKApiCallback<in String>?) {
        // All albums arrive in one response, so any non-null page token is refused with -7.
        if (n != null) {
            callBack?.fail(VKApiExecutionException(-7, "AlbumsTabFragment.willRefresh", false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY)
            )
            return
        }
        VKPhotos.allAlbumsForUser(userId, object : VKApiCallback<VKApiAllAlbumsUserResponse> {
            override fun fail(error: VKApiExecutionException) {
                Log.e("AlbumsTabFragment", error.message ?: error.toString())
                callBack?.fail(error)
            }

            override fun success(result: VKApiAllAlbumsUserResponse) {
                // Only the first album is renamed, to the localized all-photos title, or "" if
                // there is no app context. With three albums, the titles at index 1 and 2 stay as
                // returned.
                if (result.albums.isNotEmpty()) {
                    result.albums[0].title = App.getAppContext()?.getString(R.string.all_photos_album) ?: ""
                }
                (adapter as? AlbumAdapter)?.let { adpt ->
                    adpt.items.clear()
                    // Replaces the items rather than appending. If the adapter is not an
                    // AlbumAdapter, the elvis branch fails the callback with -5 instead of
                    // succeeding.
                    adpt.items.addAll(result.albums)
                    // The token passed back is non-null, so a request that hands it back as n
                    // takes the -7 branch.
                    callBack?.success("Success")
                } ?: callBack?.fail(VKApiExecutionException(-5, "AlbumsTabFragment.willRefresh", false,
                        "Произошла ошибка", Bundle.EMPTY))
            }
        })
    }

    /**
     * Requires a LinearLayoutManager; the cast throws for any other manager, and for null.
     */
    class AlbumsScrollListener(private val fragment: AlbumsTabFragment, layoutManager: RecyclerView.LayoutManager?)
        : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            fragment.load(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the addObserver call in setupRecyclerView, so the registry stops calling this
        // fragment once its view is gone.
        ObserverRegistry.removeObserver(visibilityCallback)
    }

    companion object
}
