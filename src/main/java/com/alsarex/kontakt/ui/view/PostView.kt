/*
 * Builds a complete post inside a vertical linear layout and, optionally, its comment thread
 * underneath. bindPost clears the layout and hands the post and any repost to the
 * addPostWithReposts extension, registering this view as the header, text and footer listener, so
 * callbacks from those children arrive at the overrides below. Those overrides forward each event
 * to the weakly held PostListener and do nothing once it is unset or collected. bindWithComments
 * runs bindPost first and only then appends a PostCommentsView; the reverse order would have the
 * comments view removed by removeAllViews.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import ui.callback.AttachmentListener
import ui.callback.VideoListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Post
import com.bumptech.glide.RequestManager
import app.kontakt.extensions.addPostWithReposts
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.isAutoPlayGifs
import app.util.DisplayUtils
import java.lang.ref.WeakReference

class PostView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr),
    PostFooterView.ActionListener,
    PostHeaderView.PostHeaderListener,
    ExpandableTextView.ExpandableTextListener {

    // Joins the footer, header and expandable-text callbacks into one type so a single object can
    // receive everything this view forwards.
    interface PostListener : PostFooterView.ActionListener,
        PostHeaderView.PostHeaderListener,
        ExpandableTextView.ExpandableTextListener

    var listener: WeakReference<PostListener>? = null
    // The value 100 for layoutWidth and screenHeight doubles as a not-yet-computed marker read by
    // computeSizes; the comment width and margin are never computed here, so the caller must set
    // them or the defaults 100 and 32 are used.
    var layoutWidth = 100
    var horizontalMargin: Int = 32
    var layoutWidthComments = 100
    var horizontalMarginComments: Int = 32
    var screenHeight = 100

    init {
        this.orientation = VERTICAL
    }

    // Fills in sizes on the first bind only; a value a caller already set to something other than
    // 100 is kept and computed values are never refreshed. For example, a 1080-pixel-wide display
    // with edge margins of 16 and 16 gives horizontalMargin 32 and layoutWidth 1048.
    private fun computeSizes() {
        val resources = resources
        val metrics = resources.displayMetrics
        if (layoutWidth == 100) {
            horizontalMargin = (resources.getDimensionPixelSize(R.dimen.left_edge_margin)
                    + resources.getDimensionPixelSize(R.dimen.right_edge_margin))
            layoutWidth = metrics.widthPixels - horizontalMargin
        }
        if (screenHeight == 100) {
            // Subtracts both edge margins, the status bar height and both action bar measures from
            // the display height, so screenHeight is the space left for content rather than the
            // full screen.
            val globalSizes = context.let {
                (it.resources.getDimensionPixelSize(R.dimen.left_edge_margin)
                        + it.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
                        + DisplayUtils.getStatusBarHeight(it)
                        + it.getActionBarSize()
                        + DisplayUtils.getActionBarHeight(it))
            }
            screenHeight = metrics.heightPixels - globalSizes
        }
    }

    fun bindWithComments(
        post: Post,
        repost: Post?,
        hasHeader: Boolean,
        hasFooter: Boolean,
        isAdmin: Boolean,
        adminLevel: Int,
        glide: RequestManager,
        photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoListener: WeakReference<VideoListener>?,
        attachmentListener: WeakReference<AttachmentListener>?
    ) {
        bindPost(
            post,
            repost,
            hasHeader,
            hasFooter,
            isAdmin,
            adminLevel,
            glide,
            photoListener,
            videoListener,
            attachmentListener
        )
        // A post with an empty comment list gets no comments view, leaving only the post itself.
        if (post.comments.size > 0) {
            val commentsView = PostCommentsView(context)
            commentsView.layoutParams = LinearLayoutCompat.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            commentsView.orientation = VERTICAL
            // The comments view shares the post's screenHeight but takes the comment-specific
            // width and margin rather than the post's.
            commentsView.screenHeight = screenHeight
            commentsView.layoutWidth = layoutWidthComments
            commentsView.horizontalMargin = horizontalMarginComments
            // The post listener is handed on, so comment events reach the same receiver as post
            // events.
            commentsView.bindComments(
                post,
                isAdmin,
                adminLevel,
                glide,
                listener,
                photoListener,
                videoListener,
                attachmentListener
            )
            addView(commentsView)
        }
    }

    fun bindPost(
        post: Post,
        repost: Post?,
        hasHeader: Boolean,
        hasFooter: Boolean,
        isAdmin: Boolean,
        adminLevel: Int,
        glide: RequestManager,
        photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoListener: WeakReference<VideoListener>?,
        attachmentListener: WeakReference<AttachmentListener>?
    ) {
        computeSizes()
        // Drops children left by a previous bind so a reused view is rebuilt from scratch instead
        // of stacking posts.
        removeAllViews()
        addPostWithReposts(
            allowLongClick = context.isAutoPlayGifs(),
            post = post,
            parent = repost,
            isDetailView = hasHeader,
            isFeed = false,
            selectableText = false,
            allowCommentsAction = isAdmin,
            postNum = adminLevel,
            glide = glide,
            position = screenHeight,
            layoutWidth = layoutWidth,
            layoutWidthComments = horizontalMargin,
            postHeaderListener = WeakReference(this),
            postTextClickListener = WeakReference(this),
            postFooterListener = WeakReference(this),
            postViewListener = listener,
            photoOnClickListener = photoClickListener,
            videoClickListener = videoListener,
            attachmentListener = attachmentListener
        )
    }

    override fun onLike(view: View, post: Post) {
        listener?.get()?.onLike(view, post)
    }

    override fun onGroupClick(view: View, groupId: Int) {
        listener?.get()?.onGroupClick(view, groupId)
    }

    override fun onShare(view: View, post: Post) {
        listener?.get()?.onShare(view, post)
    }

    override fun onPostClick(view: View, post: Post) {
        listener?.get()?.onPostClick(view, post)
    }

    override fun onCommentClick(view: View, comment: Comment) {
        // Comment clicks are not forwarded from a post view
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    override fun onComments(view: View, post: Post) {
        listener?.get()?.onComments(view, post)
    }

    override fun onMoreClick(view: View) {
        listener?.get()?.onMoreClick(view)
    }

    override fun onHeaderClick(view: View, post: Post?) {
        listener?.get()?.onHeaderClick(view, post)
    }

    override fun onUserClick(view: View, profileId: Int) {
        listener?.get()?.onUserClick(view, profileId)
    }

    override fun onPostAction(view: View, post: Post) {
        listener?.get()?.onPostAction(view, post)
    }

    override fun onWhoLiked(view: View, post: Post) {
        listener?.get()?.onWhoLiked(view, post)
    }

}
