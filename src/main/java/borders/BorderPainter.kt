/*
 * Paints a solid background and a stroked border for a rectangle onto a canvas, optionally with
 * rounded corners. The constructor resolves the corner radii and prepares the stroke paint once
 * from the border. Each public draw call then picks a radius set for the whole box, its left end,
 * its right end or square corners, and passes it to drawBackground. That method fills first and
 * strokes on top, evaluating colors and widths through the resolver and display metrics.
 */
package borders

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.DisplayMetrics
import expressions.ExpressionResolver
import kotlin.math.max
import model.Background
import model.Border
import model.SolidFill
import render.BorderUtils

internal class BorderPainter(displayMetrics: DisplayMetrics, border: Border?, background: Background?, canvas: Canvas, resolver: ExpressionResolver) {
    private val border: Border?
    private val background: Background?
    private val canvas: Canvas
    private val resolver: ExpressionResolver
    private val metrics: DisplayMetrics

    val paint = Paint()
    /**
     * Eight values, an x/y pair per corner in the order Path.addRoundRect expects, starting
     * top-left and going clockwise; null when there is no border.
     */
    val radii: FloatArray?

    init {
        this.metrics = displayMetrics
        this.border = border
        this.background = background
        this.canvas = canvas
        this.resolver = resolver
        this.radii = if (border != null) getCornerRadii(border, displayMetrics, resolver) else null
        // The stroke paint is configured only when a border exists, and its color stays unchanged
        // if the stroke color evaluates to null.
        if (this.radii != null) {
            this.paint.setStyle(Paint.Style.STROKE)
            this.paint.setAntiAlias(true)
            this.paint.setStrokeWidth(
                BorderUtils.strokeWidthPx(
                    border?.stroke,
                    resolver,
                    displayMetrics
                )
            )
            val strokeColor = border?.stroke?.color
            if (strokeColor != null) {
                strokeColor.evaluate(resolver)?.let { this.paint.setColor(it) }
            }
        }
    }

    /**
     * The fill goes first so the border stroke is drawn over it; a fill that is not a SolidFill
     * paints nothing, but the border is still drawn.
     */
    private fun drawBackground(
        radii: FloatArray?, left: Float, top: Float, right: Float,
        bottom: Float
    ) {
        val rect = RectF()
        rect.set(left, top, right, bottom)

        val fill = background?.fill
        if (fill is SolidFill) {
            val p = Paint()
            p.setStyle(Paint.Style.FILL)
            p.setColor(fill.color.evaluate(resolver))
            canvas.drawPath(createRoundedPath(radii, rect), p)
        }
        drawBorder(radii, left, top, right, bottom)
    }

    private fun drawBorder(radii: FloatArray?, left: Float, top: Float, right: Float, bottom: Float) {
        // Without a border or stroke, only the fill, if any, is painted.
        if (border == null || border.stroke == null) return

        val rect = RectF()
        // A stroke is centered on its path, so the rectangle is inset by half its width to keep
        // the line inside the bounds: with a 4px stroke, 0..100 becomes 2..98.
        val halfStrokeWidth = BorderUtils.strokeWidthPx(border.stroke!!, resolver, metrics) / 2
        rect.set(
            max(0f, left + halfStrokeWidth),
            max(0f, top + halfStrokeWidth),
            max(0f, right - halfStrokeWidth),
            max(0f, bottom - halfStrokeWidth)
        )

        // Radii shrink by the same half width to follow the inset edge, for example 10 becomes 8,
        // and never go below zero; the clone leaves the shared radii array unchanged.
        var copy = radii?.clone()
        if (copy != null) {
            for (i in copy.indices) {
                copy[i] = max(0f, radii!![i] - halfStrokeWidth)
            }
        }
        canvas.drawPath(createRoundedPath(copy, rect), paint)
    }

    /**
     * Null radii give a sharp rectangle; otherwise each corner uses its own x/y pair.
     */
    private fun createRoundedPath(radii: FloatArray?, rect: RectF): Path {
        val path = Path()
        path.reset()

        if (radii == null) {
            path.addRect(rect, Path.Direction.CW)
        } else {
            path.addRoundRect(rect, radii, Path.Direction.CW)
        }
        path.close()
        return path
    }

    fun draw(left: Float, top: Float, right: Float, bottom: Float) {
        drawBackground(this.radii, left, top, right, bottom)
    }

    /**
     * Keeps slots 2 to 5, the top-right and bottom-right corners, and squares the left ones, so
     * this piece closes a box begun on an earlier line.
     */
    fun drawRightSide(left: Float, top: Float, right: Float, bottom: Float) {
        val cornerRadii = FloatArray(8)
        if (radii != null) {
            cornerRadii[2] = radii[2]
            cornerRadii[3] = radii[3]
            cornerRadii[4] = radii[4]
            cornerRadii[5] = radii[5]
        }
        drawBackground(cornerRadii, left, top, right, bottom)
    }

    /**
     * An all-zero array gives square corners for pieces in the middle of a box.
     */
    fun drawRect(left: Float, top: Float, right: Float, bottom: Float) {
        drawBackground(FloatArray(8), left, top, right, bottom)
    }

    /**
     * Keeps slots 0, 1, 6 and 7, the top-left and bottom-left corners, so this piece opens a box
     * that continues on later lines.
     */
    fun drawLeftSide(left: Float, top: Float, right: Float, bottom: Float) {
        val cornerRadii = FloatArray(8)
        if (radii != null) {
            cornerRadii[0] = radii[0]
            cornerRadii[1] = radii[1]
            cornerRadii[6] = radii[6]
            cornerRadii[7] = radii[7]
        }
        drawBackground(cornerRadii, left, top, right, bottom)
    }
}
