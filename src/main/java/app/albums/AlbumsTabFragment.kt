/*
 * Shows a group's albums in a list, loading them when the tab is both visible and has a view.
 * setupAdapter reads the arguments, creates the adapter once, attaches it to the RecyclerView and
 * starts the first refresh. requestPage fetches every album in one call, renames the first one and
 * replaces the adapter's items. An ObserverRegistry observer refreshes at once if the fragment is
 * resumed, otherwise it sets pendingRefresh so onResume refreshes. The observer is added in
 * onViewCreated and removed in onDestroyView.
 */
package app.albums

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AlbumAdapter
import app.data.ObserverRegistry
import app.kontakt.extensions.openAlbumDetails
import app.settings.RefreshListFragment
import app.vk.api.VKPhotos
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.vk.api.model.VKApiAllAlbumsGroupResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import decoration.SpacingItemDecoration
import ui.callback.EndlessScrollListener
import java.lang.ref.WeakReference

class AlbumsTabFragment : RefreshListFragment<Group>(), AlbumAdapter.AlbumClickListener {

    /**
     * Read from the arguments and passed negated when opening an album, so 42 becomes -42.
     */
    private var userId = 0
    private var isAdmin = false
    private var adminLevel = 0
    /**
     * Both setUserVisibleHint and onViewCreated check this flag together with the view, so
     * setupAdapter runs in whichever of the two comes last.
     */
    private var visibleToUser = false
    /**
     * Set when the observer fires while the fragment is not resumed; onResume uses it once and
     * then clears it.
     */
    private var pendingRefresh = false
    /**
     * The network success callback may run later, so it reads this value instead of calling
     * getString itself.
     */
    private val allPhotosTitle by lazy { getString(R.string.all_photos_album) }
    private val resumeCallback = ObserverRegistry.Observer {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            refresh()
        } else {
            pendingRefresh = true
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser
        if (visibleToUser && view != null) {
            setupAdapter()
        }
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
        if (visibleToUser && this.view != null) {
            setupAdapter()
        }
        // Registered for as long as the view exists; the matching unregister is in onDestroyView.
        ObserverRegistry.addObserver(resumeCallback)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Gives an existing adapter a Glide request manager tied to this fragment.
        if (adapter is AlbumAdapter) (adapter as AlbumAdapter).glide = Glide.with(this)
    }

    private fun setupAdapter() {
        val args = arguments
        if (args != null) {
            if (args.containsKey("FriendsGroupsFragment.user")) {
                userId = args.getInt("FriendsGroupsFragment.user")
            }
            if (args.containsKey("is_admin")) {
                isAdmin = args.getBoolean("is_admin", false)
            }
            if (args.containsKey("admin_level")) {
                adminLevel = args.getInt("admin_level", 0)
            }
        }

        // True only when the adapter is first created, so the initial refresh runs once and later
        // visibility changes keep the loaded items.
        val withGlide = adapter == null
        if (withGlide) {
            adapter = AlbumAdapter(Glide.with(this))
        }

        (adapter as? AlbumAdapter)?.apply {
            setClickListener(WeakReference(this@AlbumsTabFragment))
        }

        // Because of this check, repeated setupAdapter calls never add a second decoration or
        // scroll listener.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            recyclerView?.apply {
                addItemDecoration(
                    SpacingItemDecoration(
                        this@AlbumsTabFragment.context?.resources?.getDimension(R.dimen.padding_smaller)?.toInt() ?: 0
                    )
                )
                // The cast assumes the fragment's layoutManager is a LinearLayoutManager.
                addOnScrollListener(PagingScrollListener(this@AlbumsTabFragment.layoutManager as LinearLayoutManager))
            }
        }

        if (withGlide) {
            refresh()
        }

        // Resolve the lazy title while the fragment is still attached
        allPhotosTitle
    }

    override fun onAlbumClicked(album: Album, view: View) {
        openAlbumDetails(view.context, album, -userId)
    }


    inner class PagingScrollListener(layoutManager: LinearLayoutManager) : EndlessScrollListener(layoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // Each scroll to the end calls load(true), but requestPage fails any request that has
            // a non-null nextFrom without making a network call.
            load(true)
        }
    }

    override fun requestPage(
        nextFrom: String?,
        callback: VKApiCallback<in String>?
    ) {
        // All albums come back in one response, so any continuation token is failed with code -7
        // and no request is sent.
        if (nextFrom != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "AlbumsTabFragment.willRefresh",
                    false,
                    "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.",
                    Bundle.EMPTY
                )
            )
            return
        }

        VKPhotos
            .allAlbumsForGroup(this.userId, object : VKApiCallback<VKApiAllAlbumsGroupResponse> {
                override fun success(result: VKApiAllAlbumsGroupResponse) {
                    // The guard keeps an empty album list from throwing when the first album's
                    // title is replaced with the localized all-photos title.
                    if (result.albums.isNotEmpty()) {
                        result.albums[0].title = allPhotosTitle
                    }
                    (adapter as? AlbumAdapter)?.apply {
                        // The items are replaced as a whole, so repeated refreshes do not add
                        // duplicates.
                        with(items) {
                            clear()
                            addAll(result.albums)
                        }
                        // Success is reported only when the adapter is an AlbumAdapter; otherwise
                        // the callback fails with code -5.
                        callback?.success("Success")
                    }?:callback?.fail(
                        VKApiExecutionException(
                            -5,
                            "AlbumsTabFragment.willRefresh",
                            false,
                            "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                            Bundle.EMPTY
                        )
                    )
                }

                override fun fail(error: VKApiExecutionException) {
                    // API errors are passed to the caller's callback unchanged.
                    callback?.fail(error)
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with addObserver in onViewCreated, so the registry stops calling refresh once the
        // view is gone.
        ObserverRegistry.removeObserver(resumeCallback)
    }
}
