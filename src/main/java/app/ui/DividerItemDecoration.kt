/*
 * Draws a horizontal line one dp thick under each visible child of a RecyclerView. The color comes
 * from the theme's dividerLineColor, or gray when that attribute is missing. The paint and
 * thickness are prepared once in init and reused on every draw pass.
 */
package app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import com.alsarex.kontakt.R

class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private var dividerPaint = Paint()
    private var dividerColor = Color.GRAY
    /**
     * Replaced in init by 1dp converted to pixels, so the 1 only holds during construction.
     */
    private var dividerHeight = 1

    init {
        dividerHeight = AppUtils.dpIntToPx(context, 1)
        val array = context.theme.obtainStyledAttributes(intArrayOf(R.attr.dividerLineColor))
        dividerColor = array.getColor(0, dividerColor)
        array.recycle()
        dividerPaint.isAntiAlias = false
        dividerPaint.color = dividerColor
        dividerPaint.style = Paint.Style.FILL
    }

    /**
     * onDraw paints beneath the items, so a child that extends over the strip covers the line.
     */
    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = parent.width - parent.paddingRight.toFloat()
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Each line starts just below the child's bottom margin and spans the parent's width
            // minus its horizontal padding.
            val top = child.bottom + params.bottomMargin
            val bottom = top + dividerHeight
            canvas.drawRect(left, top.toFloat(), right, bottom.toFloat(), dividerPaint)
        }
    }
}
