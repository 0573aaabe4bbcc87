/*
 * Lets a TextView react only to ClickableSpan links. A touch down highlights the link under the
 * finger by selecting its range, and a touch up runs its onClick. A touch that lands off any link
 * clears the selection and falls back to the base movement handling. One shared instance is
 * created lazily through the companion.
 */
package app.util

import android.text.Selection
import android.text.Spannable
import android.text.method.BaseMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * MovementMethod allowing only clickable links to be focusable.
 * It also doesn't allow selecting arbitrary text, only links can be focusable.
 */
class ClickableLinkMovementMethod : BaseMovementMethod() {

    override fun canSelectArbitrarily(): Boolean = false

    override fun initialize(widget: TextView, text: Spannable) {
        Selection.removeSelection(text)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            val x = event.x.toInt()
            val y = event.y.toInt()

            // Turns the touch point into layout coordinates, e.g. x 50 with left padding 10 and
            // scrollX 0 gives 40.
            val xTrimmed = x - widget.totalPaddingLeft
            val yTrimmed = y - widget.totalPaddingTop

            val xOffset = xTrimmed + widget.scrollX
            val yOffset = yTrimmed + widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(yOffset)
            val off = layout.getOffsetForHorizontal(line, xOffset.toFloat())

            // Every ClickableSpan covering the offset is returned, and only the first one is used.
            val spans = buffer.getSpans(off, off, ClickableSpan::class.java)
            if (spans.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    spans[0].onClick(widget)
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]))
                }
                // Consuming the event keeps the base method from acting on a link touch.
                return true
            } else {
                Selection.removeSelection(buffer)
            }
        }

        // Moves, cancels and touches outside links fall through to here.
        return super.onTouchEvent(widget, buffer, event)
    }

    companion object {
        private var sInstance: ClickableLinkMovementMethod? = null

        val instance: ClickableLinkMovementMethod?
            get() {
                if (sInstance == null) {
                    sInstance = ClickableLinkMovementMethod()
                }
                return sInstance
            }
    }
}
