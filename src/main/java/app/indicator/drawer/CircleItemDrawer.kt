/*
 * Draws circular indicator items onto a canvas, as the circle variant of ItemDrawer. One Paint and
 * one RectF are kept as fields and overwritten on each call.
 */
package app.indicator.drawer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import qe.ItemSize
import qe.StyleParams

class CircleItemDrawer(
        private val params: StyleParams
) : ItemDrawer {

    private val paint = Paint()
    private val rect = RectF()

    /**
     * The radius is half the rect's width, and the height is ignored, so a wide rect gives a
     * circle taller than the rect.
     */
    override fun drawShape(canvas: Canvas, rect: RectF) {
        paint.color = params.indicatorStyle.color

        val centerX = rect.centerX()
        val centerY = rect.centerY()
        val radius = rect.width() / 2

        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    override fun drawItem(
            canvas: Canvas,
            x: Float,
            y: Float,
            itemSize: ItemSize,
            color: Int,
            strokeWidth: Float,
            strokeColor: Int
    ) {
        // Throws ClassCastException if it is given any ItemSize other than the circle size.
        val style = itemSize as ItemSize.CircleItemSize
        paint.color = color

        rect.left = x - style.radius
        rect.top = y - style.radius
        rect.right = x + style.radius
        rect.bottom = y + style.radius

        val centerX = rect.centerX()
        val centerY = rect.centerY()

        // The circle is centred on (x, y) with the size's radius.
        canvas.drawCircle(centerX, centerY, style.radius, paint)
    }
}
