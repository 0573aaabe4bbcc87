/*
 * Shows a group's profile header: its name, a type label, a subscribe/join button and an optional
 * message row. bind reads the Group and themed button colors, then picks the button's colors and
 * text through an ordered chain of checks. That chain tests membership first, then member_status,
 * then is_closed and type. Every bind also shows or hides the message row and resets the click
 * listeners. Clicks are forwarded to a Listener held by a WeakReference, which is read at click
 * time, so it can be set before or after bind.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import java.lang.ref.WeakReference

class GroupProfileView @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * onSubscribe receives the subscribe button. onMessage is fired by any of three views in the
     * message area.
     */
    interface Listener {
        fun onSubscribe(v: View)

        fun onMessage(v: View)
    }

    private val subscribeButton: Button
    private val nameView: TextView
    private val typeView: TextView
    private val sendMessageButton: ImageView
    private val messageView: TextView
    private val messageLayout: View
    private var group: Group? = null

    /**
     * Weakly held, so the view does not keep the listener alive; a null or collected listener
     * makes clicks do nothing.
     */
    var listener: WeakReference<Listener>? = null

    init {
        inflate(context, R.layout.view_group_profile, this)

        subscribeButton = findViewById(R.id.subscribe)
        nameView = findViewById(R.id.groupName)
        typeView = findViewById(R.id.groupType)

        sendMessageButton = findViewById(R.id.groupSendMessage)
        messageView = findViewById(R.id.message)
        messageLayout = findViewById(R.id.send_layout)

        orientation = VERTICAL

        // The send icon and the message text share the selected color, which is applied once at
        // inflation rather than on each bind.
        val selectedColor = context.getSelectedColor()

        sendMessageButton.setColorFilter(selectedColor)

        messageView.setTextColor(selectedColor)

    }

    fun bind(group: Group?) {
        this.group = group
        // With a null group, only the stored reference changes; the views keep whatever the last
        // non-null bind set.
        if (group == null) return

        nameView.text = group.name

        // Types 0, 1 and 2 map to the group, page and event labels; any other value clears the
        // label.
        when (group.type) {
            0 -> typeView.text = context.getString(R.string.group_type_group)
            1 -> typeView.text = context.getString(R.string.group_type_page)
            2 -> typeView.text = context.getString(R.string.group_type_event)
            else -> typeView.text = ""
        }

        // Indexes follow the array order: 0 to 2 are background colors and 3 to 5 are text colors,
        // each with a fallback color when the theme lacks the attribute.
        val attrs = intArrayOf(R.attr.buttonActionColor, R.attr.buttonInfoColor, R.attr.buttonPositiveColor, R.attr.buttonActionTextColor, R.attr.buttonInfoTextColor, R.attr.buttonPositiveTextColor)
        val typedArray = context.theme.obtainStyledAttributes(attrs)

        val backgroundActionColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.blue_300))
        val backgroundInfoColor = typedArray.getColor(1, ContextCompat.getColor(context, R.color.grey_400))
        val backgroundPositiveColor = typedArray.getColor(2, ContextCompat.getColor(context, R.color.green_300))
        typedArray.getColor(3, ContextCompat.getColor(context, R.color.white))
        val infoTextColor = typedArray.getColor(4, ContextCompat.getColor(context, R.color.grey_400))
        val positiveTextColor = typedArray.getColor(5, ContextCompat.getColor(context, R.color.white))

        typedArray.recycle()

        val subscribeText: String

        // Membership is checked first, so a member always gets info colors. Types 1 and 2 show
        // "subscribed" and every other type shows "joined", whatever member_status or is_closed
        // hold.
        if (group.is_member && group.type == 1) {
            subscribeButton.setBackgroundColor(backgroundInfoColor)
            subscribeButton.setTextColor(infoTextColor)
            subscribeText = context.getString(R.string.group_you_subscribed)
        } else if (group.is_member && group.type == 2) {
            subscribeButton.setBackgroundColor(backgroundInfoColor)
            subscribeButton.setTextColor(infoTextColor)
            subscribeText = context.getString(R.string.group_you_subscribed)
        } else if (group.is_member && group.type == 0) {
            subscribeButton.setBackgroundColor(backgroundInfoColor)
            subscribeButton.setTextColor(infoTextColor)
            subscribeText = context.getString(R.string.group_you_joined)
        } else if (group.is_member) {
            subscribeButton.setBackgroundColor(backgroundInfoColor)
            subscribeButton.setTextColor(infoTextColor)
            subscribeText = context.getString(R.string.group_you_joined)
        } else {
            // For non-members, member_status 4 shows "requested" in info colors and member_status
            // 5 shows "invited" in positive colors. Both of these take priority over is_closed.
            if (group.member_status == 4) {
                subscribeButton.setBackgroundColor(backgroundInfoColor)
                subscribeButton.setTextColor(infoTextColor)
                subscribeText = context.getString(R.string.group_requested)
            } else {
                if (group.member_status == 5) {
                    subscribeButton.setBackgroundColor(backgroundPositiveColor)
                    subscribeButton.setTextColor(positiveTextColor)
                    subscribeText = context.getString(R.string.group_you_invited)
                } else {
                    // From here on, every outcome uses positive colors. When is_closed is 1 or 2,
                    // every type shows "request".
                    if ((group.is_closed == 1 || group.is_closed == 2) &&
                            group.type == 1) {
                        subscribeButton.setBackgroundColor(backgroundPositiveColor)
                        subscribeButton.setTextColor(positiveTextColor)
                        subscribeText = context.getString(R.string.group_request)
                    } else if ((group.is_closed == 1 || group.is_closed == 2) &&
                            group.type == 2) {
                        subscribeButton.setBackgroundColor(backgroundPositiveColor)
                        subscribeButton.setTextColor(positiveTextColor)
                        subscribeText = context.getString(R.string.group_request)
                    } else if ((group.is_closed == 1 || group.is_closed == 2) &&
                            group.type == 0) {
                        subscribeButton.setBackgroundColor(backgroundPositiveColor)
                        subscribeButton.setTextColor(positiveTextColor)
                        subscribeText = context.getString(R.string.group_request)
                    } else {
                        if (group.is_closed == 1 || group.is_closed == 2) {
                            subscribeButton.setBackgroundColor(backgroundPositiveColor)
                            subscribeButton.setTextColor(positiveTextColor)
                            subscribeText = context.getString(R.string.group_request)
                        } else if (group.is_closed == 0 &&
                                group.type == 1) {
                            subscribeButton.setBackgroundColor(backgroundPositiveColor)
                            subscribeButton.setTextColor(positiveTextColor)
                            subscribeText = context.getString(R.string.group_subscribe)
                        } else if (group.is_closed == 0 &&
                                group.type == 2) {
                            subscribeButton.setBackgroundColor(backgroundPositiveColor)
                            subscribeButton.setTextColor(positiveTextColor)
                            subscribeText = context.getString(R.string.group_subscribe)
                        } else if (group.is_closed == 0 &&
                                group.type == 0) {
                            subscribeButton.setBackgroundColor(backgroundPositiveColor)
                            subscribeButton.setTextColor(positiveTextColor)
                            subscribeText = context.getString(R.string.group_join)
                        } else {
                            // This branch is reached when is_closed is outside 0..2, or when it is
                            // 0 with an unknown type. Known types follow the same subscribe/join
                            // rule as above.
                            if (group.type == 1) {
                                subscribeButton.setBackgroundColor(backgroundPositiveColor)
                                subscribeButton.setTextColor(positiveTextColor)
                                subscribeText = context.getString(R.string.group_subscribe)
                            } else if (group.type == 2) {
                                subscribeButton.setBackgroundColor(backgroundPositiveColor)
                                subscribeButton.setTextColor(positiveTextColor)
                                subscribeText = context.getString(R.string.group_subscribe)
                            } else if (group.type == 0) {
                                subscribeButton.setBackgroundColor(backgroundPositiveColor)
                                subscribeButton.setTextColor(positiveTextColor)
                                subscribeText = context.getString(R.string.group_join)
                            } else {
                                subscribeButton.setBackgroundColor(backgroundPositiveColor)
                                subscribeButton.setTextColor(positiveTextColor)
                                // Trace: is_closed 0 with type 3 lands here, and since is_closed
                                // is not 1, the button shows "request".
                                subscribeText = if (group.is_closed == 1) {
                                    context.getString(R.string.group_subscribe)
                                } else {
                                    context.getString(R.string.group_request)
                                }
                            }
                        }
                    }
                }
            }
        }

        subscribeButton.text = subscribeText

        subscribeButton.setOnClickListener { onSubscribeClick(it) }

        // The message row is visible only when can_message is true and is_messages_blocked is
        // false.
        messageLayout.visibility = if (!group.can_message) View.GONE else
            if (group.is_messages_blocked) View.GONE else View.VISIBLE

        // The row, the send icon and the message text all call onMessage, each passing the view
        // that was tapped.
        messageLayout.setOnClickListener { onMessageClick(it) }
        sendMessageButton.setOnClickListener { onSendMessageClick(it) }
        messageView.setOnClickListener { onMessageLayoutClick(it) }
    }

    private fun onSubscribeClick(view: View) {
        listener?.get()?.onSubscribe(view)
    }

    private fun onMessageClick(view: View) {
        listener?.get()?.onMessage(view)
    }

    private fun onSendMessageClick(view: View) {
        listener?.get()?.onMessage(view)
    }

    private fun onMessageLayoutClick(view: View) {
        listener?.get()?.onMessage(view)
    }
}
