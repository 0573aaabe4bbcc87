package com.alsarex.kontakt.fragment

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.ui.CommentDivider

class CommentDividerDecoration(private val divider: CommentDivider) : RecyclerView.ItemDecoration() {

    override fun a(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Draws the divider once per pass, regardless of parent or state.
        divider.draw(c)
    }

}
