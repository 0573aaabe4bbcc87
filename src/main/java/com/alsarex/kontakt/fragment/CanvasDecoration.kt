/*
 * Forwards onDrawOver to the swipe callback, so its overlay is painted on top of the list after
 * all items are drawn.
 */
package com.alsarex.kontakt.fragment

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import swipe.ReplyStarSwipeCallback

class CanvasDecoration(private val callback: ReplyStarSwipeCallback) :
    RecyclerView.ItemDecoration() {
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        callback.drawOverlay(c)
    }
}
