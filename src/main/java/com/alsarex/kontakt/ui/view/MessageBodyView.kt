/*
 * Builds the body of a chat message as a vertical stack of child views: an optional text view,
 * then each attachment kind, forwarded messages, a reply bubble and a location view, appended in a
 * fixed order that becomes the on-screen order. setMessage is the entry point; it sizes the
 * layout, clears old children and hands off to addAttachmentViews, which calls the attachment
 * helpers and recurses through forwarded messages with addFwdMessages. Width, margin, screen
 * height, bubble mode, text width, showFwdMessages and playingAudioMessage are read while children
 * are created, so they must be set before setMessage to take effect. Click callbacks from the text
 * are passed on to the replaceable listener field.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import app.kontakt.extensions.addAlbumViews
import app.kontakt.extensions.addAudioViews
import app.kontakt.extensions.addDocViews
import app.kontakt.extensions.addLinkViews
import app.kontakt.extensions.addMediaAttachments
import app.kontakt.extensions.addMessageBubble
import app.kontakt.extensions.addNotes
import app.kontakt.extensions.addPlaceView
import app.kontakt.extensions.addPollViews
import app.kontakt.extensions.createAudioMessageView
import app.kontakt.extensions.createCommentAttachmentView
import app.kontakt.extensions.createGiftView
import app.kontakt.extensions.createPostView
import app.kontakt.extensions.createStickerView
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isAutoPlayGifs
import app.kontakt.extensions.isColoredLinksEnabled
import app.kontakt.extensions.startActivityWithParcelables
import app.ui.AudioMessageView
import app.ui.ForwardCountView
import app.util.AppUtils
import app.util.DisplayUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.alsarex.kontakt.ui.view.ExpandableTextView.ExpandableTextListener
import ui.callback.AttachmentListener
import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.VideoListener
import java.lang.ref.WeakReference

/**
 * The five overrides only forward to listener, so assigning listener changes how user, group, post
 * and comment clicks are handled without touching the text view.
 */
class MessageBodyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayoutCompat(context, attrs, defStyleAttr), ExpandableTextListener {
    override fun onGroupClick(v: View, id: Int) {
      listener.onGroupClick(v, id)
    }

    override fun onPostClick(v: View, post: Post) {
        listener.onPostClick(v, post)
    }

    override fun onCommentClick(v: View, comment: Comment) {
        listener.onCommentClick(v, comment)
    }

    override fun onUserClick(v: View, id: Int) {
        listener.onUserClick(v, id)
    }

    override fun onPostAction(v: View, post: Post) {
        listener.onPostAction(v, post)
    }

    /**
     * Fallback handler used until listener is replaced: it opens profile and group screens for an
     * id, and does nothing for post, comment and post-action clicks.
     */
    class DefaultViewListener : ExpandableTextListener {
        override fun onGroupClick(v: View, id: Int) {
            // Only the id is known here, so the group is created with a placeholder name from
            // resources for the opened screen.
            val group = Group(id, v.context.getString(R.string.group_name))
            v.context?.startActivityWithParcelables(GroupActivity::class.java,
                    mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group))
        }

        override fun onPostClick(v: View, post: Post) {
        }

        override fun onCommentClick(v: View, comment: Comment) {

        }

        override fun onUserClick(v: View, id: Int) {
            // As for groups, the user carries only the id plus placeholder first and last names
            // from resources.
            val user = User(id, v.context.getString(R.string.profile_name), v.context.getString(R.string.profile_last_name))
            v.context?.startActivityWithParcelables(UserActivity::class.java,
                    mapOf("com.alsarex.kontakt.adapter.user" to user))
        }

