/*
 * Rebuilds the comment rows under a post: it clears all child views, then, only when the post has
 * comments, adds a footer row followed by one CommentView per comment. The three sizing fields are
 * copied into each CommentView while binding, so they must be set before bindComments is called.
 * Clicks on the footer and on every comment row go to the same PostListener callback with the
 * whole post; when that weak reference is null or cleared, clicks do nothing.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import app.ui.CommentsFooterView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Post
import com.bumptech.glide.RequestManager
import ui.callback.AttachmentListener
import ui.callback.VideoListener
import java.lang.ref.WeakReference

class PostCommentsView @JvmOverloads constructor(
        context: Context,  attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayoutCompat(context, attrs, defStyle) {

    /**
     * Sizing values copied into each new CommentView; changing them later only affects the next
     * bindComments call.
     */
    var layoutWidth: Int = 100
    var horizontalMargin: Int = 32
    var screenHeight: Int = 100

    fun bindComments(post: Post, isWidget: Boolean, replyLevel: Int, glide: RequestManager, postListener: WeakReference<PostView.PostListener>?, photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?, videoListener: WeakReference<VideoListener>?, attachmentListener: WeakReference<AttachmentListener>?, commentListener: WeakReference<CommentView.CommentActionListener>? = null) {
        // Comment type passed to CommentView depends on the kind of the parent item
        val type = when (post.type_string) {
            // A missing type string gets the plain comment type, like "post" and any unknown type;
            // "wall_photo" maps to photo_comment, just as "photo" does.
            null -> "comment"
            "post" -> "comment"
            "photo", "wall_photo" -> "photo_comment"
            "video" -> "video_comment"
            "topic" -> "topic_comment"
            else -> "comment"
        }
        // Rebinding a reused view would otherwise append a second set of rows after the old ones.
        removeAllViews()
        val attrs = intArrayOf(R.attr.cardItemBackgroundColor)
        val a = context.theme.obtainStyledAttributes(attrs)
        // With zero comments the view is left with no children at all, not even the footer.
        if (post.comments.size > 0) {
            val commentsFooterView = CommentsFooterView(context)
            commentsFooterView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            commentsFooterView.bind(post, null)
            commentsFooterView.isClickable = true
            commentsFooterView.isFocusable = true
            commentsFooterView.setOnClickListener { onPostClick(postListener, post, it) }
            addView(commentsFooterView)
            for (comment in post.comments) {
                val view = CommentView(context)
                view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                view.visibleMore = false
                view.horizontalMargin = horizontalMargin
                view.layoutWidth = layoutWidth
                view.screenHeight = screenHeight
                // Each row also receives the post's owner id and the comment type chosen above,
                // plus the optional listeners passed through unchanged.
                view.bind(comment, post.owner_id, type, isWidget, replyLevel, glide, photoListener, videoListener, attachmentListener, commentListener)
                // A tap on a comment row reports the parent post, not the comment, with the row
                // itself as the view.
                view.setOnClickListener { onCommentClick(postListener, post, it) }
                addView(view)
            }
        }
        a.recycle()
    }

    private fun onPostClick(listener: WeakReference<PostView.PostListener>?, post: Post, view: View) {
        listener?.get()?.onPostAction(view, post)
    }

    private fun onCommentClick(listener: WeakReference<PostView.PostListener>?, post: Post, view: View) {
        listener?.get()?.onPostAction(view, post)
    }
}
