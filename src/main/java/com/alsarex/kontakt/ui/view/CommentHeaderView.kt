/*
 * Shows a comment's author header with avatar, name and formatted date, reusing the post header
 * layout with its repost, more and pin icons hidden. The constructor inflates that layout once and
 * caches the child views. bind fills them for one comment and makes the whole header the tap
 * target, and taps go to openOwnerProfile, which picks a user or group screen by the owner's
 * runtime type. Deleted comments get a fixed placeholder avatar and a deleted label, and tapping
 * them opens nothing.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.resolveDrawableAttr
import app.kontakt.extensions.getSelectedColor
import app.util.AppUtils
import app.util.GlideHelper

import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager

import java.lang.ref.WeakReference

class CommentHeaderView: ConstraintLayout {

    private val avatarView: ImageView
    private val titleView: TextView
    private val subtitleView: TextView
    private val repostIcon: ImageView
    private val moreIcon: ImageView
    private val pinIcon: ImageView
    var listener: WeakReference<Any>? = null

    var commentListener: WeakReference<CommentView.CommentActionListener>? = null

    /**
     * The comment from the latest bind call. bind sets it first, before any view is touched.
     */
    var comment: Comment? = null

    /**
     * Returning false tells the framework the children do not overlap, so alpha can be applied
     * without an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Passing this as the root attaches the inflated children directly to this layout, so the
        // findViewById calls below search those children.
        val view = View.inflate(context, R.layout.view_post_header, this)

        avatarView = view.findViewById(R.id.postAvatar)
        titleView = view.findViewById(R.id.postTitle)
        subtitleView = view.findViewById(R.id.postSubtitle)
        repostIcon = view.findViewById(R.id.repostImageView)
        moreIcon = view.findViewById(R.id.moreImageView)
        pinIcon = view.findViewById(R.id.pin)

        // The children are made non-clickable so taps fall through to the header's own click
        // listener, which bind sets.
        avatarView.isClickable = false
        avatarView.isFocusable = false

        titleView.isClickable = false
        titleView.isFocusable = false

        subtitleView.isClickable = false
        subtitleView.isFocusable = false

        // The title color is set once here. bind changes only the title text, so the color holds
        // across rebinds.
        titleView.setTextColor(context.getSelectedColor())
    }

    /**
     * Does nothing for deleted comments, or when the owner is neither a User nor a Group.
     */
    private fun openOwnerProfile(comment: Comment, view: View) {
        if (!comment.deleted) {
            when (val owner = comment.from) {
                is User -> context.openUserProfile(owner)
                is Group-> context.openGroup(owner)
            }
        }
    }

    fun bind(comment: Comment, glide: RequestManager) {
        this.comment = comment
        // Both values are vals assigned exactly once in each when branch. Kotlin needs every
        // branch, including else, to assign them before use.
        val title: String?
        val photo50: String?
        if (!comment.deleted) {
            when (val owner = comment.from) {
                is User -> {
                    title = owner.fullName()
                    photo50 = owner.smallPhoto
                }

                is Group -> {
                    title = owner.name
                    photo50 = owner.smallPhoto
                }

                else -> {
                    title = null
                    photo50 = null
                }
            }
            GlideHelper.loadAvatar(context, glide, photo50, avatarView)
            // A null title, from an owner that is neither User nor Group, clears the text already
            // set.
            titleView.text = title
        } else {
            // A deleted comment skips the owner lookup entirely and loads a fixed placeholder
            // avatar.
            GlideHelper.loadAvatar(
                context,
                glide,
                "https://vk.com/images/wall/deleted_avatar_50.png",
                avatarView
            )

            titleView.text = context.getString(R.string.comment_tree_deleted)
        }
        // The icons are hidden on every bind because the layout is the post header's and shows
        // them by default.
        repostIcon.visibility = View.GONE
        moreIcon.visibility = View.GONE
        pinIcon.visibility = View.GONE

        // The listener is replaced on each bind and captures this call's comment, so a recycled
        // view opens the new owner, not the old one.
        setOnClickListener { view -> openOwnerProfile(comment, view) }

        val date: String = AppUtils.formatTimestamp(context, comment.date)
        subtitleView.text = date

        // The header is made tappable and gets the theme's selectableItemBackground as touch
        // feedback.
        isClickable = true
        isFocusable = true
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
    }
}
