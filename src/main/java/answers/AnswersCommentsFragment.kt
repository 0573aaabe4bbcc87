/*
 * Shows a paged list of posts from NewsfeedApi.getComments in a PostAdapter2 that is created
 * lazily. setupAdapter runs once the fragment is visible and its view exists, whichever of
 * setUserVisibleHint or onViewCreated comes last. It sizes the adapter from screen metrics,
 * attaches an endless-scroll listener, and refreshes when the adapter is new. requestPage lays out
 * each fetched post tree on a background dispatcher, then adds the posts on the main thread and
 * reports the next cursor. resizeCollage repeats that layout for the current items on every
 * resume.
 */
package answers

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.showAttachmentFragment
import app.settings.RefreshListFragment
import app.util.DisplayUtils
import app.vk.api.NewsfeedApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter2
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiAnswerCommentsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener
import ui.callback.VideoListener

class AnswersCommentsFragment : RefreshListFragment<Post>(), RefreshListener {

    /**
     * Created together with the adapter attachment in setupAdapter, so at most one is added to
     * recyclerView2.
     */
    private var scrollListener: EndlessScrollListener? = null

    /**
     * Kept from setUserVisibleHint so that onViewCreated can run setupAdapter if the hint arrived
     * before the view existed.
     */
    private var visibleToUser = false

