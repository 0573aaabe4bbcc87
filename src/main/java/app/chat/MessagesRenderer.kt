/*
 * Prepares a view for every message using screen-based widths, and does nothing if the activity
 * reference has been cleared. Incoming messages in high-numbered peers are laid out in the screen
 * width minus 102 dp. All others use the screen width minus a side margin derived from the
 * horizontal margin.
 */
package app.chat

import android.app.Activity
import app.kontakt.extensions.addMessageView
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.vk.sdk.api.model.VKList
import java.lang.ref.WeakReference

class MessagesRenderer(private val activity: WeakReference<Activity>, private val messages: VKList<Message>){
    fun render(){
        activity.get()?.let {
            val photoHeight = it.resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val displayMetrics = it.resources.displayMetrics
            val reservedWidth = AppUtils.dpIntToPx(it, 102)
            val sideMargin = it.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                    it.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
            val widthPixels = displayMetrics.widthPixels
            val groupMessageWidth = widthPixels - reservedWidth
            // Widths are in pixels and are not clamped, so a margin wider than the screen yields a
            // negative width.
            val messageWidth = widthPixels - sideMargin
            for (msg in this.messages) {
                // incoming messages in peers with ids from 2000000000 get less width
                if (msg.peerId >= 2000000000L && !msg.isOut) {
                    msg.addMessageView(it, groupMessageWidth, photoHeight)
                } else {
                    msg.addMessageView(it, messageWidth, photoHeight)
                }
            }
        }
    }
}
