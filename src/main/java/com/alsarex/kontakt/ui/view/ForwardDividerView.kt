/*
 * A thin view that draws count vertical bars, each dp2 wide and spaced every dp6, over its full
 * height. onMeasure forces the width to fit exactly those bars. onDraw reads the same count and
 * paint, so setCount and setColor take effect on the next measure and draw pass.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.util.AppUtils
import com.alsarex.kontakt.R

class ForwardDividerView @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val rectF = RectF()
    private var color = 0
    private val paint = Paint()
    private var count = 1
    /**
     * Pixel sizes are computed once at construction: dp6 is the bar step and dp2 is the bar width.
     */
    val dp6 = AppUtils.dpIntToPx(context,6)
    val dp2 = AppUtils.dpIntToPx(context, 2)

    init {
        color = ContextCompat.getColor(context, R.color.blue_300)
        paint.style = Paint.Style.FILL
        paint.color = color
    }

    override fun hasOverlappingRendering(): Boolean = false

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            // Since i starts at 1, the first bar begins at dp6 rather than 0. At density 1 with
            // count 2, bars fill x 6..8 and 12..14.
            for (i in 1..count) {
                rectF.set(i * dp6.toFloat(), 0f, i * dp6.toFloat() + dp2.toFloat(), height.toFloat())
                canvas.drawRect(rectF, paint)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is fixed at dp6 * count + dp2, so it ends at the last bar's right edge (14 px
        // in the example above). The height spec is passed through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(dp6 * count + dp2, MeasureSpec.EXACTLY), heightMeasureSpec)
    }

    fun setColor(color: Int) {
        this.color = color
        paint.style = Paint.Style.FILL
        paint.color = color
    }

    fun setCount(count: Int) {
        this.count = count
    }

    fun getCount(): Int = count
}
