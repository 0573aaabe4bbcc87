/*
 * Binds one chat message into a row: the sender avatar for incoming messages, the first attached
 * photo sized to fit the screen, a read tick, a time label, an important flag and a selection
 * highlight. The base holder's bindCommon sets the shared fields first, and each part is then set
 * or reset here because the holder is reused across messages. Clicks go through weak references to
 * listeners, so a tap does nothing once a listener has been released.
 */
package app.chat.holder

import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import base.BaseMessageHolder
import ui.callback.MessageListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.getPhotoAspectRatio
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isChatPeerId
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.pickPhotoSize
import app.ui.SpinnerDrawable
import app.util.AppUtils
import app.util.DisplayUtils
import app.util.GlideHelper
import java.lang.ref.WeakReference
import java.util.HashSet

class MessageViewHolder (private val v: View, private val glide: RequestManager) : BaseMessageHolder(v) {

    private val avatarView: ImageView = v.findViewById(R.id.avatar)
    private val photoView: ImageView = v.findViewById(R.id.photo_view)
    private val statusView: ImageView = v.findViewById(R.id.status)
    private val importantView: ImageView = v.findViewById(R.id.important)
    private val dateView: TextView = v.findViewById(R.id.date)

    /**
     * lastInReadId and lastOutReadId are thresholds compared against message.id for the read tick,
     * while selection is checked against message.messageId.
     */
    fun bind(lastInReadId: Int, lastOutReadId: Int, message: Message, selectedMessagesIds: HashSet<Int>, listenerRef: WeakReference<MessageListener>?, photoListenerRef: WeakReference<PhotosAdapter.OnPhotoClickListener>?) {
        bindCommon(message)
        val from = message.from

        if (message.isOut) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            val smallAvatarUrl = when (from) {
                is User -> from.smallPhoto
                is Group -> from.smallPhoto
                else -> null
            }
            GlideHelper.loadAvatar(photoView.context, glide, smallAvatarUrl, avatarView)
        }

        avatarView.setOnClickListener {
            when (from) {
                is User -> v.context.openUserProfile(from)
                is Group -> v.context.openGroup(from)
            }
        }

        val displayMetrics = v.context.resources.displayMetrics
        // Available photo width is the screen width less the pixel value AppUtils.dpIntToPx gives
        // for 108 dp; it may shrink below if the height is clamped.
        var calculatedWidth = displayMetrics.widthPixels - AppUtils.dpIntToPx(v.context, 108)
        val photo = message.photos.firstOrNull()
        if (photo != null) {
            photoView.visibility = View.VISIBLE

            // calculate calculatedHeight, limited by the screen height left below the bars
            val statusBarHeight = DisplayUtils.getStatusBarHeight(v.context)
            val topSize = statusBarHeight + v.context.getActionBarSize() + DisplayUtils.getActionBarHeight(photoView.context)
            val maxHeight = displayMetrics.heightPixels - topSize
            // aspectRatio is the inverse of getPhotoAspectRatio. For example, a width of 972 and a
            // ratio of 1.5 give an aspectRatio of 0.667 and a height of 648.
            val aspectRatio = 1.0 / photo.getPhotoAspectRatio()
            var calculatedHeight = (calculatedWidth * aspectRatio).toInt()
            // Clamps only when 1 <= maxHeight < calculatedHeight and scales the width to keep
            // proportions: with maxHeight 500 the 972x648 case becomes 750x500. A non-positive
            // maxHeight leaves the size unclamped.
            if (maxHeight in 1 until calculatedHeight) {
                calculatedHeight = maxHeight
                calculatedWidth = (maxHeight / aspectRatio).toInt()
            }
            val layoutHeight = calculatedHeight
            photoView.layoutParams.height = layoutHeight
            photoView.layoutParams.width = calculatedWidth
            photoView.setOnClickListener { photoListenerRef?.get()?.onClick(it, message = message, index = 0, sourceId = message.photos.size) }

            // The size picked for the final width is loaded as the main image, while the first
            // entry of photo.src loads as a thumbnail and a spinner shows until then.
            val photoSize = pickPhotoSize(calculatedWidth, photo.src)
            glide.load(Uri.parse(photoSize?.src))
                    .circleCrop()
                    .placeholder(SpinnerDrawable(v.context))
                    .thumbnail(glide.load(photo.src?.firstOrNull()?.src))
                    .transform(RoundedCorners(20))
                    .into(photoView)
        } else {
            // Clearing the Glide request and the listener keeps a recycled row from showing or
            // opening the photo of a message it bound earlier.
            glide.clear(photoView)
            photoView.setOnClickListener(null)
            photoView.visibility = View.GONE
        }

        val context = statusView.context
        val selectedColor = context.getSelectedColor()
        // A message whose id is at or below the read id for its direction gets the double tick;
        // any other message gets a single tick.
        if (message.isOut && message.id <= lastOutReadId) {
            statusView.setImageResource(R.drawable.ic_done_all_24dp)
            statusView.setColorFilter(selectedColor)
        } else if (!message.isOut && message.id <= lastInReadId) {
            statusView.setImageResource(R.drawable.ic_done_all_24dp)
            statusView.setColorFilter(selectedColor)
        } else {
            statusView.setImageResource(R.drawable.ic_done_24dp)
            statusView.setColorFilter(selectedColor)
        }

        val dateBuilder = StringBuilder()
        // The sender name prefix appears only for User senders in a peer that isChatPeerId
        // accepts; a positive updateTime then adds the edit mark.
        if (from is User && isChatPeerId(message.peerId)) {
            dateBuilder.append("${from.first_name} ${from.last_name}, ")
        }
        dateBuilder.append(AppUtils.formatTime(message.date))
        if (message.updateTime > 0) {
            dateBuilder.append(" (${dateView.context.getString(R.string.short_edit)})")
        }
        dateView.text = dateBuilder

        // In landscape with a photo, the date block is re-anchored to the photo's left edge
        // (ConstraintSet side 1) when getPhotoAspectRatio is below 0.73, and otherwise to its
        // right edge (side 2). Both sides are cleared first so that only one connection holds.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && photo != null) {
            val coef = photo.getPhotoAspectRatio()
            val layout = v.findViewById<ConstraintLayout>(R.id.layout)
            val cs = ConstraintSet()
            cs.clone(layout)
            cs.clear(R.id.date_layout, 1)
            cs.clear(R.id.date_layout, 2)
            if (coef < 0.73) {
                cs.connect(R.id.date_layout, 1, R.id.photo_view, 1, 0)
            } else {
                cs.connect(R.id.date_layout, 2, R.id.photo_view, 2, 0)
            }
            cs.applyTo(layout)
        }

        importantView.visibility = if (message.important) View.VISIBLE else View.GONE

        if (selectedMessagesIds.contains(message.messageId)) {
            // Selected rows get the selection colour with its alpha scaled by 0.25 through
            // AppUtils.scaleColorAlpha.
            v.setBackgroundColor(AppUtils.scaleColorAlpha(selectedColor, 0.25f))
        } else {
            v.setBackgroundColor(Color.TRANSPARENT)
        }

        v.setOnClickListener { listenerRef?.get()?.onMessageClick(it, message) }
        // Returning true marks the long press as consumed, even when the listener is gone.
        v.setOnLongClickListener { listenerRef?.get()?.onMessageLongClick(it, message); true }
    }
}
