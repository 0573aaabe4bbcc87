/*
 * Lists the current user's videos in pages of 20 and lets the user select them. Each onCreateView
 * creates a selection coordinator and binds it to the AttachmentReceiver two fragment levels up.
 * setupAdapter runs once the tab is visible and has a view. On first use it builds the adapter
 * with that coordinator and refreshes. requestPage returns the next offset as a string token, and
 * onDestroyView closes the coordinator.
 */
package app.emoji

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.VideoSelectionAdapter
import api.APIManager
import com.alsarex.kontakt.attachments.AttachmentReceiver
import com.alsarex.kontakt.model.Video
import app.settings.RefreshListFragment
import ui.callback.EndlessScrollListener
import app.vk.api.VideoApi
import com.alsarex.kontakt.vk.api.model.VKApiExtendedVideosResponse
import com.bumptech.glide.Glide
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.KeyboardVKVideo
import com.quavito.flexinput.utils.SelectionCoordinator
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class VideosTabFragment : RefreshListFragment<Video>() {

    /**
     * Set by setUserVisibleHint; setup waits for this and an existing view, whichever comes last.
     */
    private var userVisible: Boolean = false

    /**
     * Replaced in every onCreateView and closed in onDestroyView, so it follows the view's
     * lifetime.
     */
    private var selectionCoordinator: SelectionCoordinator<Attachment<Any>, KeyboardVKVideo>? = null
    private var userId: Int = 0

    /**
     * Creates and registers a coordinator only when none exists yet. An adapter that already exists keeps
     * the coordinator it was built with.
     */
    private fun setupAdapter() {
        if (selectionCoordinator == null) {
            selectionCoordinator = SelectionCoordinator()
            (parentFragment?.parentFragment as? AttachmentReceiver)?.collection?.bindSelection(this.selectionCoordinator!!)
        }

        if (userId == 0) {
            userId = APIManager.getUserId()
        }

        // Only the first adapter build refreshes, and the recycler is wired only while it has no
        // adapter, so repeated visibility changes add no duplicate scroll listeners or loads.
        var justCreated = false
        if (adapter == null) {
            justCreated = true
            adapter = VideoSelectionAdapter(
                    selectionCoordinator!!,
                    Glide.with(this)
            )
            (adapter as? VideoSelectionAdapter)?.setSelectionMode(true)
        }

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            recyclerView?.addOnScrollListener(LoadMoreListener(layoutManager))
        }

        if (justCreated) refresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && view != null) setupAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null) setupAdapter()
    }

    /**
     * Gives an existing adapter a Glide manager tied to this fragment; does nothing before one is
     * built.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? VideoSelectionAdapter)?.glide = Glide.with(this)
    }

    @LayoutRes
    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Runs on every view creation regardless of visibility. setupAdapter reuses this
        // coordinator once the tab is shown.
        selectionCoordinator = SelectionCoordinator()
        (parentFragment?.parentFragment as? AttachmentReceiver)?.collection?.bindSelection(selectionCoordinator!!)

        return view
    }

    /**
     * A null b refreshes from offset 0 and clears the list; otherwise b is parsed as the offset.
     * With the end flag set, any non-null b fails at once. On success c gets offset plus 20, so
     * null yields "20" and "20" yields "40".
     */
    override fun requestPage(b: String?, c: VKApiCallback<in String>?) {
        if (isEndReached && b != null) {
            c?.fail(VKApiExecutionException(-7, "VideosTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        val offset = if (b == null || adapter == null || adapter !is VideoSelectionAdapter) 0 else b.toInt()

        if (userId == 0) userId = APIManager.getUserId()
        VideoApi.getVideos(userId, offset, 20, object: VKApiCallback<VKApiExtendedVideosResponse> {
            override fun success(result: VKApiExtendedVideosResponse) {
                isEndReached = false
                val photos = result.items
                // Only a null adapter reaches the failure branch; any other adapter is cast to
                // VideoSelectionAdapter directly.
                adapter?.let {
                    // An empty page sets the end flag; it was reset above, so a later non-empty
                    // page clears it.
                    if (photos.size == 0) isEndReached = true

                    val adapter = it as VideoSelectionAdapter
                    if (b == null) adapter.items.clear()
                    adapter.items.addAll(photos)
                    c?.success((offset + 20).toString())
                } ?: run {
                    c?.fail(VKApiExecutionException(-5, "VideosTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failure also sets the end flag, leaving only a null-token refresh able to
                // load.
                isEndReached = true
                c?.fail(error)
            }
        })
    }

    override fun onDestroyView() {
        // The next onCreateView creates and binds a fresh coordinator.
        selectionCoordinator?.close()
        super.onDestroyView()
    }

    companion object {}

    inner class LoadMoreListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        /**
         * Each load-more event calls load(true); page and item count are not used, and the cast
         * requires a LinearLayoutManager.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }

    }
}
