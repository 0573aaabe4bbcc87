/*
 * Item decoration that hands the canvas to a CommentDivider, which draws all dividers itself.
 */
package com.alsarex.kontakt.fragment

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.ui.CommentDivider

class CommentDividerDecoration(private val divider: CommentDivider) : RecyclerView.ItemDecoration() {
    /**
     * The parent and state arguments are ignored, so drawing depends only on the divider's own
     * state.
     */
    override fun a(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        divider.drawDividers(canvas)
    }
}
