/*
 * Renders the footer for an outgoing bubble, right-aligned on a transparent background, with a
 * status icon, important marker and time text. bindMessage handles delivered messages using the
 * read watermarks; bindPending handles messages still sending or failed, showing a clock or an
 * error icon. Both tint with black or white depending on isDarkTextColor.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import app.kontakt.extensions.isChatPeerId
import app.kontakt.extensions.isDarkTextColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage

class MessageOutFooterView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): LinearLayoutCompat(context, attrs, defStyle) {

    private val statusIcon: ImageView
    private val importantIcon: ImageView
    private val dateView: TextView

    init {
        inflate(context, R.layout.message_out_footer_view, this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        setBackgroundColor(Color.TRANSPARENT)

        statusIcon = findViewById(R.id.status)
        importantIcon = findViewById(R.id.important)
        dateView = findViewById(R.id.date)
    }

    fun bindMessage(lastIncomingRead: Int, lastOutgoingRead: Int, message: Message) {
        val color = if (isDarkTextColor(context)) Color.BLACK else Color.WHITE
        // Same watermark rule as the incoming footer: an id at or below the read id for the
        // message's direction shows the double check.
        if (message.isOut && message.id <= lastOutgoingRead) {
            statusIcon.setImageResource(R.drawable.ic_done_all_24dp)
        } else if (!message.isOut && message.id <= lastIncomingRead) {
            statusIcon.setImageResource(R.drawable.ic_done_all_24dp)
        } else {
            statusIcon.setImageResource(R.drawable.ic_done_24dp)
        }
        statusIcon.setColorFilter(color)

        var text =
                if (isChatPeerId(message.peerId)) {
                    context.getString(R.string.I) + ", "
                } else {
                    ""
                }
        text += app.util.AppUtils.formatTime(message.date)

        if (message.updateTime > 0L) {
            text += " (${dateView.context.getString(R.string.short_edit)})"
        }

        dateView.text = text

        importantIcon.visibility = if (message.important) View.VISIBLE else View.GONE
        // The important icon and date color are retinted only for outgoing messages; otherwise
        // they keep whatever color they had.
        if (message.isOut) {
            importantIcon.setColorFilter(color)
            dateView.setTextColor(color)
        }
    }

    fun bindPending(pendingMessage: PendingMessage) {
        val message = pendingMessage.message
        // With no message attached, the date text and important icon keep the values from the
        // previous bind and only the status icon and colors change; this path never adds the edit
        // marker.
        if (message != null) {
            val text = if (isChatPeerId(message.peerId)) {
                val sb = StringBuilder(context.getString(R.string.I))
                sb.append(", ")
                sb.append(app.util.AppUtils.formatTime(message.date))
                sb.toString()
            } else {
                app.util.AppUtils.formatTime(message.date)
            }

            dateView.text = text
            importantIcon.visibility = View.GONE
        }

        statusIcon.setImageResource(
                if (pendingMessage.isSending) {
                    R.drawable.outline_access_time_24
                } else {
                    R.drawable.outline_error_outline_24
                }
        )
        val color = if (isDarkTextColor(context)) Color.BLACK else Color.WHITE
        dateView.setTextColor(color)
        statusIcon.setColorFilter(color)
    }

    override fun hasOverlappingRendering(): Boolean = false
}
