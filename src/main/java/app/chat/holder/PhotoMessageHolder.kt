/*
 * Binds a message whose first photo fills a rounded image, along with read checkmarks, a sender
 * and time line, the important marker and the selection highlight. bindMessage fits the photo box
 * to the screen using the photo's aspect ratio. It then asks Glide for the src size matching the
 * final width, optionally shown behind a blurred thumbnail. Photo taps go to a weak photo
 * listener, and row taps and long presses go to a weak MessageListener; a collected listener drops
 * the event.
 */
package app.chat.holder

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import base.BaseMessageHolder
import lists.ListUtils
import app.glide.BlurTransformation
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.getPhotoAspectRatio
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isBlurredPhotosEnabled
import app.kontakt.extensions.isChatPeerId
import app.kontakt.extensions.pickPhotoSize
import app.ui.SpinnerDrawable
import app.util.AppUtils
import app.util.DisplayUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.lang.ref.WeakReference
import ui.callback.MessageListener

/**
 * SetTextI18n is suppressed because the date line is built by concatenating strings before it is
 * set on dateView.
 */
@SuppressLint("SetTextI18n")
class PhotoMessageHolder(v: View, private val glide: RequestManager): BaseMessageHolder(v) {

    private val rootView = v
    private val photoView: ImageView = rootView.findViewById(R.id.photo_view)
    private val statusView: ImageView = rootView.findViewById(R.id.status)
    private val importantView: ImageView = rootView.findViewById(R.id.important)
    private val dateView: TextView = rootView.findViewById(R.id.date)

    private fun onPhotoClick(weakPhotoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
                             message: Message, v: View) {
        weakPhotoListener?.get()?.let {
            it.onClick(
                    v = v,
                    message = message,
                    index = 0,
                    sourceId = message.photos.size
            )
        }
    }

    private fun onMessageClick(
            weakMessageListener: WeakReference<MessageListener>?,
            message: Message, v: View) {
        weakMessageListener?.get()?.onMessageClick(v, message)
    }

    /**
     * Returns true so the long press is consumed and no click follows.
     */
    private fun onMessageLongClick(
            weakMessageListener: WeakReference<MessageListener>?,
            message: Message, v: View): Boolean {
        weakMessageListener?.get()?.onMessageLongClick(v, message)
        return true
    }

    fun bindMessage(inReadId: Int, outReadId: Int,
                    myMessage: Message, selectedMessagesIds: HashSet<Int>,
                    weakMessageListener: WeakReference<MessageListener>?,
                    weakPhotoListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?) {

        bindCommon(myMessage)
        val context = photoView.context
        val displayMetrics = context.resources.displayMetrics
        // The photo may use the screen width minus 64dp.
        val edgeMargin = AppUtils.dpIntToPx(context, 32 + 32 + 0 + 0)
        var maxWidth = displayMetrics.widthPixels - edgeMargin
        val photo = if (myMessage.photos.size > 0) myMessage.photos[0] else null
        if (photo != null) {
            val maxHeight = displayMetrics.heightPixels -
                    (DisplayUtils.getStatusBarHeight(photoView.context) + photoView.context.getActionBarSize() +
                            DisplayUtils.getActionBarHeight(photoView.context))
            val width = maxWidth
            // Height is the width times the inverse aspect ratio. If the screen height left after
            // the bars is positive but smaller, the height is clamped and the width is derived
            // from it. For example, width 1000 and ratio 0.5 give height 2000; with 1500px free,
            // the box becomes 750 by 1500.
            val inverseRatio = 1.0 / photo.getPhotoAspectRatio()
            val height = (width.toDouble() * inverseRatio).toInt()
            if (1 <= maxHeight && maxHeight <= height - 1) {
                maxWidth = (maxHeight / inverseRatio).toInt()
                photoView.layoutParams.height = maxHeight
                photoView.layoutParams.width = maxWidth
            } else {
                maxWidth = width
                photoView.layoutParams.height = height
                photoView.layoutParams.width = maxWidth
            }
            val radius = GlideHelper.getPhotoPlaceholderRadius(photoView.context).toInt()
            var builder = glide.asDrawable()
            // When blurred photos are enabled and a thumbnail RequestManager exists, a blurred,
            // rounded load of the size chosen by ListUtils.elementOrNull is set as Glide's
            // thumbnail. Glide shows it until the full image arrives.
            if (photoView.context.isBlurredPhotosEnabled() && GlideHelper.getThumbnailGlide() != null) {
                val thumbnailGlide = GlideHelper.getThumbnailGlide()!!
                val thumbnailSize = ListUtils.elementOrNull(photo.src)
                builder = builder.thumbnail(thumbnailGlide.load(thumbnailSize?.src)
                        .transform(BlurTransformation(1), RoundedCorners(radius)))
            }
            // maxWidth now holds the final box width, so the size picked matches what is displayed
            // rather than the unclamped width.
            val srcPhoto = pickPhotoSize(maxWidth, photo.src)
            builder.load(srcPhoto?.src)
                    .transform(RoundedCorners(radius))
                    .placeholder(SpinnerDrawable(photoView.context))
                    .into(photoView)
            photoView.setOnClickListener { v -> onPhotoClick(weakPhotoListener, myMessage, v) }
        }

        // Outgoing messages up to outReadId and incoming ones up to inReadId get the double check,
        // and all others get the single check. Every branch tints with the selected color.
        val color = statusView.context.getSelectedColor()
        if (myMessage.isOut && myMessage.id <= outReadId) {
            statusView.setImageResource(R.drawable.ic_done_all_24dp)
            statusView.setColorFilter(color)
        } else if (!myMessage.isOut && myMessage.id <= inReadId) {
            statusView.setImageResource(R.drawable.ic_done_all_24dp)
            statusView.setColorFilter(color)
        } else {
            statusView.setImageResource(R.drawable.ic_done_24dp)
            statusView.setColorFilter(color)
        }

        val from = myMessage.from
        val user = from as? User
        // In chats with a User sender, the line starts with the R.string.I text for the current
        // user, or else first and last name, followed by ", ". The formatted time comes next, then
        // " (" plus the short_edit text plus ")" when updateTime is positive, giving "<first>
        // <last>, <time> (<short_edit>)".
        val dateString = ((if (user != null && isChatPeerId(myMessage.peerId)) {
            (if (user.isMe()) {
                statusView.context.getString(R.string.I)
            } else {
                user.first_name + " " + user.last_name
            }) + ", "
        } else "") + AppUtils.formatTime(myMessage.date)) + (if (myMessage.updateTime > 0) {
            val edited = dateView.context.getString(R.string.short_edit)
            " ($edited)"
        } else "")
        dateView.text = dateString
        importantView.visibility = if (myMessage.important) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Both branches set the background so a recycled row loses any earlier selection
        // highlight.
        if (selectedMessagesIds.contains(myMessage.messageId)) {
            rootView.setBackgroundColor(
                    AppUtils.scaleColorAlpha(color, 0.25f))
        } else {
            rootView.setBackgroundColor(0x00000000)
        }
        rootView.setOnClickListener { v -> onMessageClick(weakMessageListener, myMessage, v) }
        rootView.setOnLongClickListener { v -> onMessageLongClick(weakMessageListener, myMessage, v) }
    }
}
