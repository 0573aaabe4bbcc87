/*
 * Renders the like and reply buttons under a comment and routes their clicks to a
 * CommentActionListener held through a weak reference. bindComment reads liked and unliked colors
 * from the theme, then sets the like button's icon, tint, text color and count from the comment.
 * The reply button is shown only when the comment's flag allows it. Both click handlers carry the
 * comment, its position and the extra string, so the listener knows which item was clicked.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.navigation.ThemeUtils
import com.google.android.material.button.MaterialButton
import java.lang.ref.WeakReference

class CommentLargeFooterView : ConstraintLayout {

    @BindView(R.id.like_button)
    lateinit var mLikeButton: MaterialButton
    @BindView(R.id.reply_button)
    lateinit var mReplyButton: MaterialButton

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.view_comment_large_footer, this)

        ButterKnife.bind(this)
    }

    fun bindComment(
        comment: Comment,
        position: Int,
        extra: String?,
        reference: WeakReference<CommentView.CommentActionListener>?
    ) {
        val a = context.theme?.obtainStyledAttributes(
            intArrayOf(
                R.attr.likedColor,
                R.attr.unlikedColor
            )
        )
        // Each color is read twice: as a color value for the text and as a resource id for the
        // icon tint. Missing attributes fall back to red_300 for liked and grey_500 for unliked.
        val likedColor = a?.getColor(0, ContextCompat.getColor(context, R.color.red_300))
        val unlikedColor = a?.getColor(1, ContextCompat.getColor(context, R.color.grey_500))
        val likedColorRes = a?.getResourceId(0, R.color.red_300)
        val unlikedColorRes = a?.getResourceId(1, R.color.grey_500)
        a?.recycle()

        // Deleted comments get no like button; it is hidden instead of bound.
        if (comment.deleted) {
            mLikeButton.visibility = View.GONE
        }
        else {
            mLikeButton.visibility = View.VISIBLE
            // For example, user_likes true gives icon_like_liked with the liked tint and text
            // color; false gives the not-liked icon in the unliked colors.
            mLikeButton.setIconResource(if (comment.user_likes) R.drawable.icon_like_liked else R.drawable.icon_like_not_liked)
            mLikeButton.setIconTintResource((if (comment.user_likes) likedColorRes else unlikedColorRes)!!)
            mLikeButton.setTextColor((if (comment.user_likes) likedColor else unlikedColor)!!)
            // A count of zero leaves the text empty so only the icon shows; positive counts are
            // formatted by getFormattedCount.
            mLikeButton.text = if (comment.likes > 0) context.let { it1 -> ThemeUtils.getFormattedCount(comment.likes) } else ""
            mLikeButton.setOnClickListener(
                LikeClickListener(
                    reference,
                    comment,
                    position,
                    extra
                )
            )
        }

        mReplyButton.setOnClickListener(
            ReplyClickListener(
                reference,
                comment,
                position,
                extra
            )
        )
        mReplyButton.visibility = if (comment.thread_show_reply_button) View.VISIBLE else View.GONE
    }

    /**
     * Returning false lets Android apply alpha to this view without an offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }
}
