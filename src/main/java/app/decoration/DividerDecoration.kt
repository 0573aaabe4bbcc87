/*
 * Adds a divider below each list item. getItemOffsets reserves the drawable's intrinsic height
 * under every child, and onDraw paints the drawable in that gap across the list's width minus its
 * padding. When the drawable cannot be loaded, no space is reserved and nothing is drawn.
 */
package app.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R

class DividerDecoration(context: Context, @DrawableRes drawableRes: Int = R.drawable.divider_list) : RecyclerView.ItemDecoration() {

    private val divider: Drawable? = ContextCompat.getDrawable(context, drawableRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, divider?.intrinsicHeight ?: 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val drawable = divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        // Only children attached right now are visited, which are the visible items.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The cast holds because children of a RecyclerView carry RecyclerView.LayoutParams.
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Starting below the bottom margin puts the divider in the reserved gap, not over the
            // item.
            val top = child.bottom + params.bottomMargin
            drawable.setBounds(left, top, right, top + drawable.intrinsicHeight)
            drawable.draw(canvas)
        }
    }
}
