/*
 * Fills a chat row that shows one sticker and no avatar. bind sizes the sticker view, hands it the
 * first Sticker, builds the name-and-time line, picks the tick, toggles the important marker and
 * sets the selection background. It then routes taps to a weakly held MessageListener. Unlike the
 * photo holders, it keeps no root field and works on itemView for the background and listeners.
 */
package app.chat.holder

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isChatPeerId
import app.util.AppUtils
import base.BaseMessageHolder
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Sticker
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.StickerView
import com.bumptech.glide.RequestManager
import ui.callback.MessageListener
import java.lang.ref.WeakReference
import java.util.HashSet
import kotlin.math.min

class StickerMessageHolder(view: View, private val glide: RequestManager) : BaseMessageHolder(view) {

    private val sticker = view.findViewById<StickerView>(R.id.sticker_view)
    private val date = view.findViewById<TextView>(R.id.date)
    private val status = view.findViewById<ImageView>(R.id.status)
    private val important = view.findViewById<ImageView>(R.id.important)


    fun bind(message: Message, inReadId: Int, outReadId: Int, selectedMessagesIds: HashSet<Int>,
               reference: WeakReference<MessageListener>?) {

        bindCommon(message)

        val context = date.context

        val selectedColor = context.getSelectedColor()

        // The sticker takes at most half of the width left between the edge margins
        val displayMetrics = context.resources.displayMetrics
        val gap = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        // For example, a 1440 px screen with 48 px of margins gives (1440 - 48) / 2 = 696, so any
        // smaller sticker_width sets the size.
        val size = min((displayMetrics.widthPixels - gap) / 2, context.resources.getDimension(R.dimen.sticker_width).toInt())

        val user = message.from as? User

        // In chats the time is prefixed with the sender's name
        val name = if (user != null && isChatPeerId(message.peerId)) {
            // The current user appears as the R.string.I text, and a sender that is not a User
            // leaves the prefix empty.
            if (user.isMe()) {
                context.getString(R.string.I) + ", "
            } else {
                "${user.first_name} ${user.last_name}, "
            }
        } else {
            ""
        }

        date.text = name + AppUtils.formatTime(message.date)

        // The first entry must be a Sticker or the cast throws; with none, the view keeps its
        // previous sticker.
        if (message.stickers.isNotEmpty()) {
            sticker.horizontalMargin = gap
            sticker.layoutWidth = size
            sticker.bindSticker(message.stickers[0] as Sticker, glide)
        }

        // The same rule applies as in the photo rows: an id at or below the read id for its
        // direction shows ic_done_all, otherwise ic_done.
        if (message.isOut && message.id <= outReadId) {
            status.setImageResource(R.drawable.ic_done_all_24dp)
            status.setColorFilter(selectedColor)
        } else if (!message.isOut && message.id <= inReadId) {
            status.setImageResource(R.drawable.ic_done_all_24dp)
            status.setColorFilter(selectedColor)
        } else {
            status.setImageResource(R.drawable.ic_done_24dp)
            status.setColorFilter(selectedColor)
        }

        if (message.important) {
            important.visibility = View.VISIBLE
        } else {
            important.visibility = View.GONE
        }

        // Selection is keyed on messageId, and the else branch resets the background so a later
        // bind shows no stale highlight.
        if (selectedMessagesIds.contains(message.messageId)) {
            itemView.setBackgroundColor(AppUtils.scaleColorAlpha(selectedColor, 0.25f))
        } else {
            itemView.setBackgroundColor(Color.TRANSPARENT)
        }

        // With no live listener taps are ignored, while the long click still returns true.
        itemView.setOnClickListener { reference?.get()?.onMessageClick(it, message) }
        itemView.setOnLongClickListener {
            reference?.get()?.onMessageLongClick(it, message)
            return@setOnLongClickListener true
        }
    }
}
