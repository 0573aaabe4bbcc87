/*
 * Binds a chat row that shows the sender's round avatar next to a bubble whose content is rebuilt
 * on every bind. bindMessage loads the avatar and wires its tap to a profile or group screen. It
 * then computes size limits from the screen, clears the bubble layout and tints its background
 * with the bubble alpha. Content building is handed to bindMessageView, and a fresh footer with
 * read state is appended last. Listeners are held through WeakReference, so a collected listener
 * simply drops the event, and the selection highlight and click handlers are reset on each bind
 * because the holder is recycled.
 */
package app.chat.holder

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import base.BaseMessageHolder
import app.kontakt.extensions.bindMessageView
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.bubbleAlpha
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isAutoPlayGifs
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.ui.MessageInFooterView
import app.util.AppUtils
import app.util.DisplayUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiOwner
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.VideoListener

/**
 * Holds the avatar image and the bubble layout; the same Glide RequestManager loads the avatar and
 * is passed on to bindMessageView for the bubble content.
 */
class AvatarMessageHolder(v: View, private val glide: RequestManager): BaseMessageHolder(v) {

    private val rootView = v
    private val photoView: ImageView = rootView.findViewById(R.id.photo)
    private val messageLayout: LinearLayoutCompat = rootView.findViewById(R.id.message_layout)

    /**
     * Opens a user profile for User owners and a group for Group owners; any other owner type,
     * including null, does nothing.
     */
    private fun openOwnerProfile(previewOwner: VKApiOwner?, context: Context, v: View) =
            when (previewOwner) {
                is User -> context.openUserProfile(previewOwner)
                is Group -> context.openGroup(previewOwner)
                else -> {}
            }

    private fun onMessageClick(
            weakMessageListener: WeakReference<MessageListener>?,
            message: Message, v: View) = weakMessageListener?.get()?.onMessageClick(v, message)

    /**
     * Returns true so the long press is consumed and Android doesn't also deliver a normal click
     * on release, even when the listener has been collected.
     */
    private fun onMessageLongClick(
            weakMessageListener: WeakReference<MessageListener>?,
            message: Message, v: View): Boolean {
        weakMessageListener?.get()?.onMessageLongClick(v, message)
        return true
    }

    /**
     * Reads cardItemBackgroundColor from the theme, falling back to white if it is unset, and
     * recycles the TypedArray after the single read. It then swaps in the given alpha: for
     * 0xFF336699 and alpha 0x80 the result is 0x80336699.
     */
    @ColorInt private fun getCardColor(context: Context, @IntRange(from = 0x00, to = 0xFF) alpha: Int): Int {
        val array = context.theme.obtainStyledAttributes(IntArray(1) { R.attr.cardItemBackgroundColor })
        val color = array.getColor(0, ContextCompat.getColor(context, R.color.white))
        array.recycle()
        return color and 0xFFFFFF or (alpha shl 24)
    }

    fun bindMessage(inReadId: Int, outReadId: Int,
                    myMessage: Message, playingAudio: PlayingAudioMessage?,
                    selectedMessagesIds: HashSet<Int>, isOutgoing: Boolean,
                    weakMessageListener: WeakReference<MessageListener>?,
                    weakPhotoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
                    weakVideoListener: WeakReference<VideoListener>?,
                    weakAttachmentListener: WeakReference<AttachmentListener>?,
                    weakTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
                    weakMessageClickListener: WeakReference<MessageClickListener>?) {
        rootView.tag = this
        bindCommon(myMessage)

        val previewOwner = myMessage.from
        val context = messageLayout.context
        val bubbleAlpha = context.bubbleAlpha
        // Only User owners supply an avatar URL here; for any other owner null is loaded, which
        // still replaces the image left over from the row this view showed before.
        val avatar = if (previewOwner is User) previewOwner.smallPhoto else null
        glide.load(avatar).circleCrop().into(photoView)
        photoView.setOnClickListener { v -> openOwnerProfile(previewOwner, context, v) }

        val displayMetrics = messageLayout.context.resources.displayMetrics
        // Bubble content may use the screen width minus 102dp; on a 1080px wide screen at density
        // 3 that is 1080 - 306 = 774px.
        val edgeMargin = AppUtils.dpIntToPx(messageLayout.context, 102)
        val maxWidth = displayMetrics.widthPixels - edgeMargin
        // Vertical limit for media: screen height minus both edge margins, the status bar and the
        // action bar values, passed below to bindMessageView.
        val maxHeight = displayMetrics.heightPixels -
                (context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                        context.resources.getDimensionPixelSize(R.dimen.right_edge_margin) +
                        DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() +
                        DisplayUtils.getActionBarHeight(context))
        // The layout is refilled on every bind and a footer is appended below, so without
        // clearing, views from earlier binds would pile up.
        messageLayout.removeAllViews()
        if (myMessage.isMatchParent) {
            messageLayout.layoutParams.width = LinearLayoutCompat.LayoutParams.MATCH_PARENT
        } else {
            messageLayout.layoutParams.width = LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        }
        val background = messageLayout.background
        // Only the bubble's alpha follows the bubble alpha setting. ShapeDrawable and
        // ColorDrawable keep their RGB, GradientDrawable gets the theme card color, and any other
        // drawable type is left unchanged.
        when (background) {
            is ShapeDrawable -> {
                background.paint.color = background.paint.color and 0xFFFFFF or (bubbleAlpha shl 24)
            }
            is GradientDrawable -> {
                val color = getCardColor(context, bubbleAlpha)
                background.setColor(color)
            }
            is ColorDrawable -> {
                background.color = bubbleAlpha shl 24 or (background.color and 0xFFFFFF)
            }
        }
        val isAutoPlayGifs = context.isAutoPlayGifs()
        // Adds the message content views into messageLayout; this must come before the footer is
        // added so the footer stays last in the linear layout.
        messageLayout.bindMessageView(isAutoPlayGifs, myMessage, myMessage,
                true, maxWidth, true,
                playingAudio, isOutgoing,
                glide, maxHeight, maxWidth, edgeMargin,
                weakMessageListener, weakTextListener,
                weakPhotoListener, weakVideoListener,
                weakAttachmentListener, weakMessageClickListener)
        val messageFooter = MessageInFooterView(messageLayout.context)
        // Top padding separates the footer from attachment views; bubbles without attachments get
        // none.
        if (myMessage.attachments.size > 0) {
            messageFooter.setPadding(0, rootView.context.resources.getDimensionPixelSize(R.dimen.material_margin_max_small), 0, 0)
        }
        messageFooter.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
        messageFooter.bindMessage(inReadId, outReadId, myMessage)
        messageLayout.addView(messageFooter)

        // Both branches set the background because a recycled row may still carry the highlight of
        // a previously selected message.
        if (selectedMessagesIds.contains(myMessage.messageId)) {
            rootView.setBackgroundColor(
                    AppUtils.scaleColorAlpha(context.getSelectedColor(), 0.25f))
        } else {
            rootView.setBackgroundColor(0x00000000)
        }

        rootView.setOnClickListener { v -> onMessageClick(weakMessageListener, myMessage, v) }
        rootView.setOnLongClickListener { v -> onMessageLongClick(weakMessageListener, myMessage, v) }
    }
}
