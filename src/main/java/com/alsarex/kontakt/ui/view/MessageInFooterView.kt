/*
 * Footer for an incoming message: a left-aligned horizontal row holding a date, a read-status icon
 * and an important marker. Construction inflates the layout and binds the fields. bindMessage
 * chooses the status icon from the dialog's read ids, builds the date text with an optional edit
 * time, and shows or hides the marker. Every icon is tinted with the theme text colour.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.DateUtils

/**
 * Incoming message footer.
 */
class MessageInFooterView(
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
     * Init incoming message footer.
     *
     * @param context        Context.
     * @param attrs          AttributeSet.
     * @param defStyleAttr   Def Style.
     */
    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        View.inflate(context, R.layout.message_in_footer_view, this)
        ButterKnife.bind(this)
        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        orientation = LinearLayoutCompat.HORIZONTAL
    }

    /**
     * Returning false lets the framework apply alpha by drawing the children directly, without an
     * offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Bind incoming message footer.
     *
     * @param messageDialogReadIn    Dialog in read id.
     * @param messageDialogReadOut   Dialog out read id.
     * @param message                Message.
     */
    fun bindMessage(uid: Long?, messageDialogReadIn: Int, messageDialogReadOut: Int, message: Message) {

        val primaryColor = ThemeUtils.getThemeTextColor(context)

        // A message counts as read when its id is at or below the read id for its direction. For
        // example, an incoming id 120 with messageDialogReadIn 118 gets the single check, and with
        // 125 it gets the double check.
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
            val string = mDateView.context
                .getString(R.string.short_edit)

            date += " (" + string + " " +
                    DateUtils.formatEditTime(mDateView.context, message.updateTime) +
                ")"
        }

        mDateView.text = date
        // GONE removes the marker's space, so the row does not keep a gap.
        mImportantView.visibility = if (message.important) View.VISIBLE else View.GONE
    }
}
