/*
 * A text view for message previews in a dialog list. It fixes its padding, text size, two-line
 * ellipsized layout and theme text color once in init. Callers then pick one of four setters per
 * bind: plain text, whole-text highlight, highlighted index ranges, or a draft-word prefix. The
 * three span setters build a fresh SpannableString on each call, so no spans carry over between
 * calls. When given null, those three setters leave the current text as it is.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import androidx.core.content.ContextCompat
import app.kontakt.extensions.getSelectedColor
import app.util.IntPair
import com.alsarex.kontakt.R
import com.vanniktech.emoji.EmojiTextView

class DialogMessageTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : EmojiTextView(context, attrs) {

    /**
     * The defStyle argument of 0 is passed through but not read by initStyle.
     */
    init {
        initStyle(context, attrs, 0)
    }

    private fun initStyle(context: Context, attributes: AttributeSet, defStyle: Int) {
        // Only horizontal padding is set: padding_semilarge on the left, padding_normal on the
        // right, and none on top or bottom.
        setPadding(resources.getDimension(R.dimen.padding_semilarge).toInt(), 0, resources.getDimension(R.dimen.padding_normal).toInt(), 0)

        // getDimension already returns pixels, so the unit is PX; passing SP here would scale the
        // value a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.view_users_subtitle_text_size))

        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END

        // Index 0 of the typed array maps to dialogTextColor, and grey_700 is used when the theme
        // does not define it.
        val attrs = intArrayOf(R.attr.dialogTextColor)
        val typedArray = context.theme.obtainStyledAttributes(attrs)

        val textColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.grey_700))

        setTextColor(textColor)
        // The TypedArray is recycled only after the color has been read from it.
        typedArray.recycle()
    }

    /**
     * Each pair is used as start (first) and end (second, exclusive) of a span in the selected
     * color; for "hello world" the pair (6, 11) colors "world". Every end must be within s.length,
     * or setSpan throws. An empty list gives uncolored text.
     */
    fun setTextWithRanges(s: String?, ranges: ArrayList<IntPair>) {
        s?.let {
            val spannable = SpannableString(s)
            val selectedColor = context.getSelectedColor()
            ranges.forEach {
                spannable.setSpan(ForegroundColorSpan(selectedColor), it.first, it.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setText(spannable)
        }
    }

    /**
     * Colors the whole string, from 0 to its length, in the selected color; an empty string gets a
     * zero-length span.
     */
    fun setColoredText(s: String?) {
        s?.let {
            val sp = SpannableString(s)
            val selectedColor = context.getSelectedColor()
            sp.setSpan(ForegroundColorSpan(selectedColor), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setText(sp)
        }
    }

    /**
     * Returning false lets alpha be applied directly to the view instead of through an offscreen
     * buffer.
     */
    override fun hasOverlappingRendering(): Boolean = false

    /**
     * Unlike the span setters, null is assigned straight through here instead of being ignored.
     */
    fun setPlainText(s: String?) {
        text = s
    }

    /**
     * Precondition: s starts with the localized draft word and is at least as long, because the
     * span runs from 0 to the draft word's length. The removableColor theme attribute is used,
     * with red_300 as fallback.
     */
    fun setDraftText(s: String?) {
        s?.let {
            val draft = context.getString(R.string.messages_draft_word)
            val sp = SpannableString(s)
            val attrs = intArrayOf(R.attr.removableColor)
            val typedArray = context.theme.obtainStyledAttributes(attrs)

            val color = typedArray.getColor(0, ContextCompat.getColor(context, R.color.red_300))
            // Only the leading draft word is colored
            sp.setSpan(ForegroundColorSpan(color), 0, draft.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            typedArray.recycle()

            setText(sp)
        }
    }
}
