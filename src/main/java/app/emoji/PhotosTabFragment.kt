/*
 * Lists the current user's photos in pages of 42 and lets the user select them. setupRecycler runs
 * only once the tab is visible and has a view, whichever of setUserVisibleHint or onViewCreated
 * happens last. On its first run it builds the selection coordinator and the adapter, binds the
 * coordinator to the AttachmentReceiver two fragment levels up, wires the recycler and refreshes.
 * loadPhotos returns the next offset as a string token, and onDestroy closes the coordinator.
 */
package app.emoji

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import app.adapter.PhotoSelectionAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import api.APIManager
import com.alsarex.kontakt.attachments.AttachmentReceiver
import app.kontakt.extensions.showAttachmentFragment
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener
import decoration.SpacingItemDecoration
import app.vk.api.VKPhotos
import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.bumptech.glide.Glide
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.KeyboardVKPhoto
import com.quavito.flexinput.utils.SelectionCoordinator
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference

open class PhotosTabFragment : RefreshListFragment<Group>() {

    /**
     * Set only by setUserVisibleHint; setup waits for this and a view, since either can come
     * first.
     */
    protected var userVisible: Boolean = false

    /**
     * Built together with the adapter, so the adapter and the parent receiver's collection share
     * one selection state.
     */
    protected var selectionCoordinator: SelectionCoordinator<Attachment<Any>, KeyboardVKPhoto>? = null
        private set
    private var userId: Int = 0

    protected var spanCount: Int = 0

    /**
     * The adapter receives this listener inside a WeakReference, so this field holds the only
     * strong reference shown.
     */
    private val feedItemListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(view: View, post: Post?, message: Message?, comment: Comment?, type: Int, id: Int, photoUrl: String?) {
            val manager = childFragmentManager
            showAttachmentFragment(type, id, photoUrl, post, message, comment, manager)
        }

    }

    /**
     * Runs on every visible hint, so each step is guarded: the adapter is built once, the recycler
     * is wired only while it has no adapter, and only a first build refreshes; without these
     * guards decorations, scroll listeners and loads would pile up.
     */
    private fun setupRecycler() {
        if (userId == 0) {
            userId = APIManager.getUserId()
        }

        var justCreated = false
        if (adapter == null) {
            justCreated = true
            selectionCoordinator = SelectionCoordinator()
            (parentFragment?.parentFragment as? AttachmentReceiver)?.collection?.bindSelection(this.selectionCoordinator!!)
            adapter = PhotoSelectionAdapter(selectionCoordinator!!, Glide.with(this), spanCount)
        }

        (adapter as? PhotoSelectionAdapter)?.setPackMode(true)
        (adapter as? PhotoSelectionAdapter)?.setListener(WeakReference(feedItemListener))
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(
                    SpacingItemDecoration(context?.resources?.getDimension(R.dimen.padding_smaller)?.toInt() ?: 0)
            )
            // LoadMoreListener casts layoutManager, so it must be a LinearLayoutManager.
            recyclerView.addOnScrollListener(LoadMoreListener(layoutManager))

        }

        if (justCreated) refresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && view != null) setupRecycler()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null) setupRecycler()
    }

    /**
     * Gives an existing adapter a Glide manager tied to this fragment; does nothing before the
     * adapter is built.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? PhotoSelectionAdapter)?.glide = Glide.with(this)
    }
    @LayoutRes
    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Loads from the stored query token and saves the returned one: null loads offset 0 and stores
     * "42", the next call offset 42 and stores "84". Returns without calling b while a load is
     * running.
     */
    override fun loadPhotoSize(b: VKApiCallback<String?>) {
        if (isLoading) return
        showLoading()
        loadPhotos(query, object: VKApiCallback<String> {
            override fun success(result: String) {
                lastError = null
                query = result
                onLoadComplete()
                b?.success(result)
            }

            override fun fail(error: VKApiExecutionException) {
                lastError = error
                onLoadComplete()
                b?.fail(error)
            }

        })
    }
    /**
     * A null b means refresh from offset 0, clearing the list; otherwise b is parsed as the
     * offset. Once the end is reached, only a null b passes. On success c gets offset plus 42.
     */
    open fun loadPhotos(b: String?, c: VKApiCallback<in String>?) {
        if (isEndReached && b != null) {
            c?.fail(VKApiExecutionException(-7, "VKPhotosFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        val offset = if (b == null || adapter == null || adapter !is PhotoSelectionAdapter) 0 else b.toInt()

        if (userId == 0) userId = APIManager.getUserId()
        VKPhotos.getAllPhotos(userId, offset, 42, object: VKApiCallback<VKApiListPhotosResponse> {
            override fun success(result: VKApiListPhotosResponse) {
                isEndReached = false
                val adapter = adapter as? PhotoSelectionAdapter
                if (adapter != null) {
                    val photos = result.items
                    adapter.setSourceId(result.count)
                    // An empty page sets the end flag; it was cleared just above, so any later
                    // success with items lifts it.
                    if (photos.size == 0) isEndReached = true

                    if (b == null) adapter.items.clear()
                    adapter.items.addAll(photos)
                    c?.success((offset + 42).toString())
                } else {
                    c?.fail(VKApiExecutionException(-5, "VKPhotosFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request also sets the end flag, so only a null-token refresh gets
                // through afterwards.
                isEndReached = true
                c?.fail(error)
            }
        })
    }

    override fun requestPage(s: String?, callback: VKApiCallback<in String>?) {
        loadPhotos(s, callback)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Closed with the fragment rather than its view, so it stays open through view recreation.
     */
    override fun onDestroy() {
        selectionCoordinator?.close()
        super.onDestroy()
    }

    companion object {}

    inner class LoadMoreListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        /**
         * page and totalItemsCount are not used.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }
}
