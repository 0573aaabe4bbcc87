/*
 * Draws one text label centred in the drawable's bounds, delegating measuring and painting to a
 * TextLabel built from the same slider text style. setText forwards the text and invalidates so
 * the host redraws. Alpha and colour filters are ignored, and opacity is always reported as
 * translucent.
 */
package app.slider.label

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.yandex.div.internal.widget.slider.SliderTextStyle
import kotlin.math.abs

internal class TextDrawable(private val textStyle: SliderTextStyle) : Drawable() {

    private var label: TextLabel = TextLabel(textStyle)
    private val bounds = RectF()

    fun setText(text: String) {
        label.setText(text)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // Bounds are copied on each draw, and getIntrinsicWidth reads this copy.
        bounds.set(getBounds())
        label.draw(canvas, bounds.centerX(), bounds.centerY())
    }

    override fun setAlpha(p0: Int) {
        // do nothing
    }

    override fun setColorFilter(p0: ColorFilter?) {
        // do nothing
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicHeight(): Int {
        // Example: a font size of 12 with offsetY -4 gives 12 + 4 = 16.
        return (textStyle.fontSize + abs(textStyle.offsetY)).toInt()
    }

    override fun getIntrinsicWidth(): Int {
        // Uses the bounds copied at the last draw, not the text width, so before the first draw
        // this is just |offsetX|.
        return (bounds.width() + abs(textStyle.offsetX)).toInt()
    }
}
