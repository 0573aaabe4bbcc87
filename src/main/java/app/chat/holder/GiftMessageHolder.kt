/*
 * Binds a gift message: the first gift's thumb256 image in a square box, an optional caption, the
 * time, read checkmarks, the important marker and the selection highlight. bindMessage sizes the
 * box from the screen, then sets the text, checkmark, marker and highlight views on each call so a
 * recycled row doesn't keep them from its last message. Taps and long presses go to a weakly held
 * MessageListener, so nothing happens once it is collected.
 */
package app.chat.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import base.BaseMessageHolder
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.getSelectedColor
import app.util.AppUtils
import app.util.DisplayUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.lang.ref.WeakReference
import kotlin.math.min
import ui.callback.MessageListener

class GiftMessageHolder(v: View, private val glide: RequestManager): BaseMessageHolder(v) {

    private val rootView = v
    private val giftView: ImageView = rootView.findViewById(R.id.gift_view)
    private val dateView: TextView = rootView.findViewById(R.id.date)
    private val statusView: ImageView = rootView.findViewById(R.id.status)
    private val captionView: TextView = rootView.findViewById(R.id.caption)
    private val importantView: ImageView = rootView.findViewById(R.id.important)

    private fun onGiftClick(
            weakMessageListener: WeakReference<MessageListener>?,
            message: Message, v: View) = weakMessageListener?.get()?.onMessageClick(v, message)

    /**
     * Returns true so the long press is consumed and no click follows.
     */
    private fun onGiftLongClick(
            weakMessageListener: WeakReference<MessageListener>?,
            message: Message, v: View): Boolean {
        weakMessageListener?.get()?.onMessageLongClick(v, message)
        return true
    }

    fun bindMessage(myMessage: Message, inReadId: Int, outReadId: Int,
                    selectedMessagesIds: HashSet<Int>,
                    weakMessageListener: WeakReference<MessageListener>?) {

        bindCommon(myMessage)
        val context = dateView.context
        val color = context.getSelectedColor()
        // Null or empty text hides the caption with GONE so it takes no space.
        if (myMessage.text.isNullOrEmpty()) {
            captionView.visibility = View.GONE
        } else {
            captionView.visibility = View.VISIBLE
            captionView.text = myMessage.text
        }

        val displayMetrics = context.resources.displayMetrics
        val edgeMargin = (context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                context.resources.getDimensionPixelSize(R.dimen.right_edge_margin))
        // The gift gets at most half the width left after the edge margins, capped at
        // sticker_width. For example, 1080px minus 96px of margins gives 492px, and a 360px
        // sticker_width lowers it to 360px.
        var maxWidth = (displayMetrics.widthPixels - edgeMargin) / 2
        maxWidth = min(maxWidth, context.resources.getDimension(R.dimen.sticker_width).toInt())
        dateView.text = AppUtils.formatTime(myMessage.date)
        dateView.setTextColor(color)
        if (myMessage.gifts.size > 0) {
            val path = myMessage.gifts[0].thumb256
            glide.load(path).transform(RoundedCorners(20)).into(giftView)
            val maxHeight = displayMetrics.heightPixels -
                    (context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                            context.resources.getDimensionPixelSize(R.dimen.right_edge_margin) +
                            DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() +
                            DisplayUtils.getActionBarHeight(context))
            val width = maxWidth
            // The box is square. If the available height is positive but smaller than the side,
            // the side shrinks to that height, so a 492px side with 400px free becomes 400 by 400.
            val height = width * 256 / 256
            if (1 <= maxHeight && maxHeight <= height - 1) {
                giftView.layoutParams.height = maxHeight
                giftView.layoutParams.width = maxHeight * 256 / 256
            } else {
                giftView.layoutParams.height = height
                giftView.layoutParams.width = width
            }
        }
        // Outgoing messages up to outReadId and incoming ones up to inReadId show the double
        // check. With outReadId 50, an outgoing id 48 gets ic_done_all_24dp and id 52 gets
        // ic_done_24dp; every branch tints with the selected color.
        if (myMessage.isOut && myMessage.id <= outReadId) {
            statusView.setImageResource(R.drawable.ic_done_all_24dp)
            statusView.setColorFilter(color)
        } else if (!myMessage.isOut && myMessage.id <= inReadId) {
            statusView.setImageResource(R.drawable.ic_done_all_24dp)
            statusView.setColorFilter(color)
        } else {
            statusView.setImageResource(R.drawable.ic_done_24dp)
            statusView.setColorFilter(color)
        }
        importantView.visibility = if (myMessage.important) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Both branches set the background so a recycled row loses any earlier selection
        // highlight.
        if (selectedMessagesIds.contains(myMessage.messageId)) {
            rootView.setBackgroundColor(
                    AppUtils.scaleColorAlpha(color, 0.25f))
        } else {
            rootView.setBackgroundColor(0x00000000)
        }
        rootView.setOnClickListener { v -> onGiftClick(weakMessageListener, myMessage, v) }
        rootView.setOnLongClickListener { v -> onGiftLongClick(weakMessageListener, myMessage, v) }
    }
}
