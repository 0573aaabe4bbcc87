/*
 * Fills a chat row that shows one photo beside the sender's round avatar. bind loads the avatar
 * from the User or Group small photo. Like the other message holders, it then sizes and loads the
 * first photo, writes the name-and-time line, picks the tick, toggles the important marker and
 * sets the selection background. Avatar taps go through openOwner, which dispatches on the
 * sender's type, while row taps and long presses go to a weakly held MessageListener.
 */
package app.chat.holder

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isChatPeerId
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.util.AppUtils
import base.BaseMessageHolder
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.StickerView
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiOwner
import ui.callback.MessageListener
import java.lang.ref.WeakReference
import java.util.HashSet
import kotlin.math.min

class PhotoSenderHolder(private val root: View, private val glide: RequestManager) : BaseMessageHolder(root) {

    private val avatar = root.findViewById<ImageView>(R.id.photo)
    private val photo = root.findViewById<StickerView>(R.id.sticker_view)
    private val date = root.findViewById<TextView>(R.id.date)
    private val status = root.findViewById<ImageView>(R.id.status)
    private val important = root.findViewById<ImageView>(R.id.important)


    fun bind(message: Message, inReadId: Int, outReadId: Int, selectedMessagesIds: HashSet<Int>,
             reference: WeakReference<MessageListener>?) {

        bindCommon(message)

        val context = date.context

        val selectedColor = context.getSelectedColor()

        val from = message.from

        // Senders that are neither User nor Group give Glide a null model.
        glide
            .load(when (from) {
                is User -> from.smallPhoto
                is Group -> from.smallPhoto
                else -> null
            })
            .circleCrop()
            .into(avatar)

        // The lambda captures this bind's sender and each bind replaces it, so a tap opens the
        // owner of the message bound last.
        avatar.setOnClickListener {
            openOwner(from, context, avatar)
        }

        // The photo takes at most half of the width left between the edge margins
        val displayMetrics = context.resources.displayMetrics
        val gap = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        // For example, a 720 px screen with 24 px of margins gives (720 - 24) / 2 = 348, which
        // wins over any larger sticker_width.
        val size = min((displayMetrics.widthPixels - gap) / 2, context.resources.getDimension(R.dimen.sticker_width).toInt())

        val user = message.from as? User

        // In chats the time is prefixed with the sender's name
        val name = if (user != null && isChatPeerId(message.peerId)) {
            "${user.first_name} ${user.last_name}, "
        } else {
            ""
        }

        date.text = name + AppUtils.formatTime(message.date)

        // The first entry must be a Photo or the cast throws; an empty list leaves the view as it
        // was.
        if (message.photos.size > 0) {
            photo.horizontalMargin = gap
            photo.layoutWidth = size
            photo.bindPhoto(message.photos[0] as Photo, glide)
        }

        // An id at or below the read id for its direction gets the double tick, and all three
        // branches share one tint.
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

        if (selectedMessagesIds.contains(message.messageId)) {
            root.setBackgroundColor(AppUtils.scaleColorAlpha(selectedColor, 0.25f))
        } else {
            root.setBackgroundColor(Color.TRANSPARENT)
        }

        // Taps do nothing once the listener is gone, but long presses still report true.
        root.setOnClickListener { reference?.get()?.onMessageClick(it, message) }
        root.setOnLongClickListener {
            reference?.get()?.onMessageLongClick(it, message)
            return@setOnLongClickListener true
        }
    }

    /**
     * Owners that are neither User nor Group, and null, fall through the when and nothing opens.
     */
    private fun openOwner(from: VKApiOwner?, context: Context, avatar: ImageView) {
        when (from) {
            is User -> context.openUserProfile(from)
            is Group -> context.openGroup(from)
        }
    }
}