        override fun onPostAction(v: View, post: Post) {
        }
    }

    /**
     * Appends a flat, depth-first sequence of views for each forwarded message of current: a
     * ForwardLinesView for the message itself, then the views for its own forwards. lvl is the
     * nesting depth and starts at 1 when called from addAttachmentViews.
     */
    private fun addFwdMessages(autoPlayGifs: Boolean, root: Message, current: Message, lvl: Int,
                               playingAudioMessage: PlayingAudioMessage?,
                               isOutgoing: Boolean, glide: RequestManager,
                               messageListener: WeakReference<MessageListener>?,
                               photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
                               videoListener: WeakReference<VideoListener>?,
                               attachmentListener: WeakReference<AttachmentListener>?,
                               textListener: WeakReference<ExpandableTextListener>?,
                               fwdListener: WeakReference<MessageClickListener>) {

        val msg = current
        // The indent grows by 6dp per level plus a fixed 6dp, so level 1 gives 12dp and level 3
        // gives 24dp. It is subtracted from this view's width and added to its margin, always from
        // the base values, so deeper levels are narrower.
        val totalIndents = AppUtils.dpIntToPx(context, 6) * lvl + AppUtils.dpIntToPx(context, 2) +
                AppUtils.dpIntToPx(context, 2) + AppUtils.dpIntToPx(context, 2)
        for (it in msg.fwdMessages) {
            addView(ForwardLinesView(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                screenHeight = this@MessageBodyView.screenHeight
                layoutWidth = this@MessageBodyView.layoutWidth - totalIndents
                horizontalMargin = this@MessageBodyView.horizontalMargin + totalIndents
                bind(autoPlayGifs, root, it, lvl, isOutgoing, glide, playingAudioMessage,
                        messageListener, photoListener,
                        videoListener, attachmentListener, textListener, fwdListener)
            })
            // Caps the nesting: at lvl 3 a child that still has forwards gets a ForwardCountView
            // at level 4 instead of more recursion, so at most three levels of forwarded lines are
            // drawn. A child without forwards recurses into an empty list and adds nothing.
            if (lvl+1 >= 4 && it.fwdMessages.size > 0) {
                addView(ForwardCountView(context).apply {
                    layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                    bind(it, isOutgoing, lvl + 1, fwdListener)
                })
            } else {
                addFwdMessages(autoPlayGifs, root, it, lvl+1, playingAudioMessage,
                        isOutgoing, glide, messageListener, photoListener,
                        videoListener, attachmentListener, textListener, fwdListener)
            }
        }
    }

    /**
     * Adds all attachments of current below whatever is already in the view; the call order here
     * is the vertical order on screen. root stays the top-level message while current may be a
     * nested one.
     */
    private fun addAttachmentViews(autoPlayGifs: Boolean, root: Message, current: Message,
                                   mediaViewer: Boolean, isOutgoing: Boolean, glide: RequestManager,
                                   messageListener: WeakReference<MessageListener>?,
                                   photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
                                   videoListener: WeakReference<VideoListener>?,
                                   attachmentListener: WeakReference<AttachmentListener>?,
                                   textListener: WeakReference<ExpandableTextListener>?,
                                   fwdListener: WeakReference<MessageClickListener>) {
        // These two margins are passed only to the reply bubble below.
        val headerMargin = AppUtils.dpIntToPx(context, 6)
        val ivMargin = AppUtils.dpIntToPx(context, 2)

        val photoW = layoutWidth

        // Media is laid out against the full layout width and the computed screen height, so
        // updateLayoutSizes must have run first.
        addMediaAttachments(current.collage, current.photos, current.videos, current.gifs,
                autoPlayGifs, glide, screenHeight, photoW, mediaViewer,
                message = current, onPhotoClickListener = photoListener, onVideoClickListener = videoListener)

        addAlbumViews(current.albums, glide, layoutWidth)

        addAudioViews(isOutgoing, current.audios)

        addLinkViews(this, isOutgoing, current.links, layoutWidth, horizontalMargin, glide)

        addDocViews(isOutgoing, current.docs, glide, attachmentListener)

        addNotes(current.notes)

        addPollViews(current.polls)

        for (sticker in current.stickers) {
            val stickerView = context.createStickerView(sticker, layoutWidth, horizontalMargin, glide)
            // A tap replays the sticker only when it has an animation; taps on static stickers do
            // nothing.
            stickerView.setOnClickListener {
                if (stickerView.hasAnimation)
                    stickerView.startAnimation()
            }
            addView(stickerView)
        }

        for (gift in current.gifts) {
            addView(context.createGiftView(gift, layoutWidth, horizontalMargin, glide))
        }

        for (audioMsg in current.audioMsgs) {
            // playingAudioMessage here is this view's field, not a parameter, so the playback
            // state must be set before the body is built for the voice message view to show it.
            addView(context.createAudioMessageView(isOutgoing, root, current, audioMsg, playingAudioMessage, layoutWidth, horizontalMargin, attachmentListener))
        }

        for (post in current.posts) {
            addView(context.createPostView(isOutgoing, post, layoutWidth, horizontalMargin).apply { layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT) })
        }

        for (comment in current.comments) {
            addView(context.createCommentAttachmentView(isOutgoing, comment, layoutWidth, horizontalMargin).apply { layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT) })
        }

        // Forwarded messages are drawn only when showFwdMessages is true; otherwise they are
        // skipped entirely.
        if (showFwdMessages) {
            addFwdMessages(autoPlayGifs, root, current, 1, playingAudioMessage,
                    isOutgoing, glide, messageListener,
                    photoListener, videoListener, attachmentListener,
                    textListener, fwdListener)
        }

        // The replied-to message is drawn as a bubble at level 1, with current as its parent.
        if (current.reply_message != null) {
            addMessageBubble(autoPlayGifs, current, current.reply_message!!, 1, layoutWidth, horizontalMargin, headerMargin, ivMargin,
                    playingAudioMessage, isOutgoing, glide, messageListener, photoListener,
                    videoListener, attachmentListener, textListener, fwdListener)
        }

        addPlaceView(this, isOutgoing, current.geo)
    }

    var showFwdMessages: Boolean = false
    var playingAudioMessage: PlayingAudioMessage? = null
    /**
     * Receives the click callbacks this view forwards; defaults to DefaultViewListener.
     */
    var listener: ExpandableTextListener = DefaultViewListener()

    init {

        orientation = LinearLayoutCompat.VERTICAL
    }

    /**
     * 100 acts as an unset marker: updateLayoutSizes replaces layoutWidth and screenHeight only
     * while they still hold 100, so a caller that sets exactly 100 has it overwritten.
     */
    var layoutWidth = 100
    /**
     * Stays 32 unless layoutWidth still holds the 100 marker, in which case it becomes the sum of
     * the edge margins.
     */
    var horizontalMargin = 32
    var screenHeight = 100

    /**
     * Copied into the text view when it is created; setTextWidth turns it on.
     */
    var bubbleMode = true
    var maxTextWidth = 100

    /**
     * Fills in unset sizes from the display. Example: on a 1080 px wide display with edge margins
     * summing to 48 px, horizontalMargin becomes 48 and layoutWidth 1032.
     */
    private fun updateLayoutSizes() {
        val r = resources
        val displayMetrics = r.displayMetrics
        if (layoutWidth == 100) {
            val margin = r.getDimensionPixelSize(R.dimen.left_edge_margin) + r.getDimensionPixelSize(R.dimen.right_edge_margin)
            horizontalMargin = margin
            layoutWidth = displayMetrics.widthPixels - margin
        }

        if (screenHeight == 100) {
            val margins = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            // The height left for media is the display height minus the edge margins, the status
            // bar and both action bar measurements.
            val offset = margins + DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() + DisplayUtils.getActionBarHeight(context)
            screenHeight = displayMetrics.heightPixels - offset
        }
    }

    /**
     * Rebuilds the whole body for a reused view. The top-level message is both root and current,
     * and is never drawn as outgoing.
     */
    fun setMessage(message: Message, mediaViewer: Boolean, glide: RequestManager,
                   messageListener: WeakReference<MessageListener>?,
                   photoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
                   videoListener: WeakReference<VideoListener>?,
                   attachmentListener: WeakReference<AttachmentListener>?,
                   textListener: WeakReference<ExpandableTextListener>?,
                   moreFwdListener: WeakReference<MessageClickListener>) {
        // Sizes must be known before any child is created, since children copy them.
        updateLayoutSizes()

        // The view is reused, so the previous message's children are removed first.
        removeAllViews()
        visibility = VISIBLE

        // Null or empty text adds no text view, and the body then begins with attachments.
        if (!message.text.isNullOrEmpty()) {
            addView(MentionTextView(context).also { textView ->
                textView.bubbleMode = this@MessageBodyView.bubbleMode
                textView.maxTextWidth = this@MessageBodyView.maxTextWidth
                textView.autoLinkMask = Linkify.WEB_URLS
                textView.bind(message)

                // link and mention clicks go through this view's listener
                textView.listener = WeakReference(this)
                textView.setPadding(resources.getDimensionPixelSize(R.dimen.material_margin_seminormal),  0,
                        resources.getDimensionPixelSize(R.dimen.material_margin_seminormal), resources.getDimensionPixelSize(R.dimen.text_padding_bottom))
                // Index 0 is the link color and index 1 the main text color; each falls back to a
                // fixed color when the theme lacks the attribute. The typed array is recycled once
                // both are read.
                val textColorWrapper = context.theme.obtainStyledAttributes(intArrayOf(
                        R.attr.highlightLinkColor,
                        R.attr.mainTextColor))
                // When colored links are enabled, the user's selected color overrides the themed
                // link color.
                val accent = if (context.isColoredLinksEnabled())
                    context.getSelectedColor()
                else
                    textColorWrapper.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                val text = textColorWrapper.getColor(1, ContextCompat.getColor(context, R.color.grey_900))
                textColorWrapper.recycle()

                textView.setLinkTextColor(accent)
                textView.setTextColor(text)

            })
        }

        // Gif autoplay is read from settings on each call.
        addAttachmentViews(context.isAutoPlayGifs(), message, message, mediaViewer, false, glide, messageListener,
                photoListener, videoListener, attachmentListener, textListener, moreFwdListener)
    }

    /**
     * Refreshes progress for the first voice message of message only. The view is found by a tag
     * built from the message id and that voice message's mp3 link; if there are no voice messages
     * or no child carries that exact tag, nothing happens.
     */
    fun updatePlayingAudio(message: Message, attachmentListener: AttachmentListener?) {
        if (message.audioMsgs.size > 0) {
            val v = findViewWithTag<AudioMessageView>("audio_msg${message.id}-${message.audioMsgs[0].link_mp3}")
            if (v != null) {
                val audioMessage = message.audioMsgs.first()
                v.updateProgress(message, audioMessage, playingAudioMessage, attachmentListener)
            }
        }
    }

    /**
     * Takes effect only for the text view created by the next setMessage, since these values are
     * copied when it is built.
     */
    fun setTextWidth(max: Int) {
        bubbleMode = true
        maxTextWidth = max
    }

    companion object

}
