package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.alsarex.kontakt.R
import app.kontakt.extensions.getSelectedColor

class PreviewStoryView
constructor(
    context: Context,
    attrs: AttributeSet?
) : AppCompatImageView(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var unread = true

    private var paddingNormal = resources.getDimensionPixelSize(R.dimen.padding_normal)
    private var storyUnreadRadius = resources.getDimensionPixelSize(R.dimen.story_unread_radius)

    init {
        paint.isAntiAlias = true
        paint.color = context.getSelectedColor()
        paint.strokeWidth = storyUnreadRadius.toFloat()
        paint.style = Paint.Style.FILL
    }

    // The centre is inset paddingNormal from the padded right and bottom edges.
    private fun drawUnreadDot(canvas: Canvas) {
        // draw a small dot in the bottom right corner
        canvas.drawCircle(
            width.toFloat() - paddingNormal - paddingRight,
            height.toFloat() - paddingNormal - paddingBottom,
            storyUnreadRadius.toFloat(),
            paint
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The image is drawn first so that the dot sits on top of it.
        super.dispatchDraw(canvas)
        if (!unread) {
            drawUnreadDot(canvas)
        }
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    // invalidate() makes the view redraw with the new state.
    fun setup(unread: Boolean) {
        this.unread = unread
        invalidate()
    }

}
