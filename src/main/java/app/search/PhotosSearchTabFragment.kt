/*
 * Shows photo search results in a paged list, fetching 42 photos per request for the fragment's
 * search string and adding them to a PhotosAdapter. The list is set up only once the fragment is
 * both visible to the user and has a view, so setup runs from whichever of onViewCreated or
 * setUserVisibleHint happens second. Page requests come in through requestPage or loadPhotoSize,
 * and both end in loadPhotos. loadPhotos turns a string offset into a number and hands back the
 * next offset as a string. The scroll listener calls the fragment's load(true) as the user scrolls
 * on, and isEndReached stops further paging after an empty page or a failure.
 */
package app.search

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import decoration.SpacingItemDecoration
import app.kontakt.extensions.showAttachmentFragment
import app.vk.api.VKPhotos
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import java.lang.ref.WeakReference
import java.util.HashMap
import app.settings.BaseLifecycleFragment
import ui.callback.EndlessScrollListener

class PhotosSearchTabFragment : BaseLifecycleFragment<VKApiOwner>() {

    /**
     * Holds the last value passed to setUserVisibleHint; onViewCreated reads it to decide whether
     * the list can be set up straight away.
     */
    private var visibleToUser: Boolean = false

    /**
     * Never null, because updateStatus maps a null query to an empty string.
     */
    private var searchQuery: String = ""
    /**
     * Kept in a field because the adapter only gets a WeakReference to it; this strong reference
     * keeps the listener alive as long as the fragment.
     */
    private val photoClickListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(view: View, post: Post?, message: Message?, comment: Comment?, height: Int, width: Int, name: String?) {
            // Opens the tapped attachment in a child fragment, passing on whichever of post,
            // message or comment the adapter supplied.
            showAttachmentFragment(height, width, name, post, message, comment, this@PhotosSearchTabFragment.childFragmentManager)
        }
    }

    /**
     * Stores the new query. If the view exists, qr true hands the query to
     * lifecycleHelper.setQuery and qr false reloads through refresh. Without a view, only the
     * stored text changes, and the next request uses it.
     */
    override fun updateStatus(query: String?, qr: Boolean) {
        this.searchQuery = query ?: ""

        if (view != null) {
            if (qr) {
                lifecycleHelper.setQuery(searchQuery)
            } else {
                refresh()
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_extended_scrollable_tab_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (adapter as? PhotosAdapter)?.apply {
            glide = Glide.with(this@PhotosSearchTabFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Handles the case where the fragment became visible before its view existed.
        if (visibleToUser) {
            setupRecyclerView()
        }
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        visibleToUser = visible

        // Handles the opposite order, where the view already exists when the fragment becomes
        // visible.
        if (visible && view != null) {
            setupRecyclerView()
        }
    }

    private fun setupRecyclerView() {
        bindViewLifecycle()
        // Read before an adapter is created, so a new adapter triggers one initial refresh at the
        // end while a reused adapter keeps its items.
        val isAdapterCreated = adapter != null

        if (!isAdapterCreated) {
            val glide = Glide.with(this)
            adapter = PhotosAdapter(glide)
        }

        (adapter as? PhotosAdapter)?.setListener(WeakReference(photoClickListener))

        // Attaching only when the RecyclerView has no adapter stops repeated calls from stacking
        // duplicate decorations and scroll listeners on the same view.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter as PhotosAdapter
            if (recyclerView?.itemDecorationCount == 0) {
                var padding = 0
                // Padding stays 0 when the fragment has no context.
                val resources: Resources? = context?.resources

                if (resources != null) {
                    padding = resources.getDimension(R.dimen.padding_smaller).toInt()
                }

                recyclerView?.addItemDecoration(SpacingItemDecoration(padding))
            }

            // PhotosScrollListener casts layoutManager to LinearLayoutManager, so a null or
            // different manager throws here.
            recyclerView?.addOnScrollListener(PhotosScrollListener(this, layoutManager))
        }

        if (!isAdapterCreated) {
            refresh()
        }
    }

    /**
     * Photo search takes no filters: parameters are ignored, getAttempts reports 0 and
     * getParameters returns a new empty map each time.
     */
    override fun applyParameters(parameters: HashMap<String, String>) {

    }

    override fun getAttempts(): Int = 0

    override fun getParameters(): HashMap<String, String> = HashMap()

    /**
     * Loads from the offset held in the base property query and skips the call while a load is
     * running. On success the returned next offset is written back into query, so the following
     * call continues from there. lastError is cleared or set before onLoadComplete runs.
     */
    override fun loadPhotoSize(callback: VKApiCallback<String?>) {
        if (isLoading) {
            return
        }

        showLoading()
        loadPhotos(query, object : VKApiCallback<String> {
            override fun success(obj: String) {
                lastError = null
                query = obj
                onLoadComplete()
                callback?.success(obj)
            }

            override fun fail(error: VKApiExecutionException) {
                lastError = error
                onLoadComplete()
                callback?.fail(error)
            }
        })
    }

    /**
     * A null offset means a fresh first page that replaces the list; a non-null offset means a
     * page to append. For example, offset "42" requests items from 42 on and reports "84" as the
     * next offset.
     */
    fun loadPhotos(offset: String?, callback: VKApiCallback<in String>?) {
        // Paging past the end fails at once without a request. A null offset always goes through,
        // so a refresh can start over after the end was reached.
        if (isEndReached && offset != null) {
            callback?.fail(
                    VKApiExecutionException(
                            -7,
                            "PhotosSearchTabFragment.willRefresh", false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                    ))
            return
        }
        var pageOffset = 0

        if (offset != null) {
            // The offset is parsed only when a PhotosAdapter is present; otherwise the request
            // starts at 0. A non-numeric offset makes toInt throw.
            if (adapter != null && adapter is PhotosAdapter) {
                pageOffset = offset.toInt()
            }
        }

        // count is fixed at 42 and must match the 42 added to the next offset below.
        VKPhotos.searchPhotos(query = searchQuery,
                sort = 1,
                offset = pageOffset,
                count = 42,
                callback = object : VKApiCallback<VKApiListPhotosResponse> {
                    override fun success(obj: VKApiListPhotosResponse) {
                        // Reset first, so a successful request after an earlier failure or empty
                        // page opens paging again.
                        isEndReached = false
                        val items = obj.items

                        (adapter as? PhotosAdapter)?.apply {
                            // An empty page marks the end, but the next offset is still reported.
                            if (items.count() == 0) {
                                isEndReached = true
                            }
                            if (offset == null) {
                                this.items.clear()
                            }
                            this.items.addAll(items)
                            callback?.success((pageOffset + 42).toString())
                            // Leaves success here, so the failure report below runs only when the
                            // adapter is not a PhotosAdapter.
                            return
                        }

                        callback?.fail(
                                VKApiExecutionException(-5,
                                        "PhotosSearchTabFragment.willRefresh", false,
                                        "Произошла ошибка",
                                        Bundle.EMPTY))
                    }

                    override fun fail(error: VKApiExecutionException) {
                        callback?.fail(error)
                        // Any failure stops paging until a request with a null offset succeeds.
                        isEndReached = true
                    }
                })
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        loadPhotos(offset, callback)
    }

    class PhotosScrollListener(private val fragment: PhotosSearchTabFragment, layoutManager: RecyclerView.LayoutManager?): EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // Page number and item count are ignored; more items come only through load(true).
            fragment.load(true)
        }
    }

    /**
     * Does nothing for the query already in use; any other query replaces it and reloads the list
     * through updateStatus with qr false.
     */
    override fun showError(query: String) {
        if (query == this.searchQuery) {
            return
        }

        updateStatus(query, false)
    }
}
