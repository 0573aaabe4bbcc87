/*
 * Shows one reply comment as a row with avatar, author line, body, date, likes and a more button.
 * Construction reads the divider colour from the theme into a paint, inflates the row layout into
 * this view and looks up the child views; bind then fills them from a Comment and hands the weakly
 * held listeners on to the body and likes views. A deleted comment gets a fixed avatar and a
 * deleted label, and its avatar and author taps do nothing. Taps on the more button go to the
 * comment listener, while taps on a live author open a user profile or a group.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.AppUtils
import app.util.GlideHelper
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isAutoPlayGifs
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiOwner
import ui.callback.AttachmentListener
import ui.callback.VideoListener
import java.lang.ref.WeakReference

class SubCommentView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val avatarView: ImageView
    private val authorView: TextView
    private val bodyView: PostBodyView
    private val dateView: TextView
    private val likesView: CommentLikesView
    private val moreView: ImageView

    /**
     * Read during bind: when false, the more button and likes view become INVISIBLE, keeping their
     * space, so it has to be set before bind.
     */
    var visibleMore = true

    private var dividerHeight = AppUtils.dpIntToPx(context, 1)
    private var dividerColor = Color.GRAY
    /**
     * Painted with the theme divider colour, gray if the theme does not define one; set up in
     * init.
     */
    private var dividerPaint = Paint()

    init {
        val attrs = context.theme.obtainStyledAttributes(
                intArrayOf(R.attr.dividerLineColor)
        )
        dividerColor = attrs.getColor(0, dividerColor)
        attrs.recycle()

        dividerPaint.isAntiAlias = false
        dividerPaint.color = dividerColor
        dividerPaint.style = Paint.Style.FILL

        // Inflation must come before the findViewById calls below, which look up the children it
        // adds.
        View.inflate(context, R.layout.view_subcomment_item, this)

        avatarView = findViewById<ImageView>(R.id.commentAuthorAvatar)
        authorView = findViewById<TextView>(R.id.commentAuthor)
        bodyView = findViewById<PostBodyView>(R.id.commentBody)
        dateView = findViewById<TextView>(R.id.commentAddedDate)
        likesView = findViewById<CommentLikesView>(R.id.comments_like_view)
        moreView = findViewById<ImageView>(R.id.more)
    }

    fun bind(
        comment: Comment,
        position: Int,
        sourceId: String?,
        showMore: Boolean,
        index: Int,
        imageLoader: RequestManager,
        layoutWidth: Int,
        horizontalMargin: Int,
        screenHeight: Int,
        photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoListener: WeakReference<VideoListener>?,
        attachmentListener: WeakReference<AttachmentListener>?,
        commentListener: WeakReference<CommentView.CommentActionListener>?
    ) {
        // Only the second attribute is read; gray is the fallback description colour.
        val attrs = context.theme.obtainStyledAttributes(intArrayOf(R.attr.placeholderColor, R.attr.descriptionColor))
        val colorDescription = attrs.getColor(1, Color.GRAY)
        attrs.recycle()

        authorView.setTextColor(context.getSelectedColor())

        if (!comment.deleted) {
            val from = comment.from
            val replyToUser = comment.replyToUser

            // An author that is neither User nor Group gets no avatar URL and an empty name.
            val isUser = from is User
            val avatar = when {
                isUser -> (from as User).smallPhoto
                from is Group -> from.smallPhoto
                else -> null
            }
            GlideHelper.loadAvatar(context, imageLoader, avatar, avatarView)

            var authorText: String =
                    when {
                        isUser -> (from as User).fullName()
                        from is Group -> from.name
                        else -> ""
                    }

            // Marks where the reply target starts. Example: an 8-character author name and a
            // 7-character reply name give the text length 16 and a span from 8 to 16, covering the
            // added space too; with no reply target the span is empty.
            val authorTextLength = authorText.length

            authorText += when (replyToUser) {
                is User -> " ${replyToUser.fullName()}"
                is Group -> " ${replyToUser.name}"
                else -> ""
            }

            val authorTextEndIndex = authorText.length

            // The reply target is drawn in the description color.
            val string = SpannableStringBuilder(authorText)
            val span = ForegroundColorSpan(colorDescription)
            string.setSpan(span, authorTextLength, authorTextEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            authorView.text = string
        } else {
            GlideHelper.loadAvatar(context, imageLoader, "https://vk.com/images/wall/deleted_avatar_50.png", avatarView)

            authorView.text = context.getString(R.string.comment_tree_deleted)
        }

        // Listeners and layout sizes are assigned before showComment, which gets the GIF autoplay
        // setting from the context.
        bodyView.apply {
            this.photoListener = photoListener
            this.videoListener = videoListener
            this.attachmentActionListener = attachmentListener
            this.horizontalMargin = horizontalMargin
            this.layoutWidth = layoutWidth
            this.screenHeight = screenHeight
            showComment(context.isAutoPlayGifs(), comment, imageLoader, videoListener = videoListener)
        }

        dateView.text = AppUtils.formatTimestamp(context, comment.date)
        // Likes are made visible on every bind, and hidden again below when visibleMore is false.
        likesView.apply {
            likesView.bind(comment, position, sourceId, commentListener)
            visibility = View.VISIBLE
        }
        // showMore and index are passed through unchanged to onMoreClick.
        moreView.setOnClickListener { v -> notifyCommentClick(commentListener, comment, showMore, index, v) }
        if (visibleMore) {
            moreView.visibility = View.VISIBLE
        } else {
            moreView.visibility = View.INVISIBLE
            likesView.visibility = View.INVISIBLE
        }

        // Both taps lead to the same action, so the avatar and the author name open the same
        // profile or group.
        avatarView.setOnClickListener { onAvatarClick(comment, this, it) }
        authorView.setOnClickListener { onAuthorClick(comment, this, it) }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Does nothing when the reference is null or its listener has been collected.
     */
    private fun notifyCommentClick(listener: WeakReference<CommentView.CommentActionListener>?, comment: Comment, showMore: Boolean, index: Int, view: View) {
        listener?.let {
            listener.get()?.onMoreClick(view, comment, showMore, index)
        }
    }

    /**
     * Deleted comments are ignored; a User author opens a profile, a Group opens the group, and
     * any other author does nothing.
     */
    private fun onAvatarClick(comment: Comment, subComment: SubCommentView, view: View) {
        if (!comment.deleted) {
            val from: VKApiOwner? = comment.from
            if (from is User) {
                subComment.context.openUserProfile(comment.from as User)
            } else if (from is Group) {
                subComment.context.openGroup(comment.from as Group)
            }
        }
    }

    /**
     * Same checks and outcome as onAvatarClick.
     */
    private fun onAuthorClick(comment: Comment, subComment: SubCommentView, view: View) {
        if (!comment.deleted) {
            val from: VKApiOwner? = comment.from
            if (from is User) {
                subComment.context.openUserProfile(comment.from as User)
            } else if (from is Group) {
                subComment.context.openGroup(comment.from as Group)
            }
        }
    }
}
