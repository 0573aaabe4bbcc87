package app.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import ui.callback.PositionedClickListener

/**
 * [ClickableSpan] with dynamic colors based on background (selection)
 *
 * @param id id passed to the listener on click
 * @param text text passed to the listener on click
 * @param listener listener notified on click
 * @param normalColor color of span in normal
 * @param normalSelectedColor color of span when selected
 * @param normalSelectedBackgroundColor color of span - background when selected
 */
class ClickableColorSpan(
    id: Int,
    text: String?,
    private val listener: PositionedClickListener?,
    private val normalColor: Int,
    private val normalSelectedColor: Int,
    private val normalSelectedBackgroundColor: Int,
) : ClickableSpan() {
    private val id = id
    private val text = text
    private var selected = false

    override fun onClick(v: View) {
        // With a null listener, a click does nothing.
        listener?.onItemClick(v, id, text ?: "")
    }

    override fun updateDrawState(ds: TextPaint) {
        // The base call applies the link colour and underline. Both are replaced below.
        super.updateDrawState(ds)
        // The colours are read on every draw, so setSelected() shows only once the text is
        // redrawn.
        ds.color = if (this.selected) normalSelectedColor else normalColor
        ds.bgColor =
            if (this.selected) normalSelectedBackgroundColor else android.graphics.Color.TRANSPARENT
        /**
         * Remove underline from the span
         *
         */
        ds.isUnderlineText = false
    }

    /**
     * Set span style onto selected state
     *
     * @param selected will be applied the new state
     */
    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}
