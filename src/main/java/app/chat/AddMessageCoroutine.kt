/*
 * Computes how much room one new message may take on screen and lays that message out with
 * addMessageView. If the fragment no longer has a context, nothing is laid out.
 */
package app.chat

import app.kontakt.extensions.addMessageView
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message

internal class AddMessageCoroutine(
    private val chatFragment: ChatFragment,
    private val newMessage: Message
) {
    fun run() {
        val context = chatFragment.getContext() ?: return
        val metrics = chatFragment.resources.displayMetrics
        val spanHeight = AppUtils.floatDpiToPx(130, context)
        // Sets the width kept free beside the message. When peerId is below 2000000000 or the
        // message is outgoing, it is margin/8 + margin*4 (a 16 px margin gives 2 + 64 = 66 px).
        // Otherwise it is 102 dp converted to pixels.
        val spanWidth = if (newMessage.peerId < 2000000000 || newMessage.isOut) {
            (context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4)
        } else {
            AppUtils.dpIntToPx(context, 102)
        }
        addMessageView(
            message = newMessage,
            context = context,
            spanWidth = metrics.widthPixels - spanWidth,
            spanHeight = spanHeight
        )
    }
}
