/*
 * Renders a message or a pending message into one bubble layout. The bubble is a
 * LinearLayoutCompat that is cleared on each bind and then filled by the bindMessageView or
 * bindPendingMessageView extension. A footer view is then appended as the last child, and the
 * bubble's background drawable is recolored in place with the user's bubble alpha. Sent bubbles
 * take the selected color, while received bubbles keep their own color or take the theme's card
 * color. All callbacks are held through WeakReferences, so a cleared listener makes taps do
 * nothing. Long presses are always consumed.
 */
package app.chat.holder

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import base.BaseMessageHolder
import ui.callback.AttachmentListener
import ui.callback.MessageClickListener
import ui.callback.MessageListener
import ui.callback.VideoListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.bumptech.glide.RequestManager
import app.kontakt.extensions.bindMessageView
import app.kontakt.extensions.bindPendingMessageView
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.bubbleAlpha
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isAutoPlayGifs
import java.lang.ref.WeakReference
import java.util.HashSet
import app.ui.MessageInFooterView
import app.ui.MessageOutFooterView
import app.util.AppUtils
import app.util.DisplayUtils

class MessageLayoutHolder(v: View, glide: RequestManager) : BaseMessageHolder(v) {
    private val rootView: View = v
    private val mGlide: RequestManager = glide
    /**
     * The bubble: its children are rebuilt and its background drawable recolored on every bind.
     */
    private var messageLayout: LinearLayoutCompat = v.findViewById(R.id.message_layout)

    /**
     * Forwards the tap only while the weakly held listener is still alive.
     */
    private fun onMessageClick(messageListener: WeakReference<MessageListener>?, message: Message, view: View) {
        messageListener?.get()?.onMessageClick(view, message)
    }

    private fun onMessageLongClick(messageListener: WeakReference<MessageListener>?, message: Message, view: View): Boolean {
        messageListener?.get()?.onMessageLongClick(view, message)
        return true
    }

    /**
     * A tap on a pending row calls onPendingMessageAction, while the long-press handler below
     * calls onPendingMessageClick.
     */
    private fun onPendingClick(messageListener: WeakReference<MessageListener>?, message: PendingMessage, view: View) {
        messageListener?.get()?.onPendingMessageAction(view, message)
    }

    /**
     * Returns true even when the listener is gone, so the long press never falls through to a
     * click.
     */
    private fun onPendingLongClick(messageListener: WeakReference<MessageListener>?, message: PendingMessage, view: View): Boolean {
        messageListener?.get()?.onPendingMessageClick(view, message)
        return true
    }

