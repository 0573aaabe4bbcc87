/*
 * Draws a single border or background box over the horizontal span from lineLeft to lineRight,
 * using the vertical bounds of startLine only; endLine is not used.
 */
package borders

import android.graphics.Canvas
import android.text.Layout
import android.view.View
import expressions.ExpressionResolver
import kotlin.math.max
import kotlin.math.min
import model.Background
import model.Border

class TextBorderDecoration(view: View, resolver: ExpressionResolver) : LineBoundsDecoration() {
    private val view: View
    private val resolver: ExpressionResolver

    init {
        this.view = view
        this.resolver = resolver
    }

    public override fun drawDecoration(
        canvas: Canvas, layout: Layout, startLine: Int, endLine: Int,
        lineLeft: Int, lineRight: Int, border: Border?, background: Background?
    ) {
        val topBound: Int = getTopBound(layout, startLine)
        val bottomBound: Int = getBottomBound(layout, startLine)
        // Ordering the edges keeps the box valid when lineLeft is greater than lineRight, so 120
        // and 40 give left 40 and right 120.
        val left: Float = min(lineLeft, lineRight).toFloat()
        val right: Float = max(lineLeft, lineRight).toFloat()
        val displayMetrics = view.getResources().getDisplayMetrics()
        val helper = BorderPainter(displayMetrics, border, background, canvas, resolver)
        helper.draw(left, topBound.toFloat(), right, bottomBound.toFloat())
    }
}
