/*
 * Renders the footer under an incoming message: a read-status icon, an important marker and a line
 * with optional sender name, time and edit marker. bindMessage sets all three from the message and
 * the two read watermarks each time it is called.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isChatPeerId
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User

class MessageInFooterView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): LinearLayoutCompat(context, attrs, defStyle) {

    private lateinit var statusIcon: ImageView
    private lateinit var importantIcon: ImageView
    private lateinit var dateView: TextView

    init {
        inflate(context, R.layout.message_in_footer_view, this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT

        statusIcon = findViewById(R.id.status)
        importantIcon = findViewById(R.id.important)
        dateView = findViewById(R.id.date)
    }

    fun bindMessage(lastIncomingRead: Int, lastOutgoingRead: Int, message: Message) {
        val color = context.getSelectedColor()

        // A message counts as read when its id is at or below the watermark for its direction,
        // e.g. with lastOutgoingRead 50 an outgoing message 48 gets the double check and 51 the
        // single one; every icon is tinted with the selected color.
        if (message.isOut && message.id <= lastOutgoingRead) {
            statusIcon.setImageResource(R.drawable.ic_done_all_24dp)
            statusIcon.setColorFilter(color)
        } else if (!message.isOut && message.id <= lastIncomingRead) {
            statusIcon.setImageResource(R.drawable.ic_done_all_24dp)
            statusIcon.setColorFilter(color)
        } else {
            statusIcon.setImageResource(R.drawable.ic_done_24dp)
            statusIcon.setColorFilter(color)
        }

        val from = message.from as? User

        // The sender name is prefixed only in chats and only when the sender is a User.
        var text =
                if (from != null && isChatPeerId(message.peerId)) {
                    from.first_name + " " + from.last_name + ", "
                } else {
                    ""
                }
        text += app.util.AppUtils.formatTime(message.date)

        if (message.updateTime > 0L) {
            text += " (${dateView.context.getString(R.string.short_edit)})"
        }

        dateView.text = text

        importantIcon.visibility = if (message.important) View.VISIBLE else View.GONE
    }

    override fun hasOverlappingRendering(): Boolean = false
}
