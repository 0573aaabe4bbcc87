/*
 * Footer for outgoing messages: a right-aligned, transparent horizontal row holding a date, a
 * status icon and an important marker. bindMessage serves messages that already exist and uses
 * read-id thresholds like the incoming footer. bindPendingMessage serves queued messages and shows
 * either a clock or an error icon. Both paths tint with black in night mode and white otherwise.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.DateUtils

class MessageOutFooterView(
    context: Context
) : LinearLayoutCompat(context) {

    @BindView
    lateinit var mDateView: TextView

    @BindView
    lateinit var mStatusView: ImageView

    @BindView
    lateinit var mImportantView: ImageView

    init {
        initView(context, null, 0)
    }

    /**
     * Init view.
     */
    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.message_out_footer_view, this)
        ButterKnife.bind(this)

        gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        orientation = LinearLayoutCompat.HORIZONTAL

        // 0x0 is a fully transparent ARGB colour.
        setBackgroundColor(0x0)
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Bind outgoing message footer.
     *
     * @param messageDialogReadIn    Dialog in read id.
     * @param messageDialogReadOut   Dialog out read id.
     * @param message                Message
     */
    fun bindMessage(
        uid: Long?,
        messageDialogReadIn: Int,
        messageDialogReadOut: Int,
        message: Message
    ) {
        @ColorInt val primaryColor = if (ThemeUtils.isNightMode(context)) Color.BLACK else Color.WHITE

        // The read thresholds are the same as in MessageInFooterView. For example, an outgoing id
        // 50 with messageDialogReadOut 50 counts as read and gets the double check.
        when {
            message.isOut && message.id <= messageDialogReadOut -> {
                mStatusView.setImageResource(R.drawable.ic_done_all_24dp)
                mStatusView.setColorFilter(primaryColor)
            }
            (message.isOut.not()) && message.id <= messageDialogReadIn -> {
                mStatusView.setImageResource(R.drawable.ic_done_all_24dp)
                mStatusView.setColorFilter(primaryColor)
            }
            else -> {
                mStatusView.setImageResource(R.drawable.ic_done_24dp)
                mStatusView.setColorFilter(primaryColor)
            }
        }

        var date = DateUtils.formatDate(message.date)

        if (message.updateTime > 0) {
            val string = mDateView.context.getString(R.string.short_edit)
            date += " ($string " + DateUtils.formatEditTime(mDateView.context, message.updateTime) + ")"
        }

        mDateView.text = date
        mImportantView.visibility = if (message.important) View.VISIBLE else View.GONE

        // Only outgoing messages recolour the date and marker. For an incoming message these two
        // keep whatever colour they already had.
        if (message.isOut) {
            mImportantView.setColorFilter(primaryColor)
            mDateView.setTextColor(primaryColor)
        }
    }

    /**
     * Bind pending message.
     *
     * @param messageOwnerId   Message owner id.
     * @param pendingMessage   Pending Message.
     */
    fun bindPendingMessage(messageOwnerId: Long?, pendingMessage: PendingMessage) {
        val message = pendingMessage.message

        // When the pending entry has no message, the date and marker are left untouched and only
        // the status icon changes. The date text is the white resource in either mode, while the
        // icon follows the night-mode colour.
        if (message != null) {
            val date = DateUtils.formatDate(message.date)
            mDateView.text = date
            mImportantView.visibility = View.GONE
            mDateView.setTextColor(ContextCompat.getColor(context, R.color.white))
        }

        @ColorInt val iconColor = if (ThemeUtils.isNightMode(context)) Color.BLACK else Color.WHITE

        // isSending shows the clock icon, and any other pending state shows the error icon.
        if (pendingMessage.isSending) {
            mStatusView.setImageResource(R.drawable.outline_access_time_24)
            mStatusView.setColorFilter(iconColor)
        } else {
            mStatusView.setImageResource(R.drawable.outline_error_outline_24)
            mStatusView.setColorFilter(iconColor)
        }
    }
}
