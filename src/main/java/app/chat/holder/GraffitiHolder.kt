/*
 * Binds a chat row whose content is a graffiti image. It loads the first graffiti with Glide, with
 * a spinner placeholder while loading, and sizes the image view to fit both half the usable screen
 * width and the usable height. It also sets the time, a read-state check mark, the important
 * marker and the selection highlight. Every view is overwritten on each call to bindMessage, so a
 * recycled row shows only the current message. Taps go to the listener in the WeakReference, and a
 * null or cleared reference drops them.
 */
package app.chat.holder

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import base.BaseMessageHolder
import ui.callback.MessageListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.bumptech.glide.RequestManager
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.getSelectedColor
import java.lang.ref.WeakReference
import java.util.HashSet
import lists.ListUtils
import app.ui.SpinnerDrawable
import app.util.AppUtils
import app.util.DisplayUtils

class GraffitiHolder(v: View, glide: RequestManager) : BaseMessageHolder(v) {
    private val rootView: View = v
    private val mGlide: RequestManager = glide
    private var graffitiView: ImageView = v.findViewById(R.id.graffiti_view)
    private var dateView: TextView = v.findViewById(R.id.date)
    private var statusView: ImageView = v.findViewById(R.id.status)
    private var importantView: ImageView = v.findViewById(R.id.important)

    fun bindMessage(
        message: Message,
        inRead: Int,
        outRead: Int,
        selectedMessagesIds: HashSet<Int>,
        messageClickListener: WeakReference<MessageListener>?
    ) {
        super.setMessage(message)

        val context = dateView.context
        val selectedColor = context.getSelectedColor()
        val displayMetrics = dateView.context.resources.displayMetrics

        // Widest the image may be: half the screen width after both edge margins. For example, a
        // 1080 px screen with 16 px margins gives (1080 - 32) / 2 = 524.
        var width = (displayMetrics.widthPixels - (context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin))) / 2

        dateView.text = AppUtils.formatTime(message.date)
        dateView.setTextColor(selectedColor)

        if (message.graffities.size > 0) {
            val graffiti = ListUtils.first(message.graffities)
            mGlide.load(graffiti.url).placeholder(SpinnerDrawable(context)).into(graffitiView)
            val padding = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            // Subtracting this from the screen height gives the height available to the image.
            val bottomPadding = DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() + DisplayUtils.getActionBarHeight(context) + padding
            var height = displayMetrics.heightPixels - bottomPadding
            val measuredHeight = height
            val measuredWidth = width


            // Height the graffiti would have when scaled to the full width with its aspect ratio
            // kept, using integer division.
            val scale = graffiti.height * measuredWidth / graffiti.width
            // If that height exceeds a positive available height, fit to the height and shrink the
            // width proportionally; otherwise keep the width and use the scaled height. For
            // example, width 524 and a 400x800 graffiti give scale 1048; with 900 px available,
            // the height becomes 900 and the width 400*900/800 = 450.
            if (height in 1 until scale) {
                height = measuredHeight
                width = graffiti.width * height / graffiti.height
            }
            else {
                height = scale
            }
            graffitiView.layoutParams.height = height
            graffitiView.layoutParams.width = width
        }

        // Double check when the id is at or below the read mark for its direction (outRead for
        // sent, inRead for received); single check otherwise.
        if (message.isOut && message.id <= outRead) {
            statusView.setImageResource(R.drawable.ic_done_all_24dp)
            statusView.setColorFilter(selectedColor)
        } else if (!message.isOut && message.id <= inRead) {
            statusView.setImageResource(R.drawable.ic_done_all_24dp)
            statusView.setColorFilter(selectedColor)
        } else {
            statusView.setImageResource(R.drawable.ic_done_24dp)
            statusView.setColorFilter(selectedColor)
        }

        importantView.visibility = if (message.important) View.VISIBLE else View.GONE

        if (selectedMessagesIds.contains(message.messageId)) {
            rootView.setBackgroundColor(AppUtils.scaleColorAlpha(selectedColor, 0.25f))
        } else {
            // Reset explicitly, because a recycled view may still carry a previous selection tint.
            rootView.setBackgroundColor(Color.TRANSPARENT)
        }

        rootView.setOnClickListener { onMessageClick(messageClickListener, message, it) }
        rootView.setOnLongClickListener { onMessageLongClick(messageClickListener, message, it) }
    }

    private fun onMessageClick(messageClickListener: WeakReference<MessageListener>?, message: Message, view: View) {
        messageClickListener?.get()?.onMessageClick(view, message)
    }

    private fun onMessageLongClick(messageClickListener: WeakReference<MessageListener>?, message: Message, view: View): Boolean {
        messageClickListener?.get()?.onMessageLongClick(view, message)
        // Returns true even without a listener, so the long press is always consumed.
        return true
    }
}
