/*
 * A vertical container that renders a comment's body: an expandable text view followed by views
 * for each attachment kind the comment carries. showComment is the entry point. It stores the
 * comment and Glide manager, computes sizes once, clears old children, adds the text view and then
 * calls renderAttachments. renderAttachments appends media, albums, audio, links, docs, notes,
 * polls and stickers in that order. Text-view callbacks arrive here through ExpandableTextListener
 * and are forwarded to a lazily built ItemClickListener, which can navigate or call showComment
 * again.
 */
package com.alsarex.kontakt.ui.view

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.LinearLayoutCompat

import app.kontakt.extensions.addAlbumViews
import app.kontakt.extensions.addAudioViews
import app.kontakt.extensions.addDocViews
import app.kontakt.extensions.addLinkViews
import app.kontakt.extensions.addMediaAttachments
import app.kontakt.extensions.addNotes
import app.kontakt.extensions.addPollViews
import app.kontakt.extensions.createStickerView
import app.kontakt.extensions.getActionBarSize
import app.util.AppUtils
import app.util.DisplayUtils

import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.ui.view.ExpandableTextView.ExpandableTextListener
import com.bumptech.glide.RequestManager

import ui.callback.AttachmentListener
import ui.callback.VideoListener

import java.lang.ref.WeakReference

class PostBodyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayoutCompat(context, attrs, defStyle), ExpandableTextListener {

    /**
     * Must be set before ItemClickListener reads it on a comment tap. Reading it earlier throws
     * UninitializedPropertyAccessException; showComment assigns it before anything else uses it.
     */
    lateinit var glide: RequestManager
    /**
     * Created on the first forwarded callback, holding a reference back to this view.
     */
    val listener: ExpandableTextListener by lazy {
        ItemClickListener(this)
    }
    var post: Post? = null
    var comment: Comment? = null
    /**
     * 100 is the "not computed" marker that updateLayoutSizes checks, so assigning exactly 100
     * causes the value to be recomputed.
     */
    var layoutWidth: Int = 100
    /**
     * Replaced only when layoutWidth is still 100, so a caller who sets layoutWidth keeps this 32
     * unless they set the margin too.
     */
    var horizontalMargin: Int = 32
    var screenHeight: Int = 100

    /**
     * Held weakly, so this view does not keep the listener objects from being garbage collected.
     */
    var photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>? = null
    var videoListener: WeakReference<VideoListener>? = null
    var attachmentActionListener: WeakReference<AttachmentListener>? = null

    companion object {}

    init {
        orientation = VERTICAL
        // layoutTransition is null unless one is set, and the safe call then skips this. When
        // present, CHANGING animates size changes of the children, such as text expansion.
        layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
    }

    private fun renderAttachments(
        profileMode: Boolean,
        glide: RequestManager,
        comment: Comment,
        videoListener: WeakReference<VideoListener>?
    ) {
        this.glide = glide
        // Media sizing uses screenHeight and layoutWidth, so updateLayoutSizes must have run
        // first, as showComment ensures.
        addMediaAttachments(
            comment.collage,
            comment.photos,
            comment.videos,
            comment.gifs,
            profileMode,
            glide,
            screenHeight,
            layoutWidth,
            comment = comment,
            onPhotoClickListener = photoListener,
            onVideoClickListener = videoListener
        )
        addAlbumViews(comment.albums, glide, layoutWidth)
        addAudioViews(false, comment.audios)
        addLinkViews(this, false, comment.links, layoutWidth, horizontalMargin, glide)
        addDocViews(list = comment.docs, glide = glide, reference = attachmentActionListener)
        addNotes(comment.notes)
        addPollViews(comment.polls)
        // Stickers are added last, each with its own tap handler.
        for (sticker in comment.stickers) {
            val stickerView = context.createStickerView(sticker, layoutWidth, horizontalMargin, glide)
            // The lambda's argument is the clicked view itself; onStickerClick acts only through
            // stickerView.
            stickerView.setOnClickListener { onStickerClick(stickerView, it) }
            this.addView(stickerView)
        }
    }

    private fun onStickerClick(stickerView: StickerView, view: View) {
        // Stickers without animation ignore taps.
        if (stickerView.hasAnimation) {
            stickerView.startAnimation()
        }
    }

    @Suppress("SameParameterValue")
    private fun createExpandableTextView(
        comment: Comment,
        enableAutoTranslate: Boolean,
        context: Context
    ): ExpandableTextView {
        val view = ExpandableTextView(context)
        view.setComment(comment, enableAutoTranslate)
        // Text-view callbacks come back to this view, which forwards them to ItemClickListener.
        view.listener = WeakReference(this)
        return view
    }

    private fun updateLayoutSizes() {
        val displayMetrics = resources.displayMetrics
        // 100 marks a size that has not been computed yet
        if (layoutWidth == 100) {
            // Example: edge margins of 16 px each on a 1080 px wide display give horizontalMargin
            // 32 and layoutWidth 1048.
            horizontalMargin = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            layoutWidth = displayMetrics.widthPixels - horizontalMargin
        }
        if (screenHeight == 100) {
            // screenHeight is the display height minus this sum. For example, 2000 px minus 32 +
            // 60 + 112 + 112 gives 1684.
            val reservedHeight = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                context.resources.getDimensionPixelSize(R.dimen.right_edge_margin) +
                DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() +
                DisplayUtils.getActionBarHeight(context)
            screenHeight = displayMetrics.heightPixels - reservedHeight
        }
    }

    fun showComment(
        profileMode: Boolean,
        comment: Comment,
        glide: RequestManager,
        showAllText: Boolean = false,
        videoListener: WeakReference<VideoListener>?
    ) {
        this.comment = comment
        this.glide = glide
        updateLayoutSizes()
        // Clearing first makes a repeated call replace the previous comment instead of appending
        // to it.
        removeAllViews()
        this.visibility = View.VISIBLE
        // showAllText is handed to setComment as its second argument.
        val textView = createExpandableTextView(comment, showAllText, this.context)
        // A 2 dp bottom gap separates the text from the attachments below it.
        textView.setPadding(0, 0, 0, AppUtils.dpIntToPx(this.context, 2))
        this.addView(textView)
        layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
        // Set after the view is added, so the text can be selected and long-pressed.
        textView.apply {
            isEnabled = true
            setTextIsSelectable(true)
            isFocusable = true
            isLongClickable = true
        }
        // Attachments follow the text, so in this vertical layout they appear below it.
        renderAttachments(profileMode, glide, comment, videoListener)
    }

    /**
     * Each override simply delegates to the lazily built ItemClickListener.
     */
    override fun onGroupClick(view: View, group: Int) {
        listener.onGroupClick(view, group)
    }

    override fun onPostClick(view: View, post: Post) {
        listener.onPostClick(view, post)
    }

    override fun onCommentClick(view: View, comment: Comment) {
        listener.onCommentClick(view, comment)
    }

    override fun onUserClick(view: View, user: Int) {
        listener.onUserClick(view, user)
    }

    override fun onPostAction(view: View, post: Post) {
        listener.onPostAction(view, post)
    }
}
