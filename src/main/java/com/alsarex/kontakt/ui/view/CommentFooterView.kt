/*
 * Renders the like and reply controls under a comment and passes their clicks to a weakly held
 * CommentView.CommentActionListener. Construction inflates the layout and looks up both buttons.
 * bind then sets colors, icons, the like count and visibility from a Comment, and installs click
 * lambdas that carry the comment, section and threadIndex back to the listener.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.google.android.material.button.MaterialButton
import app.kontakt.extensions.formatCount
import java.lang.ref.WeakReference

class CommentFooterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val likeButton: MaterialButton
    private val replyButton: MaterialButton

    init {
        View.inflate(context, R.layout.view_comment_large_footer, this)
        likeButton = findViewById(R.id.like_button)
        replyButton = findViewById(R.id.reply_button)
    }

    fun bind(
        comment: Comment,
        section: Int,
        threadIndex: String?,
        listener: WeakReference<CommentView.CommentActionListener>?
    ) {
        // Reads two theme attributes into one TypedArray. Index 0 is likedColor and index 1 is
        // unlikedColor, and the reads below depend on that order.
        val colors = context.theme.obtainStyledAttributes(
            intArrayOf(
                R.attr.likedColor,
                R.attr.unlikedColor
            )
        )
        val liked = colors.getColor(0, ContextCompat.getColor(context, R.color.red_300))
        val unliked = colors.getColor(1, ContextCompat.getColor(context, R.color.grey_500))
        // Reads the same attributes again as resource ids for the icon tint. If an attribute is
        // not a resource reference, the red_300 or grey_500 color resource is used instead.
        val likedIcon = colors.getResourceId(0, R.color.red_300)
        val unlikedIcon = colors.getResourceId(1, R.color.grey_500)
        colors.recycle()
        // A deleted comment hides only the like button. The reply button is still bound, and
        // thread_show_reply_button alone decides whether it is shown.
        if (comment.deleted) {
            likeButton.visibility = View.GONE
        } else {
            likeButton.visibility = View.VISIBLE
            likeButton.setIconResource(if (comment.user_likes) R.drawable.icon_like_liked else R.drawable.icon_like_not_liked)
            likeButton.setIconTintResource(if (comment.user_likes) likedIcon else unlikedIcon)
            likeButton.setTextColor(if (comment.user_likes) liked else unliked)
            // A count of zero or below leaves the button text empty instead of showing a number.
            likeButton.text = if (comment.likes > 0) comment.likes.formatCount() else ""
            likeButton.setOnClickListener { onLikeClick(listener, comment, section, threadIndex, it) }
        }
        replyButton.setOnClickListener { onReplyClick(listener, comment, section, threadIndex, it) }
        replyButton.visibility = if (comment.thread_show_reply_button) View.VISIBLE else View.GONE
    }

    override fun hasOverlappingRendering() = false

    private fun onLikeClick(
        listener: WeakReference<CommentView.CommentActionListener>?,
        comment: Comment,
        section: Int,
        threadIndex: String?,
        view: View
    ) {
        // If the listener was never given or has been garbage collected, the click is dropped with
        // no effect.
        listener?.get()?.onLikeClick(
            view,
            comment,
            section,
            threadIndex
        )
    }

    private fun onReplyClick(
        listener: WeakReference<CommentView.CommentActionListener>?,
        comment: Comment,
        section: Int,
        threadIndex: String?,
        view: View
    ) {
        listener?.get()?.onReplyClick(
            view,
            comment,
            section,
            threadIndex
        )
    }
}
