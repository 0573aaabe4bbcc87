/*
 * Shows one user's photos in a tab, paged 42 at a time with a decimal offset as the page token.
 * Setup follows the same rule as the albums tab: it runs when the tab is visible and has a view,
 * and the first adapter creation triggers a refresh. loadPhotos serves both requestPage and
 * loadPhotoSize. It turns the token into an offset, clears the items for the first page (null
 * token) or appends to them otherwise, and returns the next offset. isEndReached is set on an
 * empty page or a failure, and blocks paging requests until a null-token load succeeds. Photo taps
 * go through PostActionListener, which opens the attachment view in the child fragment manager.
 */
package app.tabs

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.showAttachmentFragment
import app.settings.RefreshListFragment
import app.vk.api.VKPhotos
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import java.lang.ref.WeakReference
import decoration.SpacingItemDecoration
import menu.TabMenuHandler
import ui.callback.EndlessScrollListener

class PhotosTabFragment : RefreshListFragment<Group>(), TabMenuHandler {

    private var userId: Int = 0
    private var userVisible: Boolean = false
    /**
     * The adapter receives only a WeakReference to this listener, so this field keeps it alive for
     * as long as the fragment lives.
     */
    private val commentListener = PostActionListener()

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    private fun setupRecyclerView() {
        arguments?.let {
            if (userId == 0 && it.containsKey("FriendsGroupsFragment.user")) {
                userId = it.getInt("FriendsGroupsFragment.user")
            }
        }
        val isAttached = adapter != null
        if (adapter == null) adapter = PhotosAdapter(Glide.with(this))
        (adapter as? PhotosAdapter)?.setListener(WeakReference(commentListener))

        // Guards against adding the decoration and scroll listener again when the tab is shown
        // again.
        if (recyclerView2?.adapter == null) {
            recyclerView2?.adapter = adapter
            recyclerView2?.addItemDecoration(
                    SpacingItemDecoration(
                            context?.resources?.getDimension(R.dimen.padding_smaller)?.toInt() ?: 0
                    )
            )
            recyclerView2?.addOnScrollListener(PhotosScrollListener(this, layoutManager))
        }

        if (!isAttached) refresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (isVisibleToUser && view != null)
            setupRecyclerView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && getView() != null)
            setupRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? PhotosAdapter)?.glide = Glide.with(this)
    }

    /**
     * Adds no menu items of its own beyond those from the base class.
     */
    override fun getMenuItemIds(): List<Int> = super.getMenuItemIds()

    fun loadPhotos(n: String?, callBack: VKApiCallback<in String>?) {
        // A null token, meaning a refresh, always proceeds, even after the end was reached.
        if (isEndReached && n != null) {
            callBack?.fail(VKApiExecutionException(-7, "PhotosTabFragment.willRefresh", false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY)
            )
            return
        }
        var offset = 0
        if (n != null && adapter != null && adapter is PhotosAdapter) {
            offset = n.toInt()
        }

        VKPhotos.getAllPhotos(userId, offset, 42, object : VKApiCallback<VKApiListPhotosResponse> {
            override fun fail(error: VKApiExecutionException) {
                isEndReached = true
                callBack?.fail(error)
            }

            override fun success(result: VKApiListPhotosResponse) {
                isEndReached = false
                (adapter as? PhotosAdapter)?.let { adpt ->
                    val list: VKList<Photo> = result.items
                    // Passes the response's total count, not a page size, to setSourceId.
                    adpt.setSourceId(result.count)

                    // The end is detected only by an empty page; a short page still returns a next
                    // offset.
                    if (list.size == 0) {
                        isEndReached = true
                    }

                    // A null token is the first page, so it replaces the items; any other token
                    // appends.
                    if (n == null) {
                        adpt.items.clear()
                        //clear the adapter if it is the first request
                        //otherwise, add to what you already have
                    }
                    // If the adapter is not a PhotosAdapter, the elvis branch fails the callback
                    // with -5 instead.
                    adpt.items.addAll(list)
                    // The next token is the requested offset plus the page size. For example,
                    // token "42" requests offset 42 and returns "84".
                    callBack?.success((offset + 42).toString())
                } ?: callBack?.fail(VKApiExecutionException(-5, "PhotosTabFragment.willRefresh", false,
                        "Произошла ошибка", Bundle.EMPTY))
            }
        })
    }

    override fun requestPage(n: String?, callBack: VKApiCallback<in String>?) {
        loadPhotos(n, callBack)
    }

    override fun loadPhotoSize(callBack: VKApiCallback<String?>) {
        // Returns without calling back while a load is already running.
        if (isLoading) return
        showLoading()
        loadPhotos(this.query, object : VKApiCallback<String?> {
            override fun success(result: String?) {
                lastError = null
                // Storing the returned token makes the next call continue from the next offset:
                // query null loads offset 0 and stores "42", then the next call loads offset 42.
                query = result
                onLoadComplete()
                callBack?.success(result)
            }

            override fun fail(error: VKApiExecutionException) {
                // Qualified so it sets the fragment's lastError, not a member of the anonymous
                // callback.
                this@PhotosTabFragment.lastError = error
                onLoadComplete()
                callBack?.fail(error)
            }
        })
    }

    /**
     * Inner, so that it can reach the fragment's childFragmentManager.
     */
    inner class PostActionListener: PhotosAdapter.OnPhotoClickListener {
        override fun onClick(ignoredView: View, photo: Post?, wallPhoto: Message?, comment: Comment?, ownerId: Int, photoId: Int, accessKey: String?) {
            // Passes the ids, the access key and whichever of the post, message and comment are
            // present to showAttachmentFragment; the clicked view is not used.
            showAttachmentFragment(ownerId, photoId, accessKey, photo, wallPhoto, comment, this@PhotosTabFragment.childFragmentManager)
        }
    }

    /**
     * The layout manager must be a LinearLayoutManager; the cast throws otherwise, including on
     * null.
     */
    class PhotosScrollListener(private val fragment: PhotosTabFragment, layoutManager: RecyclerView.LayoutManager?)
        : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            fragment.load(true)
        }
    }

    companion object
}
