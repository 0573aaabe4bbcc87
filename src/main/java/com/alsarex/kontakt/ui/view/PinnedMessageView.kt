/*
 * Shows one pinned message as a header row with avatar, sender name, elapsed time, a one-line
 * summary and an overflow menu. Views are looked up once in init after the layout is inflated.
 * bind fills them from a PinnedMessage and then calls bindListeners. bindListeners wires the
 * avatar and name to the sender's profile or group, and wires the row and overflow button to the
 * action listener. Open, unpin and hide requests go to that listener, and while it is null those
 * taps are dropped.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.kontakt.extensions.getPinnedAttachmentsSummary
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.pluralize
import app.util.AppUtils
import app.util.GlideHelper

import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.PinnedMessage
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiOwner

class PinnedMessageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Implemented by the host; every callback receives the message passed to the most recent bind.
     */
    interface OnPinnedMessageActionListener {
        fun openMessage(message: PinnedMessage)
        fun unpinMessage(message: PinnedMessage)
        fun hideMessage(message: PinnedMessage)
    }

    private val pinIcon: ImageView
    private val avatarView: ImageView
    private val nameView: TextView
    private val dateView: TextView
    private val textView: TextView
    private val moreButton: ImageView

    /**
     * The click lambdas read this property at tap time, so it can be set or replaced after bind
     * has run.
     */
    var onPinnedMessageActionListener: OnPinnedMessageActionListener? = null

    init {
        View.inflate(context, R.layout.pinned_message_view, this)
        pinIcon = findViewById(R.id.pin)
        avatarView = findViewById(R.id.avatar)
        nameView = findViewById(R.id.name)
        dateView = findViewById(R.id.date)
        textView = findViewById(R.id.text)
        moreButton = findViewById(R.id.more)

        setPadding(0, resources.getDimension(R.dimen.padding_small).toInt(),
            0, resources.getDimension(R.dimen.padding_small).toInt())

        // The background comes from the theme attribute pinnedMessageBackgroundColor and falls
        // back to blue_200 when the theme leaves it undefined. The TypedArray is recycled once the
        // colour has been read.
        val a = context.theme.obtainStyledAttributes(intArrayOf(R.attr.pinnedMessageBackgroundColor))
        setBackgroundColor(a.getColor(0, ContextCompat.getColor(context, R.color.blue_200)))
        a.recycle()

        // The pin icon, overflow icon, name and date all share the selected accent colour.
        val color = context.getSelectedColor()
        pinIcon.setColorFilter(color)
        moreButton.setColorFilter(color)
        nameView.setTextColor(color)
        dateView.setTextColor(color)
    }

    /**
     * If owner is neither a User nor a Group, the avatar and name taps do nothing. Each bind
     * replaces every listener, so the lambdas capture only the current message and owner.
     */
    private fun bindListeners(message: PinnedMessage, owner: VKApiOwner?) {
        avatarView.setOnClickListener {
            when (owner) {
                is User -> context.openUserProfile(owner)
                is Group -> context.openGroup(owner)
            }
        }
        nameView.setOnClickListener {
            when (owner) {
                is User -> context.openUserProfile(owner)
                is Group -> context.openGroup(owner)
            }
        }
        // The row's own listener opens the message. The avatar, name and overflow button have
        // their own click listeners and handle taps on themselves.
        setClickable(true)
        setFocusable(true)
        setOnClickListener { onPinnedMessageActionListener?.openMessage(message) }
        moreButton.setOnClickListener { showMoreMenu(it, message) }
    }

    private fun showMoreMenu(view: View, message: PinnedMessage) {
        // Wrapping the context applies the FullPopupMenu style to this popup only, not to the rest
        // of the view.
        val popupMenu = PopupMenu(ContextThemeWrapper(view.context, R.style.FullPopupMenu), view)
        popupMenu.inflate(R.menu.pinned_more_menu)
        // Every item returns true, including unknown ids, so the click always counts as handled.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.more_open -> { onPinnedMessageActionListener?.openMessage(message); true }
                R.id.more_unpin -> { onPinnedMessageActionListener?.unpinMessage(message); true }
                R.id.more_hide -> { onPinnedMessageActionListener?.hideMessage(message); true }
                else -> true
            }
        }
        popupMenu.show()
    }

    fun bind(message: PinnedMessage, glide: RequestManager) {
        // The date is shown relative to now, not as an absolute time.
        val timeElapsed: String = AppUtils.formatElapsed(message.date)
        val owner = message.from
        var name: String? = null
        var photoUrl: String? = null
        // For any other owner type, name and photoUrl stay null: the avatar loader receives null
        // and the name is shown empty.
        if (owner is User) {
            name = owner.fullName()
            photoUrl = owner.smallPhoto
        } else if (owner is Group) {
            name = owner.name
            photoUrl = owner.smallPhoto
        }
        GlideHelper.loadAvatar(context, glide, photoUrl, avatarView)
        nameView.text = name ?: ""
        dateView.text = timeElapsed
        var text: String = ""
        // The summary follows a fixed priority: attachments, then forwarded messages, then
        // location, then text. Only the first matching case is shown, so a message with both
        // attachments and text shows just the attachment summary.
        if (message.attachments.size > 0) {
            // Falls back to the generic attachment label when no summary can be built.
            text = message.getPinnedAttachmentsSummary(context)
                ?: context.getString(R.string.dialogs_attachment)
        } else if (message.fwd_messages.size > 0) {
            val size: Int = message.fwd_messages.size
            val subText = context.resources.getStringArray(R.array.number_fwd_msg)
            // With 3 forwarded messages the text is "3 " followed by the plural form that
            // pluralize picks from number_fwd_msg, lowercased.
            text = "$size ${size.pluralize(subText).lowercase()}"
        } else if (message.geo != null) {
            val geo: String = context.getString(R.string.messages_geo)
            // A location without a place title still shows the geo label, followed by ": " and
            // nothing after it.
            val place: String = message.geo?.place?.title ?: ""
            text = "$geo: $place"
        } else if (message.text.isNullOrEmpty()) {
            // Used when nothing else applies and the text is null or empty.
            text = context.getString(R.string.dialogs_another)
        } else {
            text = "${message.text}"
        }
        textView.text = text
        // Listeners are bound last, after every view holds the new message's data.
        bindListeners(message, owner)
    }
}
