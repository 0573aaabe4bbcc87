/*
 * Styles a date separator row in a chat list, with its text from a DateHeader formatted by
 * AppUtils or from a string the caller passes in. Both paths then read the text and background
 * colours from the current theme. Each method reapplies both colours, so either one leaves the row
 * fully styled on any bind.
 */
package app.chat.holder

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.chat.DateHeader
import app.util.AppUtils

class DateHeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val rootView: View = v
    private val dateView: TextView = v.findViewById(R.id.date)

    fun bind(dateHeader: DateHeader) {
        dateView.text = AppUtils.formatDateLabel(rootView.context, dateHeader.date)
        // The order of this attribute array fixes the indexes read below: 0 is subTextColor
        // (falling back to white) and 1 is cardItemBackgroundColor (falling back to
        // blue_grey_500).
        val typedArrayColors = rootView.context
            .theme
            .obtainStyledAttributes(
                intArrayOf(
                    R.attr.subTextColor,
                    R.attr.cardItemBackgroundColor
                )
            )
        val subTextColor = typedArrayColors.getColor(0, Color.WHITE)
        dateView.setTextColor(subTextColor)
        // The background is tinted in place according to its drawable class; a background of any
        // other type, or no background, keeps its own colour.
        val tbg = dateView.background
        if (tbg is ShapeDrawable) {
            tbg.paint.color = typedArrayColors.getColor(
                1,
                ContextCompat.getColor(rootView.context, R.color.blue_grey_500)
            )
        } else if (tbg is GradientDrawable) {
            tbg.setColor(
                typedArrayColors.getColor(
                    1,
                    ContextCompat.getColor(rootView.context, R.color.blue_grey_500)
                )
            )
        } else if (tbg is ColorDrawable) {
            tbg.color = typedArrayColors.getColor(
                1,
                ContextCompat.getColor(rootView.context, R.color.blue_grey_500)
            )
        }
        // Recycled only after every getColor call, since a TypedArray must not be read once it has
        // been returned.
        typedArrayColors.recycle()
    }

    /**
     * Applies the same styling as bind but shows the text as given, with no date formatting; the
     * text colour fallback here is the white colour resource rather than Color.WHITE.
     */
    fun setDateText(text: String) {
        dateView.context.let {
            dateView.text = text
            val tbg = dateView.background
            val typedArray = dateView.context
                .theme
                .obtainStyledAttributes(
                    intArrayOf(
                        R.attr.subTextColor,
                        R.attr.cardItemBackgroundColor
                    )
                )
            dateView.setTextColor(
                typedArray.getColor(
                    0,
                    ContextCompat.getColor(it, R.color.white)
                )
            )
            if (tbg is ShapeDrawable) {
                tbg.paint.color =
                    typedArray.getColor(1, ContextCompat.getColor(it, R.color.blue_grey_500))
            } else if (tbg is GradientDrawable) {
                tbg.setColor(
                    typedArray.getColor(
                        1,
                        ContextCompat.getColor(it, R.color.blue_grey_500)
                    )
                )
            } else if (tbg is ColorDrawable) {
                tbg.color =
                    typedArray.getColor(1, ContextCompat.getColor(it, R.color.blue_grey_500))
            }
            typedArray.recycle()
        }
    }
}
