/*
 * A text view that, in bubble mode and without an exact width, shrinks to its widest wrapped line,
 * capped at maxTextWidth.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.vanniktech.emoji.EmojiTextView
import kotlin.math.ceil

open class BubbleTextView(context: Context, attributes: AttributeSet?, defStyleAttr: Int
) : EmojiTextView(context, attributes, defStyleAttr) {
        var maxTextWidth: Int = 0
        var bubbleMode: Boolean = false

        /**
         * Returns the widest line rounded up, or 0 for single-line text so the caller falls back
         * to maxTextWidth; lines of 120.3 and 200.7 give 201.
         */
        private fun maxLineWidth(layout: android.text.Layout): Int {
            val lines = layout.lineCount
            if (lines < 2) {
                return 0
            }
            var max = 0.0f
            for (i in 0 until lines) {
                max = Math.max(max, layout.getLineWidth(i))
            }

            return ceil(max.toDouble()).toInt()
        }
        /**
         * Declaring no overlapping content lets the framework apply alpha without an offscreen
         * layer.
         */
        override fun hasOverlappingRendering(): Boolean = false
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            if (bubbleMode) {
                val mode = View.MeasureSpec.getMode(widthMeasureSpec)
                if (mode != View.MeasureSpec.EXACTLY) {
                    // shrink the width to the widest line of multi-line text
                    val maxLineWidth = maxLineWidth(layout)
                    // The first measure built the layout read here. With maxTextWidth 300, a
                    // widest line of 201 remeasures at AT_MOST 201, while 0 or any value of 300 or
                    // more uses 300.
                    if (maxLineWidth in 1 until maxTextWidth) {
                        super.onMeasure(View.MeasureSpec.makeMeasureSpec(maxLineWidth, View.MeasureSpec.AT_MOST), heightMeasureSpec)
                    } else {
                        super.onMeasure(View.MeasureSpec.makeMeasureSpec(maxTextWidth, View.MeasureSpec.AT_MOST), heightMeasureSpec)
                    }
                }

            }
        }
}
