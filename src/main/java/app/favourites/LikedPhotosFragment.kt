/*
 * Shows the user's liked photos in a paged list and opens a tapped photo in an attachment viewer.
 * Each page loads in two steps: VKFave returns up to 42 liked photos, then VKPhotos fetches them
 * by id and PhotosLoadCallback copies the detail fields onto the same objects before appending
 * them to the PhotosAdapter. The next offset travels back to the caller as a string, and
 * isEndReached stops paging after an empty or failed page. Setup of the adapter, spacing and
 * endless scroll is deferred until the fragment is visible and has a view.
 */
package app.favourites

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.showAttachmentFragment
import app.settings.RefreshListFragment
import app.vk.api.VKFave
import app.vk.api.VKPhotos
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import ui.callback.EndlessScrollListener
import decoration.SpacingItemDecoration
import java.lang.ref.WeakReference

class LikedPhotosFragment : RefreshListFragment<Any>() {

    private val adapterListener = AdapterListener()

    /**
     * Set by setUserVisibleHint; together with the check in onViewCreated this makes setupAdapter
     * run once both visibility and a view exist, whichever comes last.
     */
    private var userVisible = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        userVisible = isVisibleToUser

        if (userVisible && view != null) {
            setupAdapter()
        }

    }

    override fun getLayoutResId() = R.layout.fragment_scrollable_tab_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (adapter as? PhotosAdapter)?.glide = Glide.with(this)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (userVisible && getView() != null) {
            setupAdapter()
        }
    }

    private fun setupAdapter() {
        // update stays true for an existing adapter, so only a newly built adapter triggers the
        // first refresh; a recreated view is just reattached.
        var update = true
        if (adapter == null) {
            adapter = PhotosAdapter(Glide.with(this))
            update = false
        }

        (adapter as? PhotosAdapter)?.setListener(WeakReference(adapterListener))

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            // Checking the decoration count keeps a reattached view from stacking spacing; without
            // a context the spacing is 0 px.
            if (recyclerView?.itemDecorationCount == 0) {
                val offsetPx = context?.resources?.getDimension(R.dimen.padding_smaller)?.toInt() ?: 0
                recyclerView?.addItemDecoration(SpacingItemDecoration(offsetPx))
            }
            recyclerView?.addOnScrollListener(ScrollListener(layoutManager))
        }

        if (!update) refresh()
    }

    override fun loadPhotoSize(callback: VKApiCallback<String?>) {
        // Ignored while a load is running. query holds the next offset string: it is passed as
        // startFrom and replaced by the returned offset on success, lastError records or clears
        // the last failure, and onLoadComplete runs in both cases before the caller's callback.
        if (isLoading) return
        showLoading()

        this@LikedPhotosFragment.loadPhotos(query, object : VKApiCallback<String?> {
            override fun success(result: String?) {
                this@LikedPhotosFragment.lastError = null
                this@LikedPhotosFragment.query = result

                onLoadComplete()

                callback?.success(result)
            }

            override fun fail(error: VKApiExecutionException) {
                this@LikedPhotosFragment.lastError = error

                onLoadComplete()

                callback?.fail(error)
            }
        })
    }

    override fun requestPage(
        startFrom: String?,
        callback: VKApiCallback<in String>?
    ) {
        this@LikedPhotosFragment.loadPhotos(startFrom, callback)
    }

    fun loadPhotos(startFrom: String?, callback: VKApiCallback<in String>?) {
        // A non-null startFrom means a next-page request; after the end is flagged these fail with
        // code -7 until a refresh succeeds.
        if (isEndReached && startFrom != null) {
            callback?.fail(VKApiExecutionException(-7, "FavouritesLikedPhotosFragment.loadPhotosMore", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        // startFrom is a previously returned offset, e.g. "42" gives offset 42 and a successful
        // page then reports "84"; a refresh starts at 0.
        var offsetVal = 0
        if (startFrom != null && adapter != null && adapter is PhotosAdapter) {
            offsetVal = startFrom.toInt()
        }

        val photosCount = 42

        VKFave.getLikedPhotos(offsetVal, photosCount, object : VKApiCallback<VKApiListPhotosResponse> {
            override fun success(result: VKApiListPhotosResponse) {
                this@LikedPhotosFragment.isEndReached = false

                val items = result.items

                (adapter as? PhotosAdapter)?.let {it ->
                    it.setSourceId(result.count)

                    // An empty page marks the end, yet the detail request still runs on the empty
                    // list and success is reported.
                    if (items.size == 0) {
                        this@LikedPhotosFragment.isEndReached = true
                    }
                    // A refresh clears the list before the detail request, so old items are gone
                    // before the new ones arrive.
                    if (startFrom == null) {
                        it.items.clear()
                    }
                    // Appending happens in PhotosLoadCallback, so the page is added only after the
                    // detail request finishes or fails.
                    VKPhotos.getPhotosById(items, PhotosLoadCallback(items, it, callback, offsetVal))
                } ?: callback?.fail(VKApiExecutionException(-5, "FavouritesLikedPhotosFragment.loadPhotosMore", false, "Произошла ошибка", Bundle.EMPTY))
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request blocks paging until the next refresh.
                this@LikedPhotosFragment.isEndReached = true

                callback?.fail(error)
            }
        })
    }

    /**
     * Nested rather than inner, so it carries no reference to the fragment; everything it needs
     * comes through the constructor.
     */
    private class PhotosLoadCallback(private val items: VKList<Photo>, private val adapter: PhotosAdapter, private val callback: VKApiCallback<in String>?, private val offset: Int) : VKApiCallback<VKApiPhotoArrayResponse> {

        override fun success(result: VKApiPhotoArrayResponse) {
            // Copies the detailed fields onto the matching liked photo
            for (photoDetailed in result) {
                // For each detailed photo the inner loop finds the first liked photo with the same
                // id; photos with no detailed match keep the fields from the first request, and
                // the work grows with the product of both list sizes.
                for (photo in items) {
                    if (photo.id == photoDetailed.id) {
                        photo.access_key = photoDetailed.access_key
                        photo.tags = photoDetailed.tags
                        photo.comments = photoDetailed.comments
                        photo.likes = photoDetailed.likes
                        photo.user_likes = photoDetailed.user_likes
                        photo.reposts = photoDetailed.reposts
                        photo.user_reposted = photoDetailed.user_reposted
                        photo.can_comment = photoDetailed.can_comment
                        photo.fields = photoDetailed.fields
                        break
                    }
                }
            }

            adapter.items.addAll(items)

            // The step of 42 equals photosCount in loadPhotos, so the next request starts right
            // after this page.
            callback?.success("${offset + 42}")
        }

        override fun fail(error: VKApiExecutionException) {
            // The photos are shown even without the details
            adapter.items.addAll(items)
            // Reporting success here lets paging continue after a failed detail request.
            callback?.success("${offset + 42}")
        }
    }

    private inner class ScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(current_page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    private inner class AdapterListener: PhotosAdapter.OnPhotoClickListener {
        override fun onClick(
            view: View,
            post: Post?,
            message: Message?,
            comment: Comment?,
            position: Int,
            avatarOwnerId: Int,
            albumId: String?
        ) {
            // Forwards the tap arguments unchanged and uses childFragmentManager, so the viewer is
            // managed as a child of this fragment.
            showAttachmentFragment(position, avatarOwnerId, albumId, post, message, comment, childFragmentManager)
        }
    }
}
