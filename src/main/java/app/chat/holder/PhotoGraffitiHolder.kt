/*
 * Binds a graffiti message that also shows the sender's round avatar. Tapping the avatar opens the
 * sender's user profile or group. In chat conversations, the date label is prefixed with the
 * sender's name, or with the "I" string resource for the current user. Image sizing, the read
 * check mark, the important marker, the selection tint and the row click handling follow the same
 * rules as the other graffiti holder. Row taps go to the weakly held MessageListener, so a cleared
 * or null reference ignores them.
 */
package app.chat.holder

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import base.BaseMessageHolder
import ui.callback.MessageListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiOwner
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isChatPeerId
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import java.lang.ref.WeakReference
import java.util.HashSet
import lists.ListUtils
import app.ui.SpinnerDrawable
import app.util.AppUtils
import app.util.DisplayUtils

class PhotoGraffitiHolder(v: View, glide: RequestManager) : BaseMessageHolder(v) {
    private val rootView: View = v
    private val mGlide: RequestManager = glide
    private var photoView: ImageView = v.findViewById(R.id.photo)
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
        val displayMetrics = dateView.context.resources.displayMetrics
        val selectedColor = context.getSelectedColor()
        val from = message.from
        // The avatar URL is smallPhoto for a User or Group sender; any other sender type gives
        // null.
        val imageUrl = if (from is User) from.smallPhoto else if (from is Group) from.smallPhoto else null
        mGlide.load(imageUrl).circleCrop().into(photoView)
        // Tapping the avatar opens the sender's profile or group (see onOwnerClick).
        photoView.setOnClickListener { onOwnerClick(from, context, it) }

        // Image width limit: half the screen width after both edge margins, reduced further only
        // when fitting to height.
        var width = (displayMetrics.widthPixels - (context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin))) / 2

        val fromUser = from is User
        // A name prefix appears only for a User sender in a chat peer id: the R.string.I text plus
        // ", " when isMe() is true, otherwise "first_name last_name, ". Every other case gives an
        // empty prefix. For example, Ann Lee gives "Ann Lee, " followed by the formatted time.
        val user = (if (fromUser) from as User else null)?.let {
            if (isChatPeerId(message.peerId)) {
                if (it.isMe()) context.getString(R.string.I) + ", " else "${it.first_name} ${it.last_name}, "
            } else ""
        } ?: ""
        val dateText = user + AppUtils.formatTime(message.date)
        dateView.text = dateText
        dateView.setTextColor(selectedColor)

        if (message.graffities.size > 0) {
            val graffiti = ListUtils.first(message.graffities)
            mGlide.load(graffiti.url).placeholder(SpinnerDrawable(context)).into(graffitiView)
            val padding = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            val bottomPadding = DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() + DisplayUtils.getActionBarHeight(context) + padding
            // Available height: the screen height minus status bar, both action-bar measures and
            // the edge margins.
            var height = displayMetrics.heightPixels - bottomPadding
            val measuredHeight = height
            val measuredWidth = width

            // Height when scaled to the full width, using integer division with the aspect ratio
            // kept.
            val scale = graffiti.height * measuredWidth / graffiti.width
            // Fit to the height when the width-fitted height would overflow a positive available
            // height. For example, width 524 and a 400x800 graffiti give scale 1048; with 900 px
            // available, the result is 450x900.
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

        // Double check when the id is at or below outRead for sent messages or inRead for received
        // ones; single check otherwise.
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

        // Selected rows are tinted via scaleColorAlpha at 0.25f; others are reset to transparent
        // for recycled views.
        if (selectedMessagesIds.contains(message.messageId)) {
            rootView.setBackgroundColor(AppUtils.scaleColorAlpha(selectedColor, 0.25f))
        } else {
            rootView.setBackgroundColor(Color.TRANSPARENT)
        }

        rootView.setOnClickListener { onMessageClick(messageClickListener, message, it) }
        rootView.setOnLongClickListener { onMessageLongClick(messageClickListener, message, it) }
    }

    private fun onOwnerClick(owner: VKApiOwner?, context: Context, view: View) {
        // A null owner or any other owner type does nothing.
        when (owner) {
            is User -> {
                context.openUserProfile(owner)
            }
            is Group -> {
                context.openGroup(owner)
            }
            else -> {
                return
            }
        }
    }

    private fun onMessageClick(messageClickListener: WeakReference<MessageListener>?, message: Message, view: View) {
        messageClickListener?.get()?.onMessageClick(view, message)
    }

    /**
     * Returns true whether or not the listener is alive, so the long press is always consumed.
     */
    private fun onMessageLongClick(messageClickListener: WeakReference<MessageListener>?, message: Message, view: View): Boolean {
        messageClickListener?.get()?.onMessageLongClick(view, message)
        return true
    }
}
