/*
 * Draws the reply-swipe overlay on top of the list after RecyclerView has drawn its children, by
 * passing the canvas to ReplySwipeCallback.drawOverlay.
 */
package com.alsarex.kontakt.fragment

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import swipe.ReplySwipeCallback

class CanvasItemDecoration(private val replySwipeCallback: ReplySwipeCallback) : RecyclerView.ItemDecoration() {
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        replySwipeCallback.drawOverlay(c)
    }
}
