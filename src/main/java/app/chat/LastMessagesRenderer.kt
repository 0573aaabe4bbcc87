/*
 * Builds display data for newer messages without touching the adapter. When an activity is
 * present, each message in the full list gets a view sized to the screen. Then messages past
 * lastId are copied into lastMessages and laid out into messageItems, with a date header closing
 * each run of same-day messages.
 */
package app.chat

import android.app.Activity
import app.kontakt.extensions.addMessageView
import app.kontakt.extensions.formatActionText
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.chat.DateHeader
import com.alsarex.kontakt.model.Message
import com.vk.sdk.api.model.VKList
import ui.callback.RefreshListener
import java.lang.ref.WeakReference

class LastMessagesRenderer(
    private val activity: Activity?,
    private val allMessages: VKList<Message>,
    private val lastId: Int,
    private val lastMessages: VKList<Message>,
    private val messageItems: ArrayList<Any>,
    private val refresh: WeakReference<RefreshListener>
) {
    fun render() {
        activity?.let {
            val photoHeight = it.resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val displayMetrics = it.resources.displayMetrics
            val reservedWidth = AppUtils.dpIntToPx(it, 102)
            // The side margin is an eighth of the horizontal margin plus four times it, using
            // integer division: a 16 px margin gives 2 + 64 = 66 px.
            val sideMargin = it.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                    it.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
            val widthPixels = displayMetrics.widthPixels
            val groupMessageWidth = widthPixels - reservedWidth
            val messageWidth = widthPixels - sideMargin
            for (msg in this.allMessages) {
                // incoming messages in peers with ids from 2000000000 get less width
                if (msg.peerId >= 2000000000L && !msg.isOut) {
                    msg.addMessageView(it, groupMessageWidth, photoHeight)
                } else {
                    msg.addMessageView(it, messageWidth, photoHeight)
                }
            }
        }

        // Keeps source order: with lastId 100 and ids 99, 101, 102, only 101 and 102 are kept.
        allMessages.filterTo(lastMessages) { it.messageId > lastId}
        if (lastMessages.isNotEmpty()) {
            lastMessages[0].formatActionText(activity)
            messageItems.add(lastMessages[0])
            if (lastMessages.size > 1) {
                for (i in 1 until lastMessages.size) {
                    val first = lastMessages[i - 1]
                    val second = lastMessages[i]
                    // A header carries the earlier message's date and goes after it. Dates day1,
                    // day1, day2 give m1, m2, header(day1), m3, then the final header(day2).
                    if (!AppUtils.isSameDay(first.date, second.date)) {
                        messageItems.add(DateHeader(first.date))
                    }
                    lastMessages[i].formatActionText(activity)
                    messageItems.add(lastMessages[i])
                }
            }
            messageItems.add(DateHeader(lastMessages.last().date))
            if (messageItems.size - lastMessages.size <= 0) {
                refresh.get()?.onRefresh()
            }
        }
    }
}
