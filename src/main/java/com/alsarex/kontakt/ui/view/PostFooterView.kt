/*
 * Draws the action row under a post, with like, share, comments, who-liked and views buttons. The
 * layout is inflated once in init, and the buttons are then rebound for each post. bindPost picks
 * one of three layouts from the post's type string: market posts go through bindMarketProduct,
 * topics and notes show only the comments button, and every other type shows the full set of
 * counters. updateLikes and bindProduct later refresh only the like state, without touching
 * visibility. Clicks go to a single weakly held ActionListener set through
 * setOnPostFooterClickListener, and each callback gets this footer rather than the tapped button.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.kontakt.extensions.formatCount
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.google.android.material.button.MaterialButton
import java.lang.ref.WeakReference

class PostFooterView @JvmOverloads constructor(
        context: Context,  attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Each callback receives the footer itself as the view argument, so a handler can reach public
     * members such as shareButton from it.
     */
    interface ActionListener {
        fun onLike(view: View, post: Post)
        fun onShare(view: View, post: Post)
        fun onComments(view: View, post: Post)
        fun onWhoLiked(view: View, post: Post)
    }

    /**
     * Held weakly so the footer does not keep its listener alive; until it is set, or after it is
     * collected, clicks are dropped.
     */
    private var listener: WeakReference<PostFooterView.ActionListener>? = null
    private val likeButton: MaterialButton
    /**
     * Public, and also returned by getMShareButton, so callers can reach the button directly.
     */
    val shareButton: MaterialButton
    private val commentsButton: MaterialButton
    private val whoLikedButton: MaterialButton
    private val viewsButton: MaterialButton

    init {
        inflate(context, R.layout.view_post_footer, this)
        likeButton = findViewById(R.id.like_button)
        shareButton = findViewById(R.id.share_button)
        commentsButton = findViewById(R.id.comments_button)
        whoLikedButton = findViewById(R.id.who_liked_button)
        viewsButton = findViewById(R.id.views_button)
    }

    fun bindPost(post: Post, showComments: Boolean = true) {

        // Market and topic/note branches return early and attach no comments listener; the
        // topic/note branch clears one left by an earlier bind.
        if (post.type_string == "market")
        {
            bindMarketProduct(post)
            return
        } else if (post.type_string == "topic" || post.type_string == "note"){
            likeButton.visibility = View.GONE
            shareButton.visibility = View.GONE
            viewsButton.visibility = View.GONE
            whoLikedButton.visibility = View.GONE

            commentsButton.text = post.comments_count.formatCount()
            // Because && binds tighter than ||, the button hides when showComments is false, or
            // when commenting is closed and there are no comments; can_post_comment false with
            // comments_count 3 stays visible.
            commentsButton.visibility = if (!post.can_post_comment && post.comments_count <= 0 || !showComments) View.GONE else View.VISIBLE
            commentsButton.setOnClickListener(null)
            return
        }

        // Theme colors are read by index in the same order as this array, each with a color
        // resource as fallback; the ints stay valid after recycle.
        val attrs = intArrayOf(R.attr.likedColor, R.attr.unlikedColor, R.attr.sharedColor)
        val a = context.theme.obtainStyledAttributes(attrs)
        val liked = a.getColor(0, ContextCompat.getColor(context, R.color.red_300))
        val unliked = a.getColor(1, ContextCompat.getColor(context, R.color.grey_500))
        val shared = a.getColor(2, ContextCompat.getColor(context, R.color.green_300))
        a.recycle()
        commentsButton.visibility = if (!post.can_post_comment && post.comments_count <= 0 || !showComments) View.GONE else View.VISIBLE
        commentsButton.text = if (showComments) post.comments_count.formatCount() else ""
        // When showComments is false the like, share and comment labels are blank and this button
        // carries the likes count instead; when it is true this button is hidden.
        whoLikedButton.visibility = if (showComments) View.GONE else View.VISIBLE
        whoLikedButton.text = post.likes_count.formatCount()

        val viewsCountStr = post.views_count.formatCount()
        // The views counter appears only in the full layout and only for a positive count, e.g. 0
        // views hides it.
        viewsButton.visibility = if (showComments && post.views_count > 0) View.VISIBLE else View.GONE
        viewsButton.text = viewsCountStr

        likeButton.visibility = View.VISIBLE
        likeButton.setIconResource(if (post.user_likes) R.drawable.icon_like_liked else R.drawable.icon_like_not_liked)
        // The icon tint uses fixed color resources while the text uses the themed colors read
        // above.
        likeButton.setIconTintResource(if (post.user_likes) R.color.red_300 else R.color.grey_500)
        likeButton.setTextColor(if (post.user_likes) liked else unliked)
        likeButton.text = if (showComments) post.likes_count.formatCount() else ""
        shareButton.visibility = View.VISIBLE
        shareButton.setIconResource(if (post.user_reposted) R.drawable.outline_share_24 else R.drawable.outline_share_24)
        shareButton.setIconTintResource(if (post.user_reposted) R.color.green_300 else R.color.grey_500)
        shareButton.setTextColor(if (post.user_reposted) shared else unliked)
        shareButton.text = if (showComments) post.reposts_count.formatCount() else ""
        // Listeners are set again on every bind, replacing those from an earlier post, since a
        // view keeps one click listener.
        likeButton.setOnClickListener { onLikeClick(this, post, it) }
        shareButton.setOnClickListener { onShareClick(this, post, it) }
        commentsButton.setOnClickListener { onCommentsClick(this, post, it) }
        whoLikedButton.setOnClickListener { onWhoLikedClick(this, post, it) }
    }

    fun getMShareButton(): MaterialButton {
        return shareButton
    }

    fun updateLikes(post: Post) {
        // Any post with a product attached takes its like state from the product, whatever its
        // type string.
        if (post.product != null) {
            bindProduct(post.product!!)
            return
        }
        // As bindPost sets them: the like button shows the count with comments (the who-liked button
        // then hidden), the who-liked button always.
        likeButton.text = if (whoLikedButton.visibility != View.VISIBLE) post.likes_count.formatCount() else ""
        whoLikedButton.text = post.likes_count.formatCount()
        likeButton.setIconResource(if (post.user_likes) R.drawable.icon_like_liked else R.drawable.icon_like_not_liked)
        val attrs = intArrayOf(R.attr.likedColor, R.attr.unlikedColor)
        val a = context.theme.obtainStyledAttributes(attrs)
        val liked = a.getColor(0, ContextCompat.getColor(context, R.color.red_300))
        val unliked = a.getColor(1, ContextCompat.getColor(context, R.color.grey_500))
        likeButton.setIconTintResource(if (post.user_likes) R.color.red_300 else R.color.grey_500)
        likeButton.setTextColor(if (post.user_likes) liked else unliked)
        a.recycle()
    }

    /**
     * Only the who-liked text and the like icon and color change here; visibility and listeners
     * stay as the last bind left them. user_likes counts as liked only when it equals 1, and a
     * zero likes count gives empty text.
     */
    fun bindProduct(product: Product) {
        whoLikedButton.text = if (product.likes_count > 0) product.likes_count.formatCount() else ""
        likeButton.setIconResource(if (product.user_likes == 1) R.drawable.icon_like_liked else R.drawable.icon_like_not_liked)
        val attrs = intArrayOf(R.attr.likedColor, R.attr.unlikedColor)
        val a = context.theme.obtainStyledAttributes(attrs)
        val liked = a.getColor(0, ContextCompat.getColor(context, R.color.red_300))
        val unliked = a.getColor(1, ContextCompat.getColor(context, R.color.grey_500))
        likeButton.setIconTintResource(if (product.user_likes == 1) R.color.red_300 else R.color.grey_500)
        likeButton.setTextColor(if (product.user_likes == 1) liked else unliked)
        a.recycle()
    }

    private fun bindMarketProduct(post: Post) {
        // A market post without a product returns here and leaves the buttons as the previous bind
        // set them.
        val product = post.product ?: return
        val attrs = intArrayOf(R.attr.likedColor, R.attr.unlikedColor)
        val a = context.theme.obtainStyledAttributes(attrs)
        val liked = a.getColor(0, ContextCompat.getColor(context, R.color.red_300))
        val unliked = a.getColor(1, ContextCompat.getColor(context, R.color.grey_500))
        a.recycle()
        // Market items never show the comments button.
        commentsButton.visibility = View.GONE
        commentsButton.text = ""
        whoLikedButton.visibility = View.VISIBLE
        whoLikedButton.text = product.likes_count.formatCount()
        viewsButton.visibility = if (product.views_count > 0) View.VISIBLE else View.GONE
        viewsButton.text = if (product.views_count > 0) product.views_count.formatCount() else ""
        likeButton.visibility = View.VISIBLE
        likeButton.setIconResource(if (product.user_likes == 1) R.drawable.icon_like_liked else R.drawable.icon_like_not_liked)
        likeButton.setIconTintResource(if (product.user_likes == 1) R.color.red_300 else R.color.grey_500)
        likeButton.setTextColor(if (product.user_likes == 1) liked else unliked)
        // For products the likes count sits on the who-liked button, so the like button carries no
        // number.
        likeButton.text = ""
        shareButton.visibility = View.VISIBLE
        shareButton.setIconResource(R.drawable.outline_share_24)
        shareButton.setIconTintResource(R.color.grey_500)
        shareButton.setTextColor(unliked)
        shareButton.text = if (product.reposts_count > 0) product.reposts_count.formatCount() else ""
        // The market handlers reach the same onLike, onShare and onWhoLiked callbacks as ordinary
        // posts.
        likeButton.setOnClickListener { onMarketLikeClick(this, post, it) }
        shareButton.setOnClickListener { onMarketShareClick(this, post, it) }
        whoLikedButton.setOnClickListener { onMarketWhoLikedClick(this, post, it) }
    }

    /**
     * The footer is forwarded instead of the clicked button, so the view parameter goes unused.
     */
    private fun onLikeClick(footer: PostFooterView, post: Post, view: View) {
        listener?.get()?.onLike(footer, post)
    }

    private fun onMarketLikeClick(footer: PostFooterView, post: Post, view: View) {
        listener?.get()?.onLike(footer, post)
    }

    private fun onShareClick(footer: PostFooterView, post: Post, view: View) {
        listener?.get()?.onShare(footer, post)
    }

    private fun onMarketShareClick(footer: PostFooterView, post: Post, view: View) {
        listener?.get()?.onShare(footer, post)
    }

    private fun onCommentsClick(footer: PostFooterView, post: Post, view: View) {
        listener?.get()?.onComments(footer, post)
    }

    private fun onWhoLikedClick(footer: PostFooterView, post: Post, view: View) {
        listener?.get()?.onWhoLiked(footer, post)
    }

    private fun onMarketWhoLikedClick(footer: PostFooterView, post: Post, view: View) {
        listener?.get()?.onWhoLiked(footer, post)
    }

    /**
     * Replaces any earlier listener; buttons bound before this call still use it, because the
     * handlers read the field at click time.
     */
    fun setOnPostFooterClickListener(listener: WeakReference<PostFooterView.ActionListener>) {
        this.listener = listener
    }

    /**
     * Returning false tells the framework the children do not overlap, so alpha can be applied
     * without an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }
}
