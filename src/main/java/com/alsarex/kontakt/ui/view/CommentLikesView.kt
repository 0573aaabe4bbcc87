/*
 * Row under a comment with a like button, like count and reply button. bind sets the like icon and
 * count from the comment's user_likes and likes fields and hides and disables the like area for
 * deleted comments. It shows the reply button according to thread_show_reply_button. Clicks pass
 * through the dispatch helpers to a listener held by WeakReference, so a tap does nothing when no
 * listener is given or the referenced one has been collected.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import java.lang.ref.WeakReference

class CommentLikesView @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0) :
        LinearLayoutCompat(context, attrs, defStyleAttr) {

    private val likeIcon: ImageView
    private val likeLayout: View
    private val likeCount: TextView
    private val replyIcon: ImageView

    init {
        inflate(context, R.layout.view_comment_likes, this)

        likeIcon = findViewById(R.id.like)
        likeLayout = findViewById(R.id.like_layout)
        likeCount = findViewById(R.id.like_count)
        replyIcon = findViewById(R.id.reply)
    }

    /**
     * Forwards the comment, thread level and expanded value unchanged, together with the tapped
     * view; a null or cleared reference makes the click a no-op.
     */
    private fun dispatchLikeClick(actionListener: WeakReference<CommentView.CommentActionListener>?, comment: Comment, threadLevel: Int,
                                  expanded: String?, view: View) =
            actionListener?.get()?.onLikeClick(view, comment, threadLevel, expanded)

    private fun dispatchReplyClick(actionListener: WeakReference<CommentView.CommentActionListener>?, comment: Comment, threadLevel: Int,
                                   expanded: String?, view: View) =
            actionListener?.get()?.onReplyClick(view, comment, threadLevel, expanded)

    fun bind(comment: Comment, threadLevel: Int, expanded: String?,
             actionListener: WeakReference<CommentView.CommentActionListener>?) {

        // Deleted comments use INVISIBLE rather than GONE, so the like area keeps its space in the
        // layout.
        if (!comment.deleted) {
            likeIcon.visibility = View.VISIBLE
            likeCount.visibility = View.VISIBLE
            likeLayout.visibility = View.VISIBLE
            likeIcon.setImageResource(if (comment.user_likes) R.drawable.icon_like_liked else R.drawable.icon_like_not_liked)
            // Zero likes hides only the number; e.g. 3 likes with user_likes true shows "3" in
            // red_300, otherwise in the iconBackground color.
            if (comment.likes > 0) {
                likeCount.visibility = View.VISIBLE
                likeCount.text = comment.likes.toString()
                likeCount.setTextColor(if (comment.user_likes)
                    ContextCompat.getColor(likeCount.context, R.color.red_300)
                else
                    ContextCompat.getColor(likeCount.context, R.color.iconBackground))
            } else
                likeCount.visibility = View.GONE
            likeLayout.isFocusable = true
            likeLayout.isClickable = true
            likeLayout.setOnClickListener {
                dispatchLikeClick(actionListener, comment, threadLevel, expanded, it)
            }
        } else {
            likeIcon.visibility = View.INVISIBLE
            likeCount.visibility = View.INVISIBLE
            likeLayout.visibility = View.INVISIBLE
            // The like listener from an earlier bind is not removed here; the area becomes
            // invisible and non-clickable instead.
            likeLayout.isFocusable = false
            likeLayout.isClickable = false
        }

        // The reply listener is set for deleted comments too, and only thread_show_reply_button
        // decides whether the button is shown.
        replyIcon.setOnClickListener {
            dispatchReplyClick(actionListener, comment, threadLevel, expanded, it)
        }
        replyIcon.visibility = if (comment.thread_show_reply_button) View.VISIBLE else View.GONE
    }
}
