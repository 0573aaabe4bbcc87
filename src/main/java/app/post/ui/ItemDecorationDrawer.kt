/*
 * Lets a ReplyStarSwipeCallback paint onto the list canvas by delegating the decoration's onDraw,
 * which RecyclerView runs before drawing item views.
 */
package app.post.ui

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import swipe.ReplyStarSwipeCallback

class ItemDecorationDrawer(private val overlay: ReplyStarSwipeCallback) : RecyclerView.ItemDecoration() {
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        overlay.drawOverlay(c)
    }
}
