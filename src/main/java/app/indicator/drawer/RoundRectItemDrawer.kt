/*
 * Draws rounded-rectangle indicator items, as the rectangle variant of ItemDrawer. It fills first
 * and then, if enabled, strokes the same rect, so the outline sits on top.
 */
package app.indicator.drawer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import qe.IndicatorStyle
import qe.ItemSize
import qe.StyleParams

class RoundRectItemDrawer(
        private val params: StyleParams
) : ItemDrawer {

    private val fillPaint = Paint()
    private val strokePaint = Paint().apply {
        // In STROKE mode this paint draws only the outline, not a fill.
        style = Paint.Style.STROKE
    }
    private val rect = RectF()

    override fun drawShape(canvas: Canvas, rect: RectF) {
        // Fails with ClassCastException unless the style is RoundRectStyle, which is the only
        // style createDrawer pairs with this class.
        val style = params.indicatorStyle as IndicatorStyle.RoundRectStyle
        val itemSize = style.itemSize

        fillPaint.color = params.indicatorStyle.color
        canvas.drawRoundRect(rect, itemSize.cornerRadius, itemSize.cornerRadius, fillPaint)

        // The outline is drawn only when both the colour and the width are non-zero.
        if (style.strokeColor != 0 && style.strokeWidth != 0f) {
            strokePaint.color = style.strokeColor
            strokePaint.strokeWidth = style.strokeWidth
            canvas.drawRoundRect(rect, itemSize.cornerRadius, itemSize.cornerRadius, strokePaint)
        }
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
        // Here the size, colour and stroke come from the arguments, not from params.
        val style = itemSize as ItemSize.RoundRectItemSize
        fillPaint.color = color

        // The rect is centred on (x, y). For example, width 20 and height 8 at (50, 10) gives the
        // rect 40..60 by 6..14.
        rect.left = x - (style.itemWidth / 2f)
        rect.top = y - (style.itemHeight / 2f)
        rect.right = x + (style.itemWidth / 2f)
        rect.bottom = y + (style.itemHeight / 2f)

        canvas.drawRoundRect(rect, style.cornerRadius, style.cornerRadius, fillPaint)

        if (strokeColor != 0 && strokeWidth != 0f) {
            strokePaint.color = strokeColor
            strokePaint.strokeWidth = strokeWidth
            canvas.drawRoundRect(rect, style.cornerRadius, style.cornerRadius, strokePaint)
        }
    }
}
