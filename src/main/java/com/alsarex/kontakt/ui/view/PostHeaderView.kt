/*
 * Shows the top row of a post: avatar, author name, a timestamp subtitle, and repost, pin and
 * more-options icons. bind fills all of these from one Post and also installs the click handlers,
 * so nothing reacts to taps before it has run. Header taps and more-icon taps go to a
 * PostHeaderListener that is held only weakly, so an unset or collected listener turns them into
 * no-ops. The admin flag and level are only stored for callers to read back and play no part in
 * drawing.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.resolveDrawableAttr
import app.util.AppUtils
import app.util.GlideHelper
import java.lang.ref.WeakReference
import java.util.Locale

class PostHeaderView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    interface PostHeaderListener {
        fun onMoreClick(view: View)
        fun onHeaderClick(view: View, post: Post?)
    }

    var post: Post? = null
    private var admin: Boolean = false
    var adminLevel: Int = 0
    private var listener: WeakReference<PostHeaderListener>? = null

    private val postAvatarView: ImageView
    private val postTitleView: TextView
    private val postSubtitleView: TextView
    private val repostImageView: ImageView
    var mMoreImageView: ImageView
    private val pinImageView: ImageView

    init {
        val view = inflate(context, R.layout.view_post_header, this)
        postAvatarView = view.findViewById(R.id.postAvatar)
        postTitleView = view.findViewById(R.id.postTitle)
        postSubtitleView = view.findViewById(R.id.postSubtitle)
        repostImageView = view.findViewById(R.id.repostImageView)
        mMoreImageView = view.findViewById(R.id.moreImageView)
        pinImageView = view.findViewById(R.id.pin)

        // The avatar, title and subtitle are made non-clickable so taps on them do not stop at the
        // child and reach the header's own click listener set in bind.
        postAvatarView.isClickable = false
        postAvatarView.isFocusable = false
        postTitleView.isClickable = false
        postTitleView.isFocusable = false
        postSubtitleView.isClickable = false
        postSubtitleView.isFocusable = false
        postTitleView.setTextColor(context.getSelectedColor())
    }

    fun bind(
        post: Post,
        isRepost: Boolean,
        hasOptions: Boolean,
        admin: Boolean,
        adminLevel: Int,
        glide: RequestManager
    ) {
        this.post = post
        this.admin = admin
        this.adminLevel = adminLevel
        repostImageView.visibility = if (isRepost) View.VISIBLE else View.GONE
        // The more button is only offered for regular posts that have options
        val showMore =
            !isRepost && hasOptions && post.type_string != "video" && post.type_string != "topic" &&
                    post.type_string != "market" && post.type_string != "note" && post.post_type != "reply"
        mMoreImageView.apply {
            if (showMore) {
                visibility = View.VISIBLE
                isClickable = true
                isFocusable = true
                ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackgroundBorderless))
                // Passes the header rather than the icon, so onMoreClick always receives this
                // PostHeaderView.
                setOnClickListener { handleMoreClick(this@PostHeaderView) }
            } else {
                visibility = View.GONE
                isClickable = false
                isFocusable = false
            }
        }
        // Set again on every bind so the lambda captures the post given this time, not one from an
        // earlier bind of a reused view.
        setOnClickListener {
            handlePostClick(this, post)
        }

        val postTimestamp = AppUtils.formatTimestamp(context, post.date)
        val profile = post.from
        val title: String?
        val photo: String?
        if (profile is User) {
            title = profile.fullName()
            photo = profile.smallPhoto
        } else if (profile is Group) {
            title = profile.name
            photo = profile.smallPhoto
        } else {
            title = null
            photo = null
        }
        GlideHelper.loadAvatar(context, glide, photo, postAvatarView)
        if (title != null) {
            postTitleView.text = title
        }
        val subtitle: String
        // Photo-tag posts by a user get a sentence before the time. For a Russian locale and sex 1
        // a fixed suffix is passed as the format argument of newsfeed_photo_tag, otherwise the
        // argument is empty; an English locale therefore yields the formatted string, a space,
        // then the timestamp.
        if (post.type_string == "photo_tag" && profile is User) {
            val local = Locale.getDefault().language
            val male = if (local.startsWith("ru") && profile.sex == 1) "\u0430" else ""
            val text = context.getString(R.string.newsfeed_photo_tag)
            subtitle = String.format(text, male) + " " + postTimestamp
        } else {
            subtitle = postTimestamp
        }
        postSubtitleView.text = subtitle
        pinImageView.visibility = if (post.is_pinned) View.VISIBLE else View.GONE

        // The whole header becomes the touch target with the bounded ripple background, while the
        // more icon uses the borderless one.
        isClickable = true
        isFocusable = true
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
    }

    fun isAdmin(): Boolean {
        return admin
    }

    fun setAdmin(admin: Boolean) {
        this.admin = admin
    }

    // Returning false lets the framework skip the offscreen layer it would otherwise use when the
    // header is drawn with alpha.
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    fun setOnPostClickListener(listener: WeakReference<PostHeaderListener>) {
        this.listener = listener
    }

    private fun handleMoreClick(view: PostHeaderView) {
        listener?.get()?.onMoreClick(view)
    }

    private fun handlePostClick(view: PostHeaderView, post: Post) {
        listener?.get()?.onHeaderClick(view, post)
    }

}
