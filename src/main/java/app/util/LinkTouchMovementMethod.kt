package app.util

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView
import app.ui.ClickableColorSpan

class LinkTouchMovementMethod : LinkMovementMethod() {

    private var _selectedSpan: ClickableColorSpan? = null

    /**
     * Looks for a link within a TextView, based on the location of a touch event.
     *
     * @param widget the TextView
     * @param text   the text within the TextView
     * @param event  the touch event
     * @return the ClickableColorSpan link found, if any
     */
    private fun findLinkSpan(
        widget: TextView, text: Spannable,
        event: MotionEvent
    ): ClickableColorSpan? {
        // Converts view coordinates to layout coordinates: a touch at x=50 with left padding 16
        // and no scroll lands at 34.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val layout = widget.layout
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        val colorLink: Array<ClickableColorSpan> =
            text.getSpans(offset, offset, ClickableColorSpan::class.java)
        if (colorLink.isNotEmpty()) {
            val links = colorLink as Array<ClickableColorSpan>
            // check if touch was made on the link and not off after it
            if (isOffsetInSpan(offset, text, links[0])) {
                return links[0]
            }
        }
        return null
    }

    private fun isOffsetInSpan(offset: Int, text: Spannable, span: Any): Boolean {
        return offset >= text.getSpanStart(span) && offset <= text.getSpanEnd(span)
    }

    /**
     * Always reports the event as handled. A press selects the touched span and moving off it
     * drops the selection. On any other action, the event reaches LinkMovementMethod only if a
     * span is still selected.
     */
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            _selectedSpan = findLinkSpan(widget, buffer, event)
            if (_selectedSpan != null) {
                _selectedSpan!!.setSelected(true)
                Selection.setSelection(
                    buffer,
                    buffer.getSpanStart(_selectedSpan),
                    buffer.getSpanEnd(_selectedSpan)
                )
            }
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val currentSpan = findLinkSpan(widget, buffer, event)
            // Once cleared, the span is not reselected if the finger returns to it during the same
            // gesture.
            if (_selectedSpan != null && currentSpan != _selectedSpan) {
                _selectedSpan!!.setSelected(false)
                _selectedSpan = null
                Selection.removeSelection(buffer)
            }
        } else {
            if (_selectedSpan != null) {
                _selectedSpan!!.setSelected(false)
                super.onTouchEvent(widget, buffer, event) // Resolve the link
            }
            _selectedSpan = null
            Selection.removeSelection(buffer)
        }
        return true
    }

}
