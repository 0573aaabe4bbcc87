/*
 * Draws one comment: the author's avatar and name, an optional reply-to name in a muted color, the
 * body via PostBodyView, the date, the likes row and a more button. It also paints a one-dp
 * divider along the top edge. The layoutWidth, horizontalMargin, screenHeight and visibleMore
 * fields must be set before bind, because bind reads them and copies them into the body view. All
 * clicks reach the caller through WeakReference listeners and do nothing once a referenced
 * listener is gone.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isAutoPlayGifs
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.util.AppUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.VideoListener

class CommentView @JvmOverloads constructor(context: Context,
                                            attrs: AttributeSet? = null,
                                            defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr) {

    private val avatarView: ImageView
    private val authorView: TextView
    private val bodyView: PostBodyView
    private val dateView: TextView
    private val likesView: CommentLikesView
    private val moreView: ImageView

    /**
     * Divider thickness in pixels; init replaces the default 1 with 1dp converted to pixels.
     */
    private var dividerHeight = 1
    /**
     * Used when the theme does not resolve dividerLineColor.
     */
    private var dividerColor = Color.GRAY
    private val dividerPaint = Paint()

    /**
     * Copied into the body view on each bind, so later changes take effect only at the next bind.
     */
    var layoutWidth = 100
    var horizontalMargin = 32
    var screenHeight = 100

    /**
     * When false, bind keeps the more button and the likes row in the layout but makes both
     * invisible.
     */
    var visibleMore = true

    interface CommentActionListener {
        fun onMoreClick(view: View, comment: Comment, moreFlag: Boolean, photoColumns: Int)
        fun onReplyClick(view: View, comment: Comment, threadLevel: Int, extendedAttribute: String?)
        fun onLikeClick(view: View, comment: Comment, threadLevel: Int, extendedAttribute: String?)
    }

    /**
     * Returning false lets the framework skip the offscreen buffer when this view is drawn with
     * partial alpha.
     */
    override fun hasOverlappingRendering(): Boolean = false

    init {
        dividerHeight = AppUtils.dpIntToPx(context, 1)

        // The typed array is recycled right after reading the one color, as the API requires.
        val ta1 = context.theme.obtainStyledAttributes(intArrayOf(R.attr.dividerLineColor))
        dividerColor = ta1.getColor(0, dividerColor)
        ta1.recycle()

        dividerPaint.isAntiAlias = false
        dividerPaint.color = dividerColor
        dividerPaint.style = Paint.Style.FILL

        inflate(context, R.layout.view_comment_item, this)

        avatarView = findViewById(R.id.commentAuthorAvatar)
        authorView = findViewById(R.id.commentAuthor)
        bodyView = findViewById(R.id.commentBody)
        dateView = findViewById(R.id.commentAddedDate)
        likesView = findViewById(R.id.comments_like_view)
        moreView = findViewById(R.id.more)
    }

    private fun dispatchMoreClick(actionListener: WeakReference<CommentActionListener>?, comment: Comment,
                                  moreFlag: Boolean, photoColumns: Int, view: View) =
            actionListener?.get()?.onMoreClick(view, comment, moreFlag, photoColumns)

    private fun onAvatarClick(onClickAction: () -> Unit, view: View) = onClickAction()

    private fun onAuthorClick(onClickAction: () -> Unit, view: View) = onClickAction()

    fun bind(comment: Comment, threadLevel: Int, expanded: String?, moreFlag: Boolean, photoColumns: Int,
             globalGlide: RequestManager,
             photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
             videoClickListener: WeakReference<VideoListener>?,
             attachmentActionListener: WeakReference<AttachmentListener>?,
             actionListener: WeakReference<CommentActionListener>?) {

        val theme = context.theme
        // Only index 1, descriptionColor, is read; it colors the reply-to part of the author
        // label.
        val ta2 = theme.obtainStyledAttributes(intArrayOf(R.attr.placeholderColor,
                R.attr.descriptionColor))
        val dividerSmallColor = ta2.getColor(1, Color.GRAY)
        ta2.recycle()

        authorView.setTextColor(context.getSelectedColor())

        if (!comment.deleted) {
            val from = comment.from
            val avatarUrl = when (from) {
                is User -> from.smallPhoto
                is Group -> from.smallPhoto
                else -> null
            }

            GlideHelper.loadAvatar(context, globalGlide, avatarUrl, avatarView)

            val fromName = when (from) {
                is User -> from.fullName()
                is Group -> from.name
                else -> ""
            }

            // Example: "Ann Lee" replying to "Bob" builds "Ann Lee Bob", and the span from index 7
            // to 11 colors " Bob" in the muted color.
            val fromNameLast = fromName.length
            val replyTo = comment.replyToUser
            val replyToName = when (replyTo) {
                is User -> " ${replyTo.fullName()}"
                is Group -> " ${replyTo.name}"
                else -> ""
            }

            val spannableStringBuilderAuthorLabel = SpannableStringBuilder(fromName + replyToName)
            spannableStringBuilderAuthorLabel.setSpan(ForegroundColorSpan(dividerSmallColor),
                    fromNameLast, spannableStringBuilderAuthorLabel.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            authorView.text = spannableStringBuilderAuthorLabel
        } else {
            // Deleted comments get a fixed remote placeholder avatar cropped to a circle and the
            // localized deleted-comment label.
            globalGlide.load("https://vk.com/images/wall/deleted_avatar_50.png").circleCrop().into(avatarView)
            authorView.text = context.getString(R.string.comment_tree_deleted)
        }

        // Listeners and sizes are assigned before showComment, so that call sees this bind's
        // values.
        bodyView.run {
            this.photoListener = photoClickListener
            this.videoListener = videoClickListener
            this.attachmentActionListener = attachmentActionListener
            horizontalMargin = this@CommentView.horizontalMargin
            layoutWidth = this@CommentView.layoutWidth
            screenHeight = this@CommentView.screenHeight
            showComment(context.isAutoPlayGifs(), comment, globalGlide, videoListener = videoClickListener)
        }

        dateView.text = AppUtils.formatTimestamp(context, comment.date)

        // The likes row is shown on every bind and hidden again below if visibleMore is false.
        likesView.run {
            bind(comment, threadLevel, expanded, actionListener)
            visibility = View.VISIBLE
        }

        moreView.run {
            setOnClickListener { dispatchMoreClick(actionListener, comment, moreFlag, photoColumns, it) }
        }

        if (visibleMore) {
            moreView.visibility = View.VISIBLE
        } else {
            moreView.visibility = View.INVISIBLE
            likesView.visibility = View.INVISIBLE
        }

        // Shared by avatar and author taps. It checks deleted again at tap time and opens a
        // profile only for a User or Group author, doing nothing otherwise.
        val onClickAction = {
            if (!comment.deleted) {
                val from = comment.from
                when (from) {
                    is User -> context.openUserProfile(from)
                    is Group -> context.openGroup(from)
                }
            }
        }

        avatarView.setOnClickListener { onAvatarClick(onClickAction, it) }
        authorView.setOnClickListener { onAuthorClick(onClickAction, it) }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so the divider drawn after them covers the top dividerHeight
        // pixels.
        super.dispatchDraw(canvas)
        // Divider line along the top edge
        canvas.drawRect(0F, 0F + 0, canvas.getWidth().toFloat(), 0 + dividerHeight.toFloat(), dividerPaint)
    }

}