    /**
     * The adapter holds these three listeners only through WeakReferences, so these fields are
     * what keep them alive for the fragment's lifetime.
     */
    private val replyClickListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(view: View, post: Post?, message: Message?, comment: Comment?, ownerId: Int, photoId: Int, accessKey: String?) {
            showAttachmentFragment(ownerId, photoId, accessKey, post, message, comment, childFragmentManager)
        }
    }

    private val videoClickListener = object : VideoListener {
        override fun onVideoClick(view: View, video: Video) {
            openVideoViewer(video)
        }
    }

    private val documentClickListener = object : AttachmentListener {
        override fun onDocClick(view: View, document: Doc) {
            showDocMenu(view, document)
        }
    }

    /**
     * Can run more than once. The adapter is created only the first time, while listeners and
     * sizes are reassigned on every call.
     */
    private fun setupAdapter() {
        var isAdapterNew = false
        if (adapter == null) {
            isAdapterNew = true
            adapter = PostAdapter2(Glide.with(this))
        }
        (adapter as PostAdapter2).apply {
            clickListener = WeakReference(replyClickListener)
            menuListener = WeakReference(videoClickListener)
            callback = WeakReference(documentClickListener)

            context?.also {
                // Example: with 16px left and right edge margins and a 40px avatar, this is 3*16 +
                // 3*16 + 40 = 136. On a 1080px-wide screen, screenPadding is then 944 and
                // screenWidth is 1080 - 32 = 1048.
                val leftRightMarginsSum = (resources.getDimensionPixelSize(
                    R.dimen.left_edge_margin
                ) * 3 + resources.getDimensionPixelSize(R.dimen.right_edge_margin) * 3)
                val avatarSize = resources.getDimensionPixelSize(R.dimen.comment_avatar_size)
                val subtitleSize = leftRightMarginsSum + avatarSize
                this.commentsHorizontalMargin = subtitleSize
                horizontalMargin =
                    resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(
                        R.dimen.right_edge_margin
                    )

                resources.displayMetrics?.also { r ->
                    this.screenPadding = (r.widthPixels - this.commentsHorizontalMargin)
                    this.screenWidth = r.widthPixels - this.horizontalMargin

                    val margins = resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin)
                    // screenHeight is the display height minus the edge margins, the status bar
                    // height, and both action bar measurements.
                    val collageHeight = margins + DisplayUtils.getStatusBarHeight(it) + it.getActionBarSize() + DisplayUtils.getActionBarHeight(it)
                    this.screenHeight = r.heightPixels - collageHeight
                }
            }
        }

        // Guarded so that repeated calls neither reattach the adapter nor stack extra scroll
        // listeners.
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            scrollListener = ScrollListener(layoutManager)
            recyclerView2.addOnScrollListener(scrollListener!!)
        }

        // Only a newly created adapter triggers a load, so later visibility changes keep the
        // loaded items.
        if (isAdapterNew) {
            refresh()
        }
    }

    /**
     * Width is the screen width minus the edge margins, the same formula requestPage uses.
     */
    private fun resizeCollage() {
        val photoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val dm = resources.displayMetrics
        val margins = resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        val width = dm.widthPixels - margins
        val adapter = adapter as? PostAdapter2
        adapter?.let { adp ->
            CoroutineScope(Dispatchers.Main).launch {
                // A copy is taken so the background loop does not iterate the live list while the
                // main thread may change it.
                val snapshot = adp.items.toList()
                async(Dispatchers.Default) {
                    // With no context, layout is skipped, but notifyDataSetChanged below still
                    // runs.
                    context?.let { ctx ->
                        for (i in snapshot) {
                            i?.layoutPostTreeInContext(ctx, width, photoHeight)
                        }
                    }
                }.await()
                adp.notifyDataSetChanged()
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser

        // When the hint arrives before the view exists, onViewCreated does the setup instead.
        if (isVisibleToUser && view != null) {
            setupAdapter()
        }
    }

    override fun onResume() {
        super.onResume()
        resizeCollage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (visibleToUser) {
            if (this.view != null) {
                setupAdapter()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If an adapter already exists at creation, its Glide request manager is rebound to this
        // fragment.
        adapter.let {
            if (it is PostAdapter2) {
                it.glide = Glide.with(this)
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_under_card

    override fun onRefresh() {
        // Only scrolls back to the top. Layout managers other than LinearLayoutManager are ignored
        // by the safe cast.
        val layoutManager: RecyclerView.LayoutManager? = recyclerView2?.getLayoutManager()
        (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    /**
     * A null query requests the first page and replaces the items. A non-empty query is the cursor
     * for the next page. An empty query fails at once with code -7, without any API call.
     */
    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        if (query != null && query.isEmpty()) {
            callback?.fail(VKApiExecutionException(-7, "AnswersCommentsFragment.willRefreshOrLoad", false, "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.", Bundle.EMPTY))
            return
        }

        // Sizes are read here on the calling thread, before the background layout work starts.
        val photoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val dm = resources.displayMetrics
        val margins = resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        val width = dm.widthPixels - margins

        NewsfeedApi.getComments(query, callback = object : VKApiCallback<VKApiAnswerCommentsResponse> {
            override fun success(result: VKApiAnswerCommentsResponse) {

                // If the adapter is missing or not a PostAdapter2, the page fails with code -5.
                when (val adapter = adapter as? PostAdapter2) {
                    null -> {
                        callback?.fail(VKApiExecutionException(-5, "AnswersCommentsFragment.willRefreshOrLoad", false, "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430", Bundle.EMPTY))
                    }
                    else -> {
                        CoroutineScope(Dispatchers.Main).launch {
                            // Layout finishes on Dispatchers.Default before any item reaches the
                            // adapter.
                            async(Dispatchers.Default) {
                                context?.let { ctx ->
                                    for (item in result.items) {
                                        item.layoutPostTreeInContext(ctx, width, photoHeight)
                                    }
                                }
                            }.await()

                            // Clearing happens only after the new page has arrived, so a failed
                            // refresh leaves the old items in place.
                            if (query == null) {
                                adapter.items.clear()
                            }
                            adapter.items += result.items

                            // A missing nextFrom becomes "". The next request then hits the
                            // empty-query check and paging stops.
                            callback?.success(result.nextFrom ?: "")
                        }
                    }
                }
            }

            // Failure is passed to the paging callback, and a toast is shown while the fragment has a context.
            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
                context?.also { ctx ->
                    Toast.makeText(ctx, error.message ?: context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * The layout manager must be a LinearLayoutManager; the cast throws for any other type or for
     * null.
     */
    private inner class ScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }
}
