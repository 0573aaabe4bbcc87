/*
 * Draws one border or background spanning a range of lines as separate pieces that share one
 * BorderPainter. The first line runs from lineLeft to the end of its text, with only its left-side
 * corners rounded. Each line strictly between startLine and endLine gets a square box over its own
 * text extent. The last line runs from the start of its text to lineRight, with only its
 * right-side corners rounded.
 */
package borders

import android.graphics.Canvas
import android.text.Layout
import android.view.View
import expressions.ExpressionResolver
import model.Background
import model.Border

class ParagraphBorderDecoration(view: View, resolver: ExpressionResolver) : LineBoundsDecoration() {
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
        // The first line's paragraph direction decides which edge ends the text: the left edge for
        // right-to-left, otherwise the right edge; the same direction picks the last line's
        // starting edge.
        val direction: Int = layout.getParagraphDirection(startLine)
        val rightEdgeOfFirstLine: Int = (if (direction == Layout.DIR_RIGHT_TO_LEFT) layout.getLineLeft(startLine) else layout.getLineRight(startLine)).toInt()
        val bottomBound: Int = getBottomBound(layout, startLine)
        val topBound: Int = getTopBound(layout, startLine)
        val displayMetrics = view.getResources().getDisplayMetrics()
        val helper = BorderPainter(displayMetrics, border, background, canvas, resolver)
        helper.drawLeftSide(
            lineLeft.toFloat(),
            topBound.toFloat(),
            rightEdgeOfFirstLine.toFloat(),
            bottomBound.toFloat()
        )
        var i: Int = startLine + 1
        while (i < endLine) {
            val topBound2: Int = getTopBound(layout, i)
            val bottomBound2: Int = getBottomBound(layout, i)
            helper.drawRect(
                layout.getLineLeft(i).toInt().toFloat(),
                topBound2.toFloat(),
                layout.getLineRight(i).toInt().toFloat(),
                bottomBound2.toFloat()
            )
            i++
        }
        val leftEdgeOfLastLine: Int = (if (direction == Layout.DIR_RIGHT_TO_LEFT) layout.getLineRight(endLine) else layout.getLineLeft(endLine)).toInt()
        val bottomBound3: Int = getBottomBound(layout, endLine)
        helper.drawRightSide(
            leftEdgeOfLastLine.toFloat(),
            getTopBound(layout, endLine).toFloat(),
            lineRight.toFloat(),
            bottomBound3.toFloat()
        )
    }
}