    // Card background color of the theme with the given alpha
    @ColorInt
    private fun themedColor(context: Context, alpha: Int): Int {
        // Resolves the theme attribute, falling back to the black color resource when it is unset.
        // The TypedArray has to be recycled after reading.
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.cardItemBackgroundColor))
        val selected = typedArray.getColor(0, ContextCompat.getColor(context, R.color.black))
        typedArray.recycle()
        // Keeps the low 24 RGB bits and puts alpha in the top byte, so alpha must be in 0..255.
        // For example, alpha 0x80 over 0xFF202020 gives 0x80202020.
        return alpha shl 24 or (selected and 0x00ffffff)
    }

    fun bindMessage(
        inRead: Int,
        outRead: Int,
        message: Message,
        playingAudioMessage: PlayingAudioMessage?,
        selectedMessagesIds: HashSet<Int>,
        isOutgoing: Boolean,
        messageClickListener: WeakReference<MessageListener>?,
        attachmentClickListener: WeakReference<AttachmentListener>?,
        onPhotoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoClickListener: WeakReference<VideoListener>?,
        expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
        moreFwdListener: WeakReference<MessageClickListener>?
    ) {
        // Stores this holder as the view's tag, so code that has only the row view can reach the
        // holder.
        rootView.setTag(this)
        super.setMessage(message)
        val context = messageLayout.context
        val selectedColor = messageLayout.context.getSelectedColor()
        val bubbleAlpha = context.bubbleAlpha
        // Bubble alpha moved into the alpha byte, ready to be OR-ed with RGB-only colors below.
        val alphaBits = bubbleAlpha shl 24
        // Selected color with its alpha replaced by the bubble alpha, used for sent bubbles. For
        // example, 0xFF3F51B5 with bubbleAlpha 0x80 becomes 0x803F51B5.
        val defaultAlpha = (selectedColor and 0x00ffffff) or alphaBits

        val displayMetrics = messageLayout.context.resources.displayMetrics
        // Horizontal allowance of one eighth plus four times the activity margin. For example, a
        // 16 px margin gives 2 + 64 = 66, so a 1080 px screen yields maxWidth 1014.
        val baseSpan = messageLayout.context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 + messageLayout.context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
        val maxWidth = displayMetrics.widthPixels - baseSpan
        val topPadding = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        // The screen height minus this value is the height passed to bindMessageView.
        val bottomPadding = DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() + DisplayUtils.getActionBarHeight(context) + topPadding

        // The layout is reused across binds, so the old content and footer must go first;
        // otherwise children would pile up.
        messageLayout.removeAllViews()
        // Messages flagged isMatchParent stretch the bubble to the parent width; all others wrap
        // their content.
        messageLayout.layoutParams.width = if (message.isMatchParent) LinearLayoutCompat.LayoutParams.MATCH_PARENT else LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        // The block runs only after the extension has added the content views, so each footer
        // added inside it ends up as the last child. maxWidth is passed twice, along with the
        // available height and baseSpan.
        with (
            messageLayout.bindMessageView(
                context.isAutoPlayGifs(),
                message,
                message,
                true,
                maxWidth,
                true,
                playingAudioMessage,
                isOutgoing,
                mGlide,
                displayMetrics.heightPixels - bottomPadding,
                maxWidth,
                baseSpan,
                messageClickListener,
                expandableTextListener,
                onPhotoClickListener,
                videoClickListener,
                attachmentClickListener,
                moreFwdListener
            )
        ) {
            if (message.isOut) {
                val bubbleFooter = MessageOutFooterView(messageLayout.context)
                bubbleFooter.layoutParams =
                    LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                    )
                // Only messages with attachments get a small top gap between the content and the
                // footer.
                if (message.attachments.size > 0)
                    bubbleFooter.setPadding(
                        0,
                        rootView.context.resources.getDimensionPixelSize(R.dimen.material_margin_max_small),
                        0,
                        0
                    )
                bubbleFooter.bindMessage(inRead, outRead, message)
                messageLayout.addView(bubbleFooter)

                // Sent bubbles are filled with the selected color at bubble alpha. Only these
                // three drawable types are recolored; any other background is left as it is.
                when {
                    messageLayout.background is ShapeDrawable -> {
                            // cast to 'ShapeDrawable'
                            val shapeDrawable = messageLayout.background as ShapeDrawable
                        shapeDrawable.paint.color = defaultAlpha
                    }
                    messageLayout.background is GradientDrawable -> {
                        val gradientDrawable = messageLayout.background as GradientDrawable
                        gradientDrawable.setColor(defaultAlpha)
                    }
                    messageLayout.background is ColorDrawable -> {
                        val colorDrawable = messageLayout.background as ColorDrawable
                        colorDrawable.color = defaultAlpha
                    }
                }
            } else {
                // Received bubbles: shape and color drawables keep their own RGB and only take the
                // bubble alpha, while a gradient drawable gets the theme's card color at that
                // alpha.
                when {
                    messageLayout.background is ShapeDrawable -> {
                        // cast to 'ShapeDrawable'
                        val shapeDrawable = messageLayout.background as ShapeDrawable
                        shapeDrawable.paint.color =
                            (shapeDrawable.paint.color and 0x00ffffff) or alphaBits
                    }
                    messageLayout.background is GradientDrawable -> {
                        val gradientDrawable = messageLayout.background as GradientDrawable
                        val defaultColor =
                            themedColor(context, bubbleAlpha)
                        gradientDrawable.setColor(defaultColor)
                    }
                    messageLayout.background is ColorDrawable -> {
                        val colorDrawable = messageLayout.background as ColorDrawable
                        colorDrawable.color =
                            (colorDrawable.color and 0x00ffffff) or alphaBits
                    }
                }

                val bubbleFooter = MessageInFooterView(messageLayout.context)
                bubbleFooter.layoutParams =
                    LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                    )
                if (message.attachments.size > 0)
                    bubbleFooter.setPadding(
                        0,
                        rootView.context.resources.getDimensionPixelSize(R.dimen.material_margin_max_small),
                        0,
                        0
                    )
                bubbleFooter.bindMessage(inRead, outRead, message)
                messageLayout.addView(bubbleFooter)
            }

            // Selected rows get a tint from scaleColorAlpha at 0.25f. Others are reset to
            // transparent, which a recycled row needs.
            rootView.setBackgroundColor(
                if (selectedMessagesIds.contains(message.messageId)) {
                    AppUtils.scaleColorAlpha(
                        messageLayout.context.getSelectedColor(),
                        0.25f
                    )
                } else {
                    Color.TRANSPARENT
                }
            )
        }
        // Set on every bind so the closures capture the current message, not one from an earlier
        // bind.
        rootView.setOnClickListener { onMessageClick(messageClickListener, message, it) }
        rootView.setOnLongClickListener { onMessageLongClick(messageClickListener, message, it) }
    }


    /**
     * Binds a PendingMessage much like bindMessage, with the same size limits. The bubble color,
     * footer and click routing follow fixed rules that do not depend on the direction of the
     * message.
     */
    fun bindPending(
        pendingMessage: PendingMessage,
        playingAudioMessage: PlayingAudioMessage?,
        isOutgoing: Boolean,
        messageClickListener: WeakReference<MessageListener>?,
        attachmentClickListener: WeakReference<AttachmentListener>?,
        onPhotoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
        videoClickListener: WeakReference<VideoListener>?,
        expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
        moreFwdListener: WeakReference<MessageClickListener>
    ) {
        val context = messageLayout.context

        val displayMetrics = messageLayout.context.resources.displayMetrics
        val baseSpan = messageLayout.context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 + messageLayout.context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
        val maxWidth = displayMetrics.widthPixels - baseSpan
        val topPadding = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        val bottomPadding = DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() + DisplayUtils.getActionBarHeight(context) + topPadding


        // The base holder receives the wrapped message; no view tag is set on this path.
        super.setMessage(pendingMessage.message)

        messageLayout.removeAllViews()
        messageLayout.layoutParams.width = if (pendingMessage.isMatchParent()) LinearLayoutCompat.LayoutParams.MATCH_PARENT else LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        val selectedColor = context.getSelectedColor()
        val alpha = context.bubbleAlpha shl 24
        // Pending bubbles always use the selected color at bubble alpha, as sent messages do,
        // whatever isOutgoing is. Here the recolor happens before the content is built.
        val defaultColor = (selectedColor and 0x00ffffff) or alpha

        when {
            messageLayout.background is ShapeDrawable -> {
                // cast to 'ShapeDrawable'
                val shapeDrawable = messageLayout.background as ShapeDrawable
                shapeDrawable.paint.color = defaultColor
            }
            messageLayout.background is GradientDrawable -> {
                val gradientDrawable = messageLayout.background as GradientDrawable
                gradientDrawable.setColor(defaultColor)
            }
            messageLayout.background is ColorDrawable -> {
                val colorDrawable = messageLayout.background as ColorDrawable
                colorDrawable.color = defaultColor
            }
        }

        with(messageLayout.bindPendingMessageView(
            context.isAutoPlayGifs(),
            pendingMessage,
            true,
            maxWidth,
            true,
            playingAudioMessage,
            mGlide,
            displayMetrics.heightPixels - bottomPadding,
            maxWidth,
            baseSpan,
            isOutgoing,
            messageClickListener,
            onPhotoClickListener,
            videoClickListener,
            attachmentClickListener,
            expandableTextListener,
            moreFwdListener
        )) {
            // Always the outgoing footer, bound through bindPending instead of read marks, and
            // without the attachment padding.
            val bubbleFooter = MessageOutFooterView(messageLayout.context)
            bubbleFooter.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)

            bubbleFooter.bindPending(pendingMessage)
            messageLayout.addView(bubbleFooter)
        }

        // Pending rows never show a selection highlight; the reset clears any tint left from a
        // previously bound message.
        rootView.setBackgroundColor(Color.TRANSPARENT)

        // Both gestures go to the pending-message callbacks rather than the regular message ones.
        rootView.setOnClickListener { onPendingClick(messageClickListener, pendingMessage, it) }
        rootView.setOnLongClickListener { onPendingLongClick(messageClickListener, pendingMessage, it) }

    }
}
