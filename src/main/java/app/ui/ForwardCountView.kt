/*
 * A text label for a stack of forwarded messages. It draws one thin vertical bar per nesting level
 * to the left of its text. bind sets the bar count and widens the left padding so the text clears
 * the bars. It also sets one colour for both the bars and the text, and routes clicks to a
 * MessageClickListener held weakly. dispatchDraw paints the bars over the normal text rendering,
 * using the shared paint and rect.
 */
package app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isDarkTextColor
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import java.lang.ref.WeakReference
import ui.callback.MessageClickListener

class ForwardCountView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val barWidth: Int
    private val gap: Int
    private val padding: Int

    private var color: Int = ContextCompat.getColor(context, R.color.blue_300)
    private var paint = Paint()
    private val rect = RectF()
    var count = 1

    init {
        barWidth = AppUtils.dpIntToPx(context, 6)
        gap = AppUtils.dpIntToPx(context, 2)
        padding = resources.getDimensionPixelSize(R.dimen.padding_normal)

        paint.style = Paint.Style.FILL
        paint.color = color
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.forward_text_size))

        setText(R.string.messages_forward_more)
    }

    /**
     * Each bar spans from i*barWidth to i*barWidth+gap at full height. Example at density 1 with
     * count 3: bars at x 6..8, 12..14 and 18..20.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        for (i in 1..count) {
            val left: Float = (i * barWidth).toFloat()
            val right: Float = (i * barWidth + gap).toFloat()
            val top = 0f
            val bottom = height.toFloat()
            rect.set(left, top, right, bottom)
            canvas.drawRect(rect, paint)
        }
    }

    /**
     * Returning false lets the framework skip an offscreen buffer when drawing this view with
     * alpha.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Updates the paint used by dispatchDraw; the view is not invalidated here.
     */
    fun setColor(color: Int) {
        this.color = color

        paint.style = Paint.Style.FILL
        paint.color = color
    }

    fun bind(
            fwdMessage: Message,
            isDark: Boolean,
            barCount: Int, listener:
            WeakReference<MessageClickListener>?
    ) {
        count = barCount
        val barsWidth = barWidth * barCount
        // The left padding is the bar area plus two gaps plus normal padding. Example: 3 bars at 6
        // px, with a gap of 2 and padding of 16, give 18+2+2+16 = 38.
        setPadding(barsWidth + gap + gap + padding, padding, padding, padding)
        val textColor = when {
            isDark && isDarkTextColor(context) -> Color.BLACK
            isDark -> Color.WHITE
            else -> context.getSelectedColor()
        }
        setColor(textColor)
        setTextColor(textColor)
        setOnClickListener { v -> onBarClick(listener, fwdMessage, v) }
    }

    private fun onBarClick(
            reference: WeakReference<MessageClickListener>?,
            fwdMessage: Message,
            v: View,
    ) {
        reference?.get()?.onMessageClick(v, fwdMessage)
    }

}
