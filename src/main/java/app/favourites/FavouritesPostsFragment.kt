/*
 * Shows the user's favourite posts as a paged feed that is set up only once the fragment is both
 * visible and has a view. setUserVisibleHint and onViewCreated both lead into setupAdapter, which
 * creates a FeedAdapter once, attaches it with a scroll listener and starts the first refresh.
 * requestPage fetches each page on an IO coroutine, lays the posts out there, then switches to the
 * main thread to update the adapter items and return the next offset string through the callback.
 * Scrolling near the end asks the base class to load the next page.
 */
package app.favourites

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.showAttachmentFragment
import app.settings.BaseRecyclerFragment
import app.vk.api.VKFave
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiGetFavesResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.AttachmentListener
import ui.callback.EndlessScrollListener
import ui.callback.Result
import ui.callback.ResultCallback
import ui.callback.VideoListener

class FavouritesPostsFragment : BaseRecyclerFragment<Any>() {

    /**
     * Holds the last visibility hint, because that hint can arrive before or after onViewCreated
     * and setup needs both the hint and a view.
     */
    private var userVisible: Boolean = false

    override fun getLayoutResId(): Int {
        return R.layout.fragment_extended_scrollable_tab_under_card
    }

    /**
     * Opens attachments through the child fragment manager, so the viewer is hosted inside this
     * fragment.
     */
    private val postListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(
            view: View, post: Post?, mess: Message?, comment: Comment?,
            attachmentType: Int, index: Int, photosJson: String?
        ) {
            showAttachmentFragment(
                attachmentType, index, photosJson, post, mess, comment,
                childFragmentManager
            )
        }
    }

    private val videoListener = object : VideoListener {
        override fun onVideoClick(view: View, item: Video) {
            openVideoViewer(item)
        }
    }

    private val docListener = object : AttachmentListener {
        override fun onDocClick(view: View, item: Doc) {
            showDocMenu(view, item)
        }
    }

    /**
     * On success the post is marked favourite. On error it is unmarked and removed from the list,
     * and the whole adapter is redrawn because the removed position is not tracked.
     */
    private val favouriteListener = object : ResultCallback {
        override fun onSuccess(result: Any?) {
            (result as? Post)?.isFavorite = true
        }

        override fun onError(result: Any?) {
            val adapter = adapter as? FeedAdapter
                ?: return
            (result as? Post)?.let { post ->
                post.isFavorite = false
                adapter.items.remove(post)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Safe to call repeatedly: the adapter is created only once, and the scroll listener is added
     * only when the RecyclerView has no adapter, so repeated visibility changes do not stack
     * listeners. Refresh runs only for a newly created adapter, so items already loaded are kept
     * when the tab is shown again.
     */
    private fun setupAdapter() {
        var needRefresh = false
        if (adapter == null) {
            needRefresh = true
            adapter =
                FeedAdapter(Glide.with(this)).apply {
                    // The adapter holds the listeners weakly; the fragment's own fields keep them
                    // alive for as long as the fragment exists.
                    actionListener = WeakReference(postListener)
                    userListener = WeakReference(videoListener)
                    photoListener = WeakReference(docListener)
                    contentListener = WeakReference(favouriteListener)
                }
        }

        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(LoadMoreScrollListener(layoutManager))
        }

        if (needRefresh)
            refresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && view != null)
            setupAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null)
            setupAdapter()
    }

    /**
     * If an adapter already exists at this point, its image loader is rebound to this fragment
     * instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (adapter as? FeedAdapter)?.glide = Glide.with(this)
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // Once an empty page has been seen, requests for a further page (non-null offset) fail at
        // once. A null offset, which means a refresh, still proceeds.
        if (isEndReached && offset != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "FavouritesPostsFragment.willRefreshOrLoadNextPageWithNextItem",
                    false,
                    "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.",
                    Bundle.EMPTY
                )
            )
            return
        }

        // A null offset, or an adapter that is not a FeedAdapter, starts from 0. Otherwise the
        // offset string returned by the previous page is read back as an integer.
        val parsedOffset = if (offset != null && adapter != null && adapter is FeedAdapter)
                offset.toInt() else 0
        CoroutineScope(Dispatchers.IO).launch {
            // Requests 20 posts starting at parsedOffset. The remaining arguments are passed
            // unchanged.
            val vkResponse =
                VKFave.getPostFaves(
                    parsedOffset,
                    20,
                    true,
                    0,
                    "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                )
            // Failures are logged, and the callback is failed on the main thread.
            if (vkResponse is Result.Failure) {
                Log.e("FavouritesPostsFragment", vkResponse.error)
                withContext(Dispatchers.Main) {
                    callback?.fail(
                        VKApiExecutionException(
                            -7,
                            "FavouritesPostsFragment.willRefreshOrLoadNextPageWithNextItem",
                            false,
                            "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.",
                            Bundle.EMPTY
                        )
                    )
                }
            } else {
                val feedAdapter = adapter as? FeedAdapter
                // The adapter can be null when the response arrives; in that case the callback is
                // failed and the coroutine stops.
                feedAdapter ?: run {
                    withContext(Dispatchers.Main) {
                        callback?.fail(
                            VKApiExecutionException(
                                -7,
                                "FavouritesPostsFragment.willRefreshOrLoadNextPageWithNextItem",
                                false,
                                "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.",
                                Bundle.EMPTY
                            )
                        )
                    }
                    return@launch
                }
                val faves = (vkResponse as Result.Success<VKApiGetFavesResponse>).result
                // Every fave item is treated as carrying a Post object.
                val posts = faves.items.map {
                    it.obj as Post
                }
                // Layout runs only while a context is available. The width is the screen width
                // minus both edge margins; for example, 1080 − (32 + 32) = 1016 px. Without a
                // context, posts are still added but are not laid out.
                context?.let { ctx ->
                    val desiredHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
                    val maxWidth = resources.displayMetrics.widthPixels -
                            (resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                                    resources.getDimensionPixelSize(R.dimen.right_edge_margin))
                    posts.forEach { it.layoutPostTreeInContext(ctx, maxWidth, desiredHeight) }
                }
                // An empty page marks the end, so the next request for a further page is refused
                // at the top of this method.
                isEndReached = posts.isEmpty()

                withContext(Dispatchers.Main) {
                    // A null offset means a refresh, so old items are cleared before the new page
                    // is added.
                    if (offset == null) {
                        feedAdapter.items.clear()
                    }
                    feedAdapter.items.addAll(posts)

                    // The next offset is the parsed offset plus 20, so "0" yields "20" and "20" yields
                    // "40", matching the 20 items each request asks for.
                    callback?.success((parsedOffset + 20).toString())
                }
            }
        }
    }

    /**
     * Requires the layout manager to be a LinearLayoutManager. The page and count values are
     * ignored, and loading is handed to the base class with load(true).
     */
    private inner class LoadMoreScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            this@FavouritesPostsFragment.load(true)
        }
    }

    companion object
}
