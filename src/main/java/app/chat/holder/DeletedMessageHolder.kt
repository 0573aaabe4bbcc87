/*
 * Shows a deleted-message notice whose trailing restore phrase is a tappable colored link.
 * bindDeletedMessage builds "<deleted text>. <restore text>" and resolves link colors from the
 * colored-links setting or the theme. It then puts a ClickableColorSpan carrying the message id
 * and onLink over only the restore part.
 */
package app.chat.holder

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isColoredLinksEnabled
import app.ui.ClickableColorSpan
import app.util.AppUtils
import app.util.LinkTouchMovementMethod
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.R
import ui.callback.PositionedClickListener

class DeletedMessageHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val rootView = v
    private val textView: TextView = rootView.findViewById(R.id.text)

    fun bindDeletedMessage(myMessage: Message, onLink: PositionedClickListener?) {
        textView.isClickable = true
        textView.isFocusable = true
        // restoreTextPos marks where the restore phrase begins; because the phrase is appended
        // last, the span runs from there to the end of the string.
        var finalString = "${this.rootView.context.getString(com.alsarex.kontakt.R.string.message_successfully_deleted)}. "
        val restoreTextPos = finalString.length
        finalString += rootView.context.getString(com.alsarex.kontakt.R.string.message_restore)
        val linkTextLength = finalString.length

        val array = rootView.context.theme.obtainStyledAttributes(
                intArrayOf(com.alsarex.kontakt.R.attr.highlightLinkColor,
                        com.alsarex.kontakt.R.attr.highlightLinkPressedColor,
                        com.alsarex.kontakt.R.attr.highlightLinkPressedBackgroundColor))
        // With colored links on, the selected color is used for both normal and pressed text, and
        // at alpha scaled by 0.5 for the pressed background. Otherwise the three theme attributes
        // are read, with blue fallbacks.
        val linkColor = if (rootView.context.isColoredLinksEnabled()) {
            rootView.context.getSelectedColor()
        } else {
            array.getColor(0, ContextCompat.getColor(this.rootView.context, com.alsarex.kontakt.R.color.blue_500))
        }
        val linkPressedColor = if (rootView.context.isColoredLinksEnabled()) {
            linkColor
        } else {
            array.getColor(1, ContextCompat.getColor(this.rootView.context, com.alsarex.kontakt.R.color.blue_500))
        }
        val linkPressedBackgroundColor = if (rootView.context.isColoredLinksEnabled()) {
            AppUtils.scaleColorAlpha(linkColor, 0.5F)
        } else {
            array.getColor(2, ContextCompat.getColor(this.rootView.context, com.alsarex.kontakt.R.color.blue_50))
        }
        // Recycled only after all three reads, since a recycled TypedArray must not be read again.
        array.recycle()

        val spannableString = SpannableString(finalString)
        spannableString.setSpan(
                ClickableColorSpan(myMessage.getId(), "Message", onLink, linkColor,
                        linkPressedColor, linkPressedBackgroundColor),
                restoreTextPos, linkTextLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = spannableString
        // A TextView routes taps to clickable spans only through a movement method; the
        // transparent highlight keeps the default selection color from drawing over the span.
        textView.movementMethod = LinkTouchMovementMethod()
        textView.highlightColor = Color.TRANSPARENT
    }
}
