/*
 * Keeps paint state for a drawable, namely alpha, colour filter and a progress value, and reports
 * a fixed padding of 10 on every side. Changing `progress` requests a redraw only when the value
 * really changes. Opacity comes from the paint's current colour through `ColorPalette`.
 */
package app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import app.util.ColorPalette

open class BorderDrawable : Drawable() {

    /**
     * Assigning the value it already holds does not call `invalidateSelf`, which avoids needless
     * redraws.
     */
    var progress: Int = 0
        set(value) {
            if (field != value) {
                field = value
                invalidateSelf()
            }
        }

    private val bounds: RectF = RectF()
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path: Path = Path()

    private var startColor: Int = Int.MIN_VALUE
    val shadowColor = -2147450625

    private val padding = 10
    private val radius = 20

    override fun draw(canvas: Canvas) {
    }

    override fun getOpacity() = ColorPalette.getOpacity(paint.color)

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
    }

    /**
     * Fills all four sides with `padding` and returns true because that value is non-zero.
     */
    override fun getPadding(padding: Rect): Boolean {
        padding.set(this.padding, this.padding, this.padding, this.padding)
        return this.padding != 0
    }
}
