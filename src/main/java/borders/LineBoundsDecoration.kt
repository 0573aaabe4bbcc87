package borders

import android.graphics.Canvas
import android.text.Layout
import model.Background
import model.Border

abstract class LineBoundsDecoration {
    /**
     * The height includes any extra line spacing.
     */
    private fun getLineHeight(layout: Layout, line: Int): Int {
        return layout.getLineTop(line + 1) - layout.getLineTop(line)
    }

    /**
     * Returns the bottom of [line] without the extra line spacing; the last line keeps its
     * measured bottom.
     */
    private fun getSpacedLineBottom(layout: Layout, line: Int): Int {
        val isLastLine = (line == layout.getLineCount() - 1)
        val measuredBottom = layout.getLineBottom(line)
        val spacingAddPx = layout.getSpacingAdd()
        val spacingMultiplier = layout.getSpacingMultiplier()
        val spacingSubtraction: Float
        // Layout stretches a line to h = base * multiplier + add, so base = (h - add) / multiplier
        // and the extra is h - base. For example, h 30, add 6 and multiplier 1.2 give base 20, so
        // the bottom moves up 10.
        if (spacingAddPx != 0f || spacingMultiplier != 1f) {
            if (!isLastLine) {
                if (spacingMultiplier != 1f) {
                    val lineHeight = getLineHeight(layout, line).toFloat()
                    spacingSubtraction = lineHeight - ((lineHeight - spacingAddPx) / spacingMultiplier)
                } else {
                    spacingSubtraction = spacingAddPx
                }
                // The float result is truncated toward zero.
                return (measuredBottom - spacingSubtraction).toInt()
            }
        }
        return measuredBottom
    }

    /**
     * Padding is taken off only the outer edges: the bottom of the last line and the top of the
     * first.
     */
    protected fun getBottomBound(layout: Layout, line: Int): Int {
        val lineBottom = getSpacedLineBottom(layout, line)
        // Check whether the line is the last line.
        if (line == layout.getLineCount() - 1) {
            // Reduce the bottom bound of the last line by the bottom padding.
            return lineBottom - layout.getBottomPadding()
        }
        return lineBottom
    }

    protected fun getTopBound(layout: Layout, line: Int): Int {
        var topBound = layout.getLineTop(line)
        // Check whether the line is the first line.
        if (line == 0) {
            // Reduce the top bound of the first line by the top padding.
            return topBound - layout.getTopPadding()
        }
        return topBound
    }

    abstract fun drawDecoration(
        canvas: Canvas,
        layout: Layout,
        startLine: Int,
        endLine: Int,
        lineLeft: Int,
        lineRight: Int,
        border: Border?,
        background: Background?
    )
}
